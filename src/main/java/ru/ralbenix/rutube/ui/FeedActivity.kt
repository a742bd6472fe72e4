/*
 * Shows one scrollable feed screen for one of three sources taken from the launching intent: a
 * channel id, a playlist id or a feed path, and finishes at once when none is given. onCreate
 * wires the list, the channel header and the adapter, then launches the matching loader on a
 * main-thread coroutine scope. The loaders call back into the public methods here to fill the
 * header, build tabs, append sections and toggle the busy and status views. Selecting a tab clears
 * the rows and starts a per-tab load carrying the current selection generation, and onDestroy
 * cancels the scope, ending any pending loads.
 */
package ru.ralbenix.rutube.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import app.model.PlaylistItem
import app.model.FeedParser
import app.model.FeedSection
import app.model.Video
import app.auth.AuthService
import app.auth.JsonHelper
import app.auth.SubscriptionCache
import app.ui.FeedCloseClickListener
import app.ui.FeedItemClickListener
import app.ui.FeedPageClickListener
import app.ui.FeedSignInClickListener
import app.ui.FeedWidthUpdater
import app.ui.ImageLoader
import app.ui.loadChannel
import app.ui.LoadFeedTask
import app.ui.loadPlaylist
import app.ui.LoadTabContinuation
import app.ui.FeedAdapter
import app.ui.ThemedActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.ralbenix.rutube.R
import ru.ralbenix.rutube.player.PlayerActivity
import org.json.JSONObject
import java.util.ArrayList

class FeedActivity : ThemedActivity() {
    /**
     * The Main dispatcher keeps launched work on the UI thread, and SupervisorJob means one
     * failing child does not cancel the scope or its other children.
     */
    @JvmField val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * channelId and playlistId come from the intent; zero or below means that source is not set,
     * as onCreate checks.
     */
    var channelId: Int = 0
    var playlistId: Int = 0
    var path: String? = null
    /**
     * Set to the user channel card path for channel screens, and replaced by the path part of the
     * related channel's subscription URL when applyChannelInfo finds one.
     */
    @JvmField var subscriptionPath: String? = null
    /**
     * Holds the last result of the cache lookup in loadSubscription; updateSubscribeButton reads
     * it.
     */
    var subscribed: Boolean = false
    /**
     * Filled by applyChannelInfo and shown by selectTab on tabs without resources; empty means
     * nothing is shown there.
     */
    var description = ""

    /**
     * Indexes match the child order of tabsPanel after renderTabs, which selectTab and the click
     * listeners rely on.
     */
    val tabs = ArrayList<FeedSection>()
    /**
     * Stays -1 until the first in-range selectTab call.
     */
    var selectedTab = -1
    // bumped on every tab selection; each tab load is handed the value it started with
    var selectionGeneration = 0

