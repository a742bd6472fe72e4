/*
 * Hosts a header and a bottom navigation bar that switch four section views inside one shared
 * container. onCreate stores the preferences, loads the saved session, adds the nav items, shows
 * tab 0 and registers an auth listener that refreshes the notification dot. Each tab view is built
 * on first selection, kept in a field and swapped into sectionContainer by selectTab, which then
 * recolors the nav items. The shorts player is paused and resumed as tabs and lifecycle change.
 * onDestroy cancels the coroutine scopes and releases that player.
 */
package ru.ralbenix.rutube

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.screens.AccountClickListener
import app.screens.NotificationsClickListener
import app.screens.SearchClickListener
import app.screens.TabClickListener
import app.auth.ApiService
import app.auth.AuthService
import app.auth.RutubeHeaders
import app.player.VolumeController
import app.ui.VideoDetailFragment as FeedView
import app.ui.ImageLoader
import app.ui.MineView
import app.ui.ShortsView
import app.ui.SubscriptionsView
import app.ui.ThemedActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.ralbenix.rutube.ui.IconView

class MainActivity : ThemedActivity() {

    private lateinit var sectionContainer: FrameLayout
    private lateinit var navBar: LinearLayout
    private lateinit var bellDot: View
    /**
     * Main-thread scope; the SupervisorJob keeps one failed launch from cancelling the others, and
     * onDestroy cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Kept as a field so that onDestroy can remove the same lambda instance it registered.
     */
    private val authChangeListener: () -> Unit = { loadNotificationsCount() }

    /**
     * Each tab stays null until it is first shown, then the same instance is reused on later
     * switches, so its state survives.
     */
    private var homeTab: FeedView? = null
    private var shortsTab: ShortsView? = null
    private var subscriptionsTab: SubscriptionsView? = null
    private var mineTab: MineView? = null

    /**
     * Starts at -1 so the first selectTab(0) is not skipped by its early return.
     */
    private var selectedTab = -1

    companion object {
        private const val INITIAL_TAB = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        RutubeHeaders.prefs = applicationContext.getSharedPreferences("rutube_ids", Context.MODE_PRIVATE)
        AuthService.loadSavedSession(this@MainActivity)

        // Letters of the wordmark are spaced with hair spaces
        findViewById<TextView>(R.id.wordmark).text = "RUTUBE".toCharArray().joinToString("\u200A")

        sectionContainer = findViewById(R.id.section)
        navBar = findViewById(R.id.bottom_nav)
        bellDot = findViewById(R.id.header_bell_dot)

        findViewById<View>(R.id.header_bell).setOnClickListener(NotificationsClickListener(this))
        findViewById<View>(R.id.header_search).setOnClickListener(SearchClickListener(this))
        findViewById<View>(R.id.header_account).setOnClickListener(AccountClickListener(this))

        // Items must be added in tab-index order, because updateNavColors matches a child's
        // position against selectedTab; the middle argument is the icon type given to IconView.
        addNavItem(0, 0, R.string.tab_home)
        addNavItem(1, 1, R.string.tab_shorts)
        addNavItem(2, 14, R.string.tab_subscriptions)
        addNavItem(3, 15, R.string.tab_mine)

        // Must run after the nav items exist, since updateNavColors walks and casts navBar's
        // children.
        selectTab(INITIAL_TAB)

        AuthService.addListener(authChangeListener)
        if (AuthService.hasToken()) {
            // The profile is fetched only when a token is already present.
            scope.launch { AuthService.loadProfile(this@MainActivity) }
        }
    }

