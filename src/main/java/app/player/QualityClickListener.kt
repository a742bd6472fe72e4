/*
 * Builds the quality dialog from the track selector's current mapping. Renderers are scanned in
 * index order, and for the first video renderer that has track groups, only group 0 is read.
 * Labels and heights are parallel lists, with index 0 reserved for the automatic entry at height
 * 0, so a chosen dialog position maps directly to a height for QualityDialogListener.
 */
package app.player

import android.app.AlertDialog
import android.view.View
import com.google.android.exoplayer2.C
import ru.ralbenix.rutube.player.PlayerActivity

/**
 * Opens a quality picker listing the heights of the first video track group
 * plus an "Авто" entry.
 */
internal class QualityClickListener(private val activity: PlayerActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val selector = activity.trackSelector ?: return
        val mapped = selector.getCurrentMappedTrackInfo()
        if (mapped == null) return
        var i = 0
        val rendererCount = mapped.getRendererCount()
        while (true) {
            if (i >= rendererCount) break
            // Without a player the type becomes -1, so no renderer matches and no dialog opens.
            val rendererType = activity.player?.getRendererType(i) ?: -1
            // Only video renderers are searched; the first one with a non-empty group list
            // opens the dialog.
            if (rendererType == C.TRACK_TYPE_VIDEO) {
                val groups = mapped.getTrackGroups(i)
                if (groups.length != 0) {
                    val group = groups.get(0)
                    val labels = ArrayList<String>()
                    val heights = ArrayList<Int>()
                    labels.add("Авто")
                    heights.add(0)
                    var trackIndex = 0
                    val length = group.length
                    while (true) {
                        if (trackIndex >= length) break
                        val height = group.getFormat(trackIndex).height
                        // Non-positive heights and repeats are skipped. For example, formats of
                        // 720, 720 and 360 give the labels Авто, 720p and 360p.
                        if (height > 0 && !heights.contains(height)) {
                            labels.add(height.toString() + "p")
                            heights.add(height)
                        }
                        trackIndex += 1
                    }
                    val dialog = AlertDialog.Builder(activity).setTitle("Качество")
                        .setItems(labels.toArray<CharSequence>(arrayOfNulls<String>(0)),
                            QualityDialogListener(heights, selector, activity, labels))
                    dialog.show()
                    // Returning here opens at most one dialog per click. If no video renderer has
                    // groups, the loop ends without any feedback.
                    return
                }
            }
            i += 1
        }
    }
}