    lateinit var list: ListView
    /**
     * Permanent list header wrapper; the channel header is added to or removed from it, so the
     * header can be shown or hidden without changing the ListView's header views.
     */
    lateinit var headerHost: FrameLayout
    lateinit var header: View
    lateinit var busy: ProgressBar
    lateinit var status: TextView
    lateinit var titleText: TextView
    lateinit var tabsScroll: HorizontalScrollView
    lateinit var tabsPanel: LinearLayout
    lateinit var adapter: FeedAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed)
        // The saved session is restored before any loader is launched below.
        AuthService.loadSavedSession(this)

        channelId = intent.getIntExtra("channel_id", 0)
        playlistId = intent.getIntExtra("playlist_id", 0)
        path = intent.getStringExtra("path")
        // Example: an intent whose only extra is path "" fails all three tests, so the activity
        // finishes, and return keeps the rest of onCreate from touching views.
        if (channelId <= 0 && playlistId <= 0 && path.isNullOrEmpty()) {
            finish()
            return
        }

        list = findViewById(R.id.feed_items)
        busy = findViewById(R.id.feed_busy)
        status = findViewById(R.id.feed_status)
        tabsScroll = findViewById(R.id.feed_tabs_scroll)
        tabsPanel = findViewById(R.id.feed_tabs)
        adapter = FeedAdapter(this).apply {
            // The card layout is used only on channel screens.
            useCards = channelId > 0
            onVideoClick = { video ->
                startActivity(Intent(this@FeedActivity, PlayerActivity::class.java)
                    .putExtra("video_id", video.id)
                    .putExtra("title", video.title))
            }
            // A TV channel opens its TV feed path when that path is non-empty; otherwise, and for
            // every other channel, it opens as a channel by id.
            onChannelClick = { channel ->
                if (channel.isTv) {
                    val target = channel.tvFeedPath.orEmpty()
                    if (target.isNotEmpty()) {
                        // The non-empty check on target already proves tvFeedPath is not null
                        // here.
                        startActivity(pathIntent(this@FeedActivity, channel.tvFeedPath!!, channel.name))
                    } else {
                        startActivity(channelIntent(this@FeedActivity, channel.id, channel.name))
                    }
                } else {
                    startActivity(channelIntent(this@FeedActivity, channel.id, channel.name))
                }
            }
            // Playlists reopen this activity in playlist mode.
            onPlaylistClick = { playlist ->
                startActivity(Intent(this@FeedActivity, FeedActivity::class.java)
                    .putExtra("playlist_id", playlist.id)
                    .putExtra("name", playlist.title))
            }
            // Promo cards without a URL are ignored.
            onPromoClick = { card ->
                card.url?.let { startActivity(pathIntent(this@FeedActivity, it, card.title)) }
            }
        }

        titleText = findViewById(R.id.feed_title)
        titleText.text = intent.getStringExtra("name").orEmpty()
        findViewById<View>(R.id.feed_back).setOnClickListener(FeedCloseClickListener(this))

        // The list is passed only for layout parameters; attachToRoot is false because the view
        // goes into headerHost instead.
        header = LayoutInflater.from(this).inflate(R.layout.view_channel_header, list, false)
        header.findViewById<TextView>(R.id.channel_name).text = intent.getStringExtra("name").orEmpty()
        header.findViewById<View>(R.id.channel_subscribe).setOnClickListener(FeedSignInClickListener(this))
        headerHost = FrameLayout(this)
        // Only channel screens start with the header attached; other modes get it only if
        // applyChannelInfo finds related_tv.
        if (channelId > 0) {
            subscriptionPath = "/api/subscription/card/userchannel/$channelId"
            setHeaderAttached(true)
        }
        // Added even when empty and not selectable; as a header it takes position 0, so positions
        // seen by the item click listener are one ahead of adapter rows.
        list.addHeaderView(headerHost, null, false)
        list.adapter = adapter
        // Posted, so it runs on the UI thread after onCreate returns.
        list.post(FeedWidthUpdater(this))
        list.onItemClickListener = FeedItemClickListener(this)

        // Exactly one loader starts, with channel first, then playlist, then path; an intent
        // carrying channel_id 5 and playlist_id 7 loads the channel.
        when {
            channelId > 0 -> {
                setBusy(true)
                scope.launch { loadChannel(this@FeedActivity) }
            }
            playlistId > 0 -> {
                setBusy(true)
                // Playlist screens never show the tab row.
                tabsScroll.visibility = View.GONE
                scope.launch { loadPlaylist(this@FeedActivity) }
            }
            path != null -> {
                setBusy(true)
                scope.launch { LoadFeedTask.loadFeed(this@FeedActivity, path!!) }
            }
        }
    }

    /**
     * Hidden when the count is zero or negative, such as the 0 default for a missing
     * subscribers_count.
     */
    fun setSubscribersCount(subscribers: Int) {
        val view = header.findViewById<TextView>(R.id.channel_subscribers)
        view.text = Video.subscribersLabel(subscribers)
        view.visibility = if (subscribers > 0) View.VISIBLE else View.GONE
    }

    /**
     * Does nothing without a subscription path; otherwise reads the cache on the scope and
     * refreshes the button with the result.
     */
    fun loadSubscription() {
        val target = subscriptionPath ?: return
        scope.launch {
            subscribed = SubscriptionCache.contains(this@FeedActivity, target)
            updateSubscribeButton()
        }
    }

    /**
     * The name updates the header, the title text and the window title; everything else applies
     * only when related_tv is present.
     */
    fun applyChannelInfo(json: JSONObject) {
        val name = JsonHelper.optString(json, "name", null)
        if (name != null) {
            header.findViewById<TextView>(R.id.channel_name).text = name
            titleText.text = name
            title = name
        }
        val channel = JsonHelper.optJSONObject(json, "related_tv")
        if (channel != null) {
            setHeaderAttached(true)
            val appearance = JsonHelper.optJSONObject(channel, "appearance")
            val cover = JsonHelper.optString(appearance, "cover_image", null)
            // The cover falls back from appearance.cover_image to user_channel_image; loadCover
            // ignores null or empty values.
            loadCover(cover ?: JsonHelper.optString(channel, "user_channel_image", null))
            // The avatar falls back from appearance.avatar_image to icon and is requested at 96
            // dp.
            val avatar = JsonHelper.optString(appearance, "avatar_image", null)
                ?: JsonHelper.optString(channel, "icon", null)
            if (!avatar.isNullOrEmpty()) {
                header.findViewById<View>(R.id.channel_avatar).visibility = View.VISIBLE
                ImageLoader.display(header.findViewById<ImageView>(R.id.channel_avatar), avatar, dpToPx(96))
            }
            setSubscribersCount(JsonHelper.optInt(channel, "subscribers_count", 0))
            val subscriptionUrl = JsonHelper.optString(channel, "subscription_url", null)
            if (subscriptionUrl != null) {
                // Uri.path keeps only the path, dropping scheme, host and query; this replaces the
                // card path from onCreate before loadSubscription checks again.
                subscriptionPath = Uri.parse(subscriptionUrl).path
                header.findViewById<View>(R.id.channel_subscribe).visibility = View.VISIBLE
                loadSubscription()
            }
            // A missing description becomes empty, so selectTab shows nothing for it.
            description = JsonHelper.optString(channel, "description", null) ?: ""
        }
    }

    /**
     * Rebuilds the tab row; each cell holds a title TextView at child 0 and a 3 dp indicator view
     * at child 1, the structure selectTab casts to. The row is hidden for zero or one tab.
     */
    fun renderTabs() {
        tabsPanel.removeAllViews()
        tabsScroll.visibility = if (tabs.size > 1) View.VISIBLE else View.GONE
        for (index in tabs.indices) {
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                isClickable = true
                isFocusable = true
                minimumWidth = dpToPx(130)
                setPadding(dpToPx(18), dpToPx(4), dpToPx(18), 0)
                setOnClickListener(FeedPageClickListener(this@FeedActivity, index))
            }
            cell.addView(TextView(this).apply {
                text = tabs[index].title
                textSize = 15f
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
            cell.addView(View(this), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(3)).apply { topMargin = dpToPx(8) })
            tabsPanel.addView(cell)
        }
        // fill the row when the tabs fit it, scroll when they don't
        val shouldFill = dpToPx(130) * tabs.size <= resources.displayMetrics.widthPixels
        tabsScroll.isFillViewport = shouldFill
        // Width 0 with weight 1 splits the row equally; wrap content with weight 0 keeps natural
        // widths.
        for (i in 0 until tabsPanel.childCount) {
            tabsPanel.getChildAt(i).layoutParams = LinearLayout.LayoutParams(
                if (shouldFill) 0 else LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                if (shouldFill) 1f else 0f)
        }
    }

    /**
     * Chooses how to render one section: playlists first, then videos, then channels and promo
     * cards. A null json or missing results gives a count of 0 and passes null to the parsers.
     */
    fun appendSection(title: String, json: JSONObject?, showMore: Boolean) {
        val results = json?.optJSONArray("results")
        // results with a video count and no duration are playlists
        val playlists = ArrayList<PlaylistItem>()
        val count = results?.length() ?: 0
        for (i in 0 until count) {
            val item = results?.optJSONObject(i) ?: continue
            // isNull is true for an absent key as well as JSON null, so either key holding a value
            // counts.
            val hasVideoCount = !(item.isNull("videos_count") && item.isNull("video_count"))
            // Example: {"duration":null,"videos_count":12} becomes a playlist, while
            // {"duration":300} does not.
            if (item.isNull("duration") && hasVideoCount) {
                playlists.add(PlaylistItem(item))
            }
        }
        // Once any item qualifies, only the playlist items of this section are rendered.
        if (playlists.isNotEmpty()) {
            if (title.isNotEmpty()) {
                adapter.rows.add(FeedAdapter.RowItem.HeaderRow(title, false))
            }
            for (playlist in playlists) {
                adapter.rows.add(FeedAdapter.RowItem.PlaylistRow(playlist))
            }
            adapter.notifyDataSetChanged()
        } else {
            val videos = FeedParser.parseVideos(results)
            if (videos.isNotEmpty()) {
                adapter.addVideos(title, videos, showMore)
            } else {
                adapter.addChannels(title, FeedParser.parseChannels(results))
                adapter.addPromos(title, FeedParser.parseCards(results), showMore)
            }
        }
    }

    fun selectTab(index: Int) {
        // Out-of-range indexes such as -1 or tabs.size are ignored.
        if (index !in tabs.indices) return
        selectedTab = index
        // The active cell gets bold ink text and a blue indicator; the others get normal muted
        // text and a transparent indicator.
        for (i in 0 until tabsPanel.childCount) {
            val cell = tabsPanel.getChildAt(i) as LinearLayout
            val active = i == selectedTab
            (cell.getChildAt(0) as TextView).apply {
                setTextColor(resources.getColor(if (active) R.color.ink else R.color.muted_ink))
                setTypeface(null, if (active) Typeface.BOLD else Typeface.NORMAL)
            }
            cell.getChildAt(1).setBackgroundColor(
                if (active) resources.getColor(R.color.rutube_blue) else Color.TRANSPARENT)
        }
        selectionGeneration++
        adapter.clearRows()
        // Any status message from the previous tab is hidden.
        status.visibility = View.GONE
        val tab = tabs[index]
        // These are the tab's own resources, not Android resources.
        if (tab.resources.isEmpty()) {
            // a tab without items shows the channel description
            if (description.isNotEmpty()) {
                // If description is empty the list stays empty, and busy is not shown.
                adapter.rows.add(FeedAdapter.RowItem.HeaderRow("Описание", false))
                adapter.rows.add(FeedAdapter.RowItem.TextRow(description))
                adapter.notifyDataSetChanged()
            }
            return
        }
        // Read after the increment, so this load carries the number of this selection.
        val generation = selectionGeneration
        setBusy(true)
        // The continuation object is the coroutine body and receives the tab, the generation and
        // this activity.
        scope.launch(block = LoadTabContinuation(tab, generation, this))
    }

    fun openVideo(videoId: String, title: String?) {
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra("video_id", videoId).putExtra("title", title))
    }

    /**
     * Two states: subscribed shows a surface pill with ink text, otherwise a flat button with pill
     * text color.
     */
    fun updateSubscribeButton() {
        val button = header.findViewById<TextView>(R.id.channel_subscribe)
        button.text = if (subscribed) "Вы подписаны" else "Подписаться"
        button.setBackgroundResource(if (subscribed) R.drawable.pill_surface else R.drawable.button_flat)
        button.setTextColor(resources.getColor(if (subscribed) R.color.ink else R.color.pill_fill_text))
    }

    fun setBusy(busy: Boolean) {
        // The parameter shadows the property, hence this.busy.
        this.busy.visibility = if (busy) View.VISIBLE else View.GONE
    }

    fun setStatus(message: String) {
        status.text = message
        status.visibility = View.VISIBLE
    }

    fun setHeaderAttached(attached: Boolean) {
        // Attaching twice is a no-op because of the childCount check; detaching removes everything
        // from headerHost.
        if (attached && headerHost.childCount == 0) headerHost.addView(header)
        if (!attached) headerHost.removeAllViews()
    }

    fun loadCover(url: String?) {
        if (url.isNullOrEmpty()) return
        header.findViewById<View>(R.id.channel_cover_host).visibility = View.VISIBLE
        // The cover is requested at the full screen width in pixels.
        ImageLoader.display(header.findViewById<ImageView>(R.id.channel_cover), url, resources.displayMetrics.widthPixels)
    }

    /**
     * Truncates, so 18 dp at density 2.625 gives 47.25 and then 47 px.
     */
    fun dpToPx(value: Int) = (value * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        // Cancelled before super.onDestroy, so pending loads stop before the activity is torn
        // down.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Each builder sets one source extra plus the name, matching what onCreate reads.
         */
        @JvmStatic
        fun channelIntent(context: Context, id: Int, name: String?) =
            Intent(context, FeedActivity::class.java)
                .putExtra("channel_id", id)
                .putExtra("name", name)

        @JvmStatic
        fun pathIntent(context: Context, path: String, name: String?) =
            Intent(context, FeedActivity::class.java)
                .putExtra("path", path)
                .putExtra("name", name)
    }
}