    override fun onDestroy() {
        AuthService.removeListener(authChangeListener)
        scope.cancel()
        // Only these tabs own scopes to cancel; the shorts player is also released and cleared.
        homeTab?.scope?.cancel()
        shortsTab?.let {
            it.scope.cancel()
            it.player?.release()
            it.player = null
        }
        subscriptionsTab?.scope?.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back from any other tab returns to home, and only on home does the default back action
        // run.
        if (selectedTab != 0) {
            selectTab(0)
        } else {
            super.onBackPressed()
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        ImageLoader.bitmapCache.evictAll()
    }

    override fun onPause() {
        shortsTab?.player?.setPlayWhenReady(false)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        updateNavColors()
        loadNotificationsCount()
        // Playback resumes only when shorts is the visible tab and its controls are hidden.
        if (selectedTab == 1) {
            shortsTab?.let { if (!it.controlsVisible) it.player?.setPlayWhenReady(true) }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // A volume key handled by VolumeController is consumed and never reaches the default
        // handling.
        if (VolumeController.onVolumeKey(this, keyCode)) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // The key-up matching a consumed key-down is swallowed too, then reset so later key-ups
        // pass through.
        if (keyCode == VolumeController.lastKeyCode) {
            VolumeController.lastKeyCode = KeyEvent.KEYCODE_UNKNOWN
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    fun selectTab(tabIndex: Int) {
        if (selectedTab == tabIndex) return

        // Shorts playback is paused whenever the shorts tab is left.
        if (selectedTab == 1) shortsTab?.player?.setPlayWhenReady(false)
        selectedTab = tabIndex
        sectionContainer.removeAllViews()

        // Any index other than 1–3 shows home. For example, selectTab(7) stores 7, shows the feed
        // and highlights no nav item.
        val tabView: FrameLayout = when (tabIndex) {
            1 -> {
                val shorts = shortsTab ?: ShortsView(this).also { shortsTab = it }
                // Reopening shorts resumes playback unless its controls are showing.
                if (!shorts.controlsVisible) shorts.player?.setPlayWhenReady(true)
                shorts
            }
            2 -> subscriptionsTab ?: SubscriptionsView(this).also { subscriptionsTab = it }
            3 -> mineTab ?: MineView(this).also { mineTab = it }
            else -> homeTab ?: FeedView(this).also { homeTab = it }
        }

        sectionContainer.addView(tabView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        updateNavColors()
    }

    private fun loadNotificationsCount() {
        // Without a token the dot is hidden and no request is sent.
        if (!AuthService.hasToken()) {
            bellDot.visibility = View.GONE
            return
        }
        scope.launch {
            try {
                // Relative paths go to the site host; every request is tagged with the client type
                var url = "/api/v2/notifications/count/"
                if (!url.startsWith("http")) url = "https://rutube.ru$url"
                val requestUrl = if (!url.contains("client=")) {
                    url + (if (url.contains("?")) "&" else "?") + "client=android"
                } else url
                val raw: JSONObject? = withContext(Dispatchers.IO) {
                    ApiService.executeRequest(this@MainActivity, requestUrl)
                }
                // A number or a numeric string is used as is, so 5 or "5" gives 5. A null
                // response, a missing or null count, or "abc" all give 0.
                val count = if (raw != null && !raw.isNull("count")) {
                    when (val value = raw.opt("count")) {
                        is Number -> value.toInt()
                        is String -> value.toIntOrNull() ?: 0
                        else -> 0
                    }
                } else 0
                bellDot.visibility = if (count > 0) View.VISIBLE else View.GONE
                Log.d("RuTube/Shell", "Непрочитанных уведомлений: $count")
            } catch (e: Exception) {
                Log.d("RuTube/Shell", "Счётчик уведомлений недоступен: ${e.message}")
            }
        }
    }

    private fun addNavItem(tabIndex: Int, iconType: Int, labelRes: Int) {
        val item = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            setBackgroundResource(R.drawable.focus_frame)
            setOnClickListener(TabClickListener(this@MainActivity, tabIndex))
        }
        item.addView(IconView(this, null).apply { setType(iconType) },
            LinearLayout.LayoutParams(dpToPx(20), dpToPx(20)))
        item.addView(TextView(this).apply {
            text = getString(labelRes)
            textSize = 11f
            gravity = Gravity.CENTER
            setPadding(0, dpToPx(3), 0, 0)
        })
        // Zero width with weight 1 makes all items share the bar's width equally.
        navBar.addView(item, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }

    /**
     * Truncates toward zero, so with density 2.75, 20dp gives 55px and 3dp gives 8px (from 8.25).
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    private fun updateNavColors() {
        for (i in 0 until navBar.childCount) {
            // The casts rely on the layout built by addNavItem: the icon is child 0 and the label
            // is child 1.
            val item = navBar.getChildAt(i) as LinearLayout
            val selected = i == selectedTab
            val color = resources.getColor(if (selected) R.color.ink else R.color.muted_ink)
            (item.getChildAt(0) as IconView).setTint(color)
            (item.getChildAt(1) as TextView).apply {
                setTextColor(color)
                setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
            }
        }
    }
}
