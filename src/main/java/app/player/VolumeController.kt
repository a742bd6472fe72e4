package app.player

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.util.Log
import android.view.KeyEvent
import android.widget.Toast

/**
 * Software gain boost. Pressing volume up at the system maximum raises a
 * software gain instead; volume down lowers it first. The level persists in prefs.
 */
object VolumeController {
    /** Current software gain multiplier, kept between 1.0 and 4.0. */
    @JvmField var gain = 2.5f
    var prefs: SharedPreferences? = null
    private var toast: Toast? = null
    var lastKeyCode = 0

    /** Clamps, applies and persists a new [gain] value, showing a transient percent toast. */
    fun setGain(activity: Activity, f: Float) {
        gain = f.coerceIn(1.0f, 4.0f)
        prefs?.edit()?.putFloat("gain", gain)?.apply()
        // For example, a gain of 2.75 shows "275 %".
        val percent = (gain * 100).toInt()
        Log.d("RuTube/Player", "Программная громкость " + percent + " %")
        val message = "Громкость " + percent + " %"
        // One toast is reused, so quick key presses update its text instead of queueing new
        // toasts; the application context keeps the toast from holding the activity.
        if (toast == null) toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT)
        else toast?.setText(message)
        toast?.show()
    }

    /**
     * Handles a volume key press: raises the gain when the system volume is
     * already at its maximum and lowers it while it is above 1.0. Returns true
     * when the key was consumed.
     */
    fun onVolumeKey(activity: Activity, keyCode: Int): Boolean {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) return false
        // The saved gain is loaded before it is read, so the first key press starts from the
        // stored level.
        loadGain(activity)
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val system = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val newGain: Float
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Below the system maximum the key is not consumed and the system volume rises first.
            if (system < max) return false
            if (gain >= 4.0f) return false
            // Steps of 0.25, e.g. 2.5 becomes 2.75; at 4.0 the key is passed on.
            newGain = gain + 0.25f
        } else {
            // At 1.0 volume down is passed on, so the system volume lowers only once the gain is
            // back to 1.0.
            if (gain <= 1.0f) return false
            newGain = gain - 0.25f
        }
        setGain(activity, newGain)
        lastKeyCode = keyCode
        return true
    }

    /** Lazily opens the preferences store and restores the saved gain level. */
    fun loadGain(context: Context) {
        // Only the first call reads prefs; later calls keep the in-memory gain.
        if (prefs != null) return
        prefs = context.getApplicationContext().getSharedPreferences("rutube_player", Context.MODE_PRIVATE)
        gain = prefs!!.getFloat("gain", 2.5f).coerceIn(1.0f, 4.0f)
    }
}
