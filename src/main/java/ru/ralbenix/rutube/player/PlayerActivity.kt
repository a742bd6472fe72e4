/*
 * An Android screen that plays one video's HLS stream through ExoPlayer, with description,
 * comments or chat, and similar-videos tabs under it. onCreate reads the video id from the intent,
 * builds the tab panels, and starts a main-thread coroutine. That coroutine fetches the video
 * card, renders the description, runs OpenVideoJob when no player exists yet, then loads the saved
 * position, vote counts, the account's reaction and the comments in that order. Similar videos
 * load in a parallel coroutine. startPlayer builds the player and starts a 5-second ticker that
 * can lower the resolution ceiling. onStop releases the player and records the position, and
 * onStart rebuilds the player from videoUrl and resumeSeconds; helper classes such as
 * ToggleReactionTask read and change the shared public fields.
 */
package ru.ralbenix.rutube.player

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.upstream.DefaultAllocator
import app.auth.ApiService
import app.auth.AuthService
import app.auth.DownloadStorage
import app.auth.HttpClientProvider
import app.auth.JsonHelper
import app.auth.SubscriptionCache
import app.model.Comment
import app.model.FeedParser
import app.model.Video
import app.player.AudioRenderersFactory
import app.player.OpenVideoJob
import app.player.PendingReactions
import app.player.QualityClickListener
import app.player.ShareClickListener
import app.player.StreamUtils
import app.player.SubscribeClickListener
import app.player.ViewStatsReporter
import app.player.VolumeController
import app.player.DownloadClickListener
import app.player.SimilarItemClickListener
import app.player.SimilarWidthUpdater
import app.ui.CommentAdapter
import app.ui.FeedAdapter
import app.ui.ImageLoader
import app.ui.ThemedActivity
import ru.ralbenix.rutube.R
import ru.ralbenix.rutube.net.DownloadService
import ru.ralbenix.rutube.ui.FeedActivity
import ru.ralbenix.rutube.ui.IconView
import ru.ralbenix.rutube.ui.RoundedImageView
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Video playback screen: the player with the description, comments and similar videos tabs.
 */
class PlayerActivity : ThemedActivity() {
    /**
     * Filled from the "video_id" extra in onCreate and read by every loader and by
     * ToggleReactionTask; it stays empty when the extra is missing.
     */
    @JvmField var videoId = ""
    /**
     * This class only reads it: onStart rebuilds the player from it, and startDownload refuses to
     * run while it is null or empty.
     */
    var videoUrl: String? = null
    /**
     * Set only after the card request succeeds; onStart passes it to the stats reporter, so stats
     * start only once the card is known.
     */
    var videoInfo: JSONObject? = null
    /**
     * Null whenever no player exists; startPlayer sets it last and releasePlayer clears it, and
     * the card coroutine and onStart both test it so a second player is not built.
     */
    var player: SimpleExoPlayer? = null
    lateinit var playerView: StyledPlayerView
    lateinit var status: TextView

    // Server-side view stats for this video; created on first use.
    val statsReporter = lazy { ViewStatsReporter(this) }
    /**
     * Main dispatcher so coroutine bodies can touch views directly; SupervisorJob so one failed
     * launch does not cancel the others. onDestroy cancels it.
     */
    @JvmField val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Filled by renderDescription from the card's author; 0 means no channel is known, and
     * openChannel then does nothing.
     */
    var channelId = 0
    /**
     * Path used for the subscription-state check: either the path of the card's feed URL or a
     * fallback built from channelId.
     */
    @JvmField var channelFeedPath: String? = null
    var isSubscribed = false
    var subscribeButton: TextView? = null

    // Account reaction state — null means no reaction yet on this video.
    var userReaction: String? = null
    /**
     * Server totals plus reactions still pending in PendingReactions; ToggleReactionTask also
     * adjusts both values directly.
     */
    var likeCount = 0
    var dislikeCount = 0
    // last playback position reported by the server
    var resumeSeconds = 0

    /**
     * Holds one TextView per tab, in index order; loadComments relabels child 1, and selectTab
     * restyles every child.
     */
    lateinit var tabs: LinearLayout
    lateinit var tabContent: FrameLayout
    /**
     * Emptied and rebuilt on each renderDescription call; descriptionScroll is its only parent.
     */
    lateinit var descriptionPanel: LinearLayout
    lateinit var descriptionScroll: ScrollView
    lateinit var comments: ListView
    lateinit var similar: ListView
    lateinit var similarAdapter: FeedAdapter
    lateinit var commentAdapter: CommentAdapter
    /**
     * Address of the next comments page from the last response; null or empty stops paging.
     */
    @JvmField var nextCursor: String? = null
    /**
     * Set before a page request starts and cleared after it ends, so the many onScroll calls near
     * the bottom start only one request.
     */
    @JvmField var isLoadingMore = false
    var isFullscreen = false
    /**
     * Taken from the card's "is_livestream"; when true, comments switch to the chat endpoint and
     * resuming and downloading are skipped.
     */
    var isLive = false

    /**
     * Kept so the ticker changes the same selector the running player uses.
     */
    var trackSelector: DefaultTrackSelector? = null
    /**
     * Decoder counters from the previous tick; the ticker compares against them to get the counts
     * for the last 5 s only. releasePlayer resets both to 0 for the next player.
     */
    var lastShownFrames = 0
    var lastDroppedFrames = 0
    /**
     * While true, the ticker never lowers the resolution ceiling.
     */
    @JvmField var qualityLocked = false

    /**
     * Runs the ticker on the UI thread, where the player and selector are used.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    // Every 5 s: logs the decoder counters and lowers the resolution ceiling
    // when too many frames get dropped.
    val progressTicker = object : Runnable {
        override fun run() {
            // With no player the body is skipped, but the ticker is still re-posted at the end.
            val p = player
            if (p != null) {
                val c = p.videoDecoderCounters
                val f = p.videoFormat
                if (c != null) {
                    val shown = c.renderedOutputBufferCount
                    val dropped = c.droppedBufferCount
                    val tot = shown + dropped
                    // Lifetime drop percentage, used only for the log line; a zero total gives 0
                    // instead of dividing by zero.
                    val dp = if (tot > 0) dropped * 100 / tot else 0
                    val a = p.audioFormat
                    Log.d(
                        TAG, "Дорожка ${f?.width}x${f?.height} ${f?.codecs}: показано $shown, отброшено $dropped ($dp %); " +
                                "звук ${a?.sampleMimeType} ${a?.channelCount}ch ${a?.sampleRate}Hz ${a?.bitrate}, громкость ${p.volume}"
                    )
                    // Height of the current video format, or 0 when unknown; 0 never passes the h
                    // > 360 test.
                    val h = f?.height ?: 0
                    // The decoder counts are totals, so subtracting the last snapshot gives the
                    // frames for this interval.
                    val dw = shown - lastShownFrames
                    val dd = dropped - lastDroppedFrames
                    lastShownFrames = shown
                    lastDroppedFrames = dropped
                    // Stepped ladder: above 480 the ceiling drops to 480, otherwise to 360.
                    if (!qualityLocked && h > 360 && dw + dd >= 60) {
                        val dp2 = dd * 100 / (dw + dd)
                        if (dp2 >= 8) {
                            val cap = if (h > 480) 480 else 360
                            trackSelector?.let { sel ->
                                val params = sel.buildUponParameters()
                                // Only the height is capped; the width limit stays unbounded.
                                params.setMaxVideoSize(Int.MAX_VALUE, cap)
                                params.setForceHighestSupportedBitrate(false)
                                sel.setParameters(params)
                                Log.d(TAG, "Кадры не успевают ($dp2 %), опускаю потолок до ${cap}p")
                            }
                        }
                    }
                }
            }
            // Re-posts itself every 5 s until releasePlayer removes it from the handler.
            mainHandler.postDelayed(this, 5000)
        }
    }

    companion object {
        const val TAG = "RuTube/Player"

        /**
         * Shared by callers outside this class and by the similar-videos click handler, which
         * opens another instance of this screen.
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            videoId: String,
            title: String?
        ): Intent {
            return Intent(context, PlayerActivity::class.java)
                .putExtra("video_id", videoId)
                .putExtra("title", title)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        // Keep the screen on while the video plays.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Loads the saved session before any loader checks AuthService.hasToken.
        AuthService.loadSavedSession(this)
        // Restore the player volume booster once per process.
        if (VolumeController.prefs == null) {
            // VolumeController holds these values for the whole process, so the null check runs
            // this load only on the first player screen.
            val prefs = applicationContext.getSharedPreferences("rutube_player", Context.MODE_PRIVATE)
            VolumeController.prefs = prefs
            // A missing value gives 2.5; stored values are clamped to the range 1.0 to 4.0, so 5.0
            // becomes 4.0.
            VolumeController.gain = prefs.getFloat("gain", 2.5f).coerceIn(1.0f, 4.0f)
        }

        // playerView and status are bound before the early return below, so showStatus and
        // releasePlayer still work on a screen with no video id.
        playerView = findViewById(R.id.player_view)
        status = findViewById(R.id.player_status)
        tabs = findViewById(R.id.player_tabs)
        tabContent = findViewById(R.id.player_tab_content)
        val extraId = intent.getStringExtra("video_id")
        // Without an id, none of the panels, tabs or requests are set up; only the status message
        // shows.
        if (extraId.isNullOrEmpty()) {
            showStatus("Не указан идентификатор видео")
            return
        }
        videoId = extraId
        // The activity title is the fallback heading in renderDescription and the file title in
        // startDownload.
        title = intent.getStringExtra("title") ?: getString(R.string.app_name)

        // Manual forced quality.
        findViewById<View>(R.id.player_quality).setOnClickListener(QualityClickListener(this))

        // The description / comments / recommendations panels.
        descriptionPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(24))
        }
        descriptionScroll = ScrollView(this).apply {
            addView(descriptionPanel)
        }

        findViewById<View>(R.id.player_download).setOnClickListener {
            startDownload()
        }

        // Tapping the player's own fullscreen control switches the layout through
        // toggleFullscreen.
        playerView.setControllerOnFullScreenModeChangedListener {
            toggleFullscreen()
        }
        findViewById<View>(R.id.info_like).setOnClickListener { toggleReaction("like") }
        findViewById<View>(R.id.info_dislike).setOnClickListener { toggleReaction("dislike") }
        // Add the video to "Watch later".
        findViewById<View>(R.id.info_later).setOnClickListener(DownloadClickListener(this))
        findViewById<View>(R.id.info_share).setOnClickListener(ShareClickListener(this))

        commentAdapter = CommentAdapter(this)
        // The comments list is built once and moved in and out of tabContent by selectTab.
        comments = ListView(this).apply {
            divider = null
            dividerHeight = 0
            adapter = commentAdapter
            setBackgroundColor(resources.getColor(R.color.page_background))
            cacheColorHint = resources.getColor(R.color.page_background)
            // Pull the next comments page right before the bottom.
            setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
                override fun onScroll(
                    view: AbsListView?,
                    firstVisibleItem: Int,
                    visibleItemCount: Int,
                    totalItemCount: Int
                ) {
                    val next = nextCursor
                    // Loads when the last visible row is within three rows of the end. For
                    // example, 25 rows with 18 first visible and 5 visible gives 23 >= 22, so a
                    // request starts. Until the first page arrives, nextCursor is null, so the
                    // empty list does not trigger a request.
                    if (firstVisibleItem + visibleItemCount >= totalItemCount - 3 && !isLoadingMore && !next.isNullOrEmpty()) {
                        isLoadingMore = true
                        scope.launch {
                            try {
                                // The network call runs on the IO dispatcher, and the result comes
                                // back to the main thread for the adapter.
                                val o = withContext(Dispatchers.IO) {
                                    ApiService.fetchUrl(
                                        this@PlayerActivity,
                                        next
                                    )
                                }
                                appendComments(o)
                            } catch (e: Exception) {
                                Log.w(TAG, e.message ?: "")
                            }
                            // Cleared after success or failure; a failed page keeps the old
                            // cursor, so the next scroll tries the same page again.
                            isLoadingMore = false
                        }
                    }
                }
            })
        }

        // Recommendations — the similar-videos feed.
        similarAdapter = FeedAdapter(this)
        // The player panel shows full-width rows, not the home-feed cards.
        similarAdapter.useCards = false
        // One tap opens the video in the player.
        similarAdapter.onVideoClick = { startActivity(createIntent(this, it.id, it.title)) }
        // The similar-videos list is built once, like the comments list, and shown by
        // selectTab(2).
        similar = ListView(this).apply {
            divider = null
            dividerHeight = 0
            adapter = similarAdapter
            setBackgroundColor(resources.getColor(R.color.page_background))
            cacheColorHint = resources.getColor(R.color.page_background)
            // Each tap creates a new SimilarItemClickListener bound to this activity.
            setOnItemClickListener { adapterView, view, position, rowId ->
                SimilarItemClickListener(this@PlayerActivity).onItemClick(
                    adapterView,
                    view,
                    position,
                    rowId
                )
            }
        }
        // Size the rows to the panel width.
        similar.post(SimilarWidthUpdater(this))

        // The order of these calls sets the child indexes that selectTab and loadComments rely on:
        // 0 description, 1 comments, 2 similar.
        addTab(0, "Описание")
        addTab(1, "Комментарии")
        addTab(2, "Похожие")
        selectTab(0)
        // Until the card arrives, the panel shows only the title taken from the intent.
        renderDescription(null)
        // The id is copied so the coroutine uses the value from this point.
        val id = videoId
        showStatus(getString(R.string.player_loading))
        // Video card and stream address; playback starts once they arrive.
        scope.launch {
            try {
                // The stream is looked up only after the card, so a card failure skips playback
                // entirely.
                val info = ApiService.fetchVideo(this@PlayerActivity, id)
                videoInfo = info
                isLive = info.optBoolean("is_livestream")
                renderDescription(info)
                // onStart may already have built a player, so this check avoids making a second
                // one. The job starts playback or shows why there is no stream.
                if (player == null) OpenVideoJob(this@PlayerActivity, id).run()
            } catch (e: Exception) {
                // On failure, the status shows the exception message, and the loaders below still
                // run.
                showStatus(e.message ?: "")
            }
            // The loaders run one after another, and each catches its own errors, so one failure
            // does not stop the rest. If the player already exists, loadPosition seeks it;
            // otherwise startPlayer uses the stored resumeSeconds.
            loadPosition()
            loadVotes()
            loadReaction()
            loadComments()
        }
        // A separate coroutine, so the recommendations do not wait for the card and the sequence
        // above.
        scope.launch {
            loadSimilar()
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // The key-up for the code stored in VolumeController.lastKeyCode is consumed once;
        // resetting the code to KEYCODE_UNKNOWN lets later releases pass through normally.
        if (keyCode == VolumeController.lastKeyCode) {
            VolumeController.lastKeyCode = KeyEvent.KEYCODE_UNKNOWN
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    fun startPlayer(url: String) {
        // Cap the resolution to what the device can handle; the same auth-bound
        // client fetches the playlists and the segments.
        val selector = DefaultTrackSelector(this)
        val params = selector.buildUponParameters()
        // Caps only the height, to the value from StreamUtils, and leaves adaptive bitrate
        // selection on.
        params.setMaxVideoSize(Int.MAX_VALUE, StreamUtils.detectMaxResolution())
        params.setForceHighestSupportedBitrate(false)
        selector.setParameters(params)
        // The same authenticated OkHttp client serves the HLS playlists and segments through this
        // data source factory.
        val authClient = HttpClientProvider.getClient(this)
        val factory =
            OkHttpDataSource.Factory(authClient).setUserAgent("RutubeBlackAndroid(${Build.MANUFACTURER} ${Build.MODEL})-31.13.0-android")
        val source = HlsMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(url))
        trackSelector = selector
        val builder = SimpleExoPlayer.Builder(
            this,
            AudioRenderersFactory(this)
        )
        builder.setTrackSelector(selector)

        // A heap limit under 64 MiB counts as low memory.
        val maxMem = Runtime.getRuntime().maxMemory()
        val lowMemory = maxMem < 64L * 1024 * 1024
        // Smaller buffers on devices with little heap.
        val loadControl = DefaultLoadControl.Builder().setAllocator(
            DefaultAllocator(
                true, 64 * 1024
            )).setBufferDurationsMs(
            if (lowMemory) 10_000 else 30_000,
            if (lowMemory) 30_000 else 50_000,
            1_500,
            3_000
        ).setTargetBufferBytes(
            if (lowMemory) 4 * 1024 * 1024 else 16 * 1024 * 1024
        ).setPrioritizeTimeOverSizeThresholds(
            false
        ).setBackBuffer(
            0,
            false
        ).build()
        // Low memory keeps 10 to 30 s of media and a 4 MiB byte target; otherwise 30 to 50 s and
        // 16 MiB. Playback starts after 1.5 s is buffered, or 3 s after a rebuffer. With time not
        // prioritised, buffering stops at the byte target even below the minimum duration. Back
        // buffer 0 keeps no played media, and the allocator hands out 64 KiB blocks.
        builder.setLoadControl(loadControl)
        // Lazy preparation defers preparing the media source until the player actually needs it.
        builder.setUseLazyPreparation(true)
        val exo = builder.build()
        exo.addListener(object : Player.EventListener {
            override fun onPlayerError(error: ExoPlaybackException) {
                var msg = "Ошибка воспроизведения"
                Log.e(TAG, "Ошибка воспроизведения", error)
                // Source errors show the message of their IO cause and renderer errors that of
                // their cause; any other type keeps the generic text.
                when (error.type) {
                    ExoPlaybackException.TYPE_SOURCE -> msg = "Поток не загрузился: ${(error.cause as IOException).message}"
                    ExoPlaybackException.TYPE_RENDERER -> msg = "Устройство не справилось с дорожкой: ${(error.cause as Exception).message}"
                }
                showStatus(msg)
            }

            override fun onPlayerStateChanged(
                playWhenReady: Boolean,
                state: Int
            ) {
                // READY hides the status line; IDLE changes nothing.
                when (state) {
                    Player.STATE_BUFFERING -> showStatus(getString(R.string.player_buffering))
                    Player.STATE_READY -> status.visibility = View.GONE
                    Player.STATE_ENDED -> showStatus(getString(R.string.player_ended))
                }
            }
        })
        exo.setMediaSource(source)
        exo.prepare()
        // The seek follows prepare and applies only to a positive saved position on a non-live
        // video; 95 s becomes 95000 ms.
        if (resumeSeconds > 0 && !isLive) exo.seekTo(
            exo.currentWindowIndex,
            resumeSeconds * 1000L
        )
        exo.playWhenReady = true
        playerView.setPlayer(exo)
        // The field is assigned only after setup, so the card coroutine's player == null test
        // stays true until the player is fully built.
        player = exo
        // The first tick runs right away, then every 5 s.
        mainHandler.post(progressTicker)
    }

    /**
     * A relative path gets the fixed https host prefixed, and "client=android" is appended when
     * missing, with "?" or "&" as needed. For example, "/api/chat/ID/?limit=25" ends with
     * "?limit=25&client=android". The request runs on the IO dispatcher.
     */
    private suspend fun fetchJson(path: String): JSONObject {
        var url = path
        if (!url.startsWith("http")) url = "https://rutube.ru$url"
        if (!url.contains("client=")) url += (if (url.contains("?")) "&" else "?") + "client=android"
        return withContext(Dispatchers.IO) { ApiService.fetchUrl(this@PlayerActivity, url) }
    }

    // Reads a number that the server may send either as a number or as a string.
    private fun readInt(o: JSONObject?, key: String): Int {
        // A missing or null key gives 0; "12" gives 12, "abc" gives 0, and 3.9 gives 3, because
        // toInt truncates.
        if (o == null || o.isNull(key)) return 0
        return when (val value = o.opt(key)) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: 0
            else -> 0
        }
    }

    suspend fun loadComments() {
        try {
            // Live videos read 25 chat entries from the chat endpoint; others use the comments
            // API.
            val o = if (isLive) fetchJson("/api/chat/$videoId/?limit=25") else ApiService.getVideoComments(this, videoId)
            // Clearing first makes a repeated call replace the list rather than extend it.
            commentAdapter.items.clear()
            commentAdapter.notifyDataSetChanged()
            val total = appendComments(o)
            (tabs.getChildAt(1) as TextView).text =
                if (isLive) "Чат" else if (total > 0) "Комментарии $total" else "Комментарии"
            Log.d(TAG, "Комментариев загружено: ${commentAdapter.count} из $total")
        } catch (e: Exception) {
            Log.w(TAG, "Комментарии не пришли: ${e.message}")
        }
    }

    suspend fun loadPosition() {
        // Guests and live streams have no saved position, so resumeSeconds keeps its current
        // value.
        if (!AuthService.hasToken() || isLive) return
        try {
            val o = fetchJson("/api/video/position/$videoId")
            resumeSeconds = readInt(o, "pos")
            if (resumeSeconds > 0) {
                Log.d(TAG, "Продолжаем с $resumeSeconds с")
                // If no player exists yet, no seek happens here; startPlayer later applies
                // resumeSeconds.
                player?.let { it.seekTo(it.currentWindowIndex, resumeSeconds * 1000L) }
            }
        } catch (e: Exception) {
            Log.d(TAG, "Позиция просмотра недоступна: ${e.message}")
        }
    }

    suspend fun loadReaction() {
        if (!AuthService.hasToken()) return
        try {
            val o = fetchJson("/api/v2/reactions/videos/$videoId")
            var reaction: String? = null
            // The server may send the reaction as a Boolean (true means "like", false "dislike")
            // or as a string; null or any other type leaves no reaction.
            if (!o.isNull("reaction")) {
                when (val value = o.opt("reaction")) {
                    is Boolean -> reaction = if (value) "like" else "dislike"
                    is String -> reaction = value
                }
            }
            userReaction = reaction
            updateReactionButtons()
        } catch (e: Exception) {
            Log.w(TAG, "Оценка недоступна: ${e.message}")
        }
    }

    suspend fun loadSimilar() {
        try {
            val o = fetchJson(
                "/pangolin/api/mobile/v1/video/recommendations/$videoId" +
                        "?mode=pilot&header=1&seed=true&history=true&lists=1&future_fetch_limit=2&subs_fetch_limit=4&history_duration=3m&history_limit=3&referer=https%3A%2F%2Fandroid.rutube.ru"
            )
            // Reads the "recommendations" array, falling back to "results".
            val array = o.optJSONArray("recommendations") ?: o.optJSONArray("results")
            val list = FeedParser.parseVideos(array)
            similarAdapter.addVideos("", list, false)
            Log.d(TAG, "Похожих: ${list.size}")
        } catch (e: Exception) {
            Log.w(TAG, "Похожие не пришли: ${e.message}")
        }
    }

    /**
     * Totals come from the vote endpoint; for example, 10 positive plus one pending like shows 11.
     */
    suspend fun loadVotes() {
        try {
            val o = fetchJson("/api/numerator/video/$videoId/vote")
            likeCount = readInt(o, "positive")
            dislikeCount = readInt(o, "negative")
            // Reactions sent but not yet counted by the server.
            val pending = PendingReactions.getPending(videoId)
            likeCount += pending.first
            dislikeCount += pending.second
            updateReactionButtons()
        } catch (e: Exception) {
            Log.w(TAG, "Счётчики оценок недоступны: ${e.message}")
        }
    }

    /** Appends a page of comments; returns the total count reported by the server. */
    fun appendComments(o: JSONObject?): Int {
        val rr = o?.optJSONArray("results")
        val incoming = ArrayList<Comment>()
        for (i in 0 until (rr?.length() ?: 0)) {
            rr?.optJSONObject(i)?.let {
                // Chat entries wrap the message in "payload"; comments are flat.
                incoming.add(Comment(if (isLive) (it.optJSONObject("payload") ?: it) else it))
            }
        }
        commentAdapter.items.addAll(incoming)
        commentAdapter.notifyDataSetChanged()
        nextCursor = if (JsonHelper.optBoolean(o, "has_next", true)) JsonHelper.optString(o, "next", null) else null
        return JsonHelper.optInt(o, "comments_count", commentAdapter.count)
    }

    /**
     * Calls with null draw only the title row, using the activity title; with a card, the whole
     * panel is rebuilt from scratch.
     */
    fun renderDescription(info: JSONObject?) {
        descriptionPanel.removeAllViews()
        val video = if (info != null) Video(info) else null
        descriptionPanel.addView(createTextView(video?.title ?: title.toString(), 20f, true, R.color.ink, 0, 0, 0, 16))
        if (info == null) return

        val author = JsonHelper.optJSONObject(info, "author")
        channelId = JsonHelper.optInt(author, "id", 0)
        val feedUrl = JsonHelper.optString(info, "feed_subscription_url", null)
        // Uri.path drops the host and query from the feed URL; without that URL, the path is built
        // from channelId.
        channelFeedPath = feedUrl?.let { Uri.parse(it).path } ?: "/api/subscription/card/userchannel/$channelId"

        val authorName = JsonHelper.optString(author, "name", "Неизвестный автор") ?: ""
        val avatarUrl = JsonHelper.optString(author, "avatar_url", null)
        val subscribers = JsonHelper.optInt(info, "feed_subscribers_count", 0)
        val authorRow = LinearLayout(this)
        authorRow.orientation = LinearLayout.HORIZONTAL
        authorRow.gravity = Gravity.CENTER_VERTICAL
        authorRow.setPadding(0, 0, 0, dpToPx(10))
        val avatar = RoundedImageView(this, null)
        avatar.setCornerRadius(dpToPx(18).toFloat())
        avatar.isClickable = true
        avatar.setOnClickListener { openChannel() }
        authorRow.addView(avatar, LinearLayout.LayoutParams(dpToPx(36), dpToPx(36)))
        // Requests the image at 72 dp, twice the 36 dp box it is shown in.
        ImageLoader.display(avatar, avatarUrl, dpToPx(72))
        val nameColumn = LinearLayout(this)
        nameColumn.orientation = LinearLayout.VERTICAL
        nameColumn.isClickable = true
        nameColumn.setOnClickListener { openChannel() }
        nameColumn.addView(createTextView(authorName, 15f, true, R.color.ink, 10, 0, 0, 0))
        val subscribersText = Video.subscribersLabel(subscribers)
        // An empty label from Video.subscribersLabel adds no line.
        if (subscribersText.isNotEmpty()) {
            nameColumn.addView(createTextView(subscribersText, 13f, false, R.color.muted_ink, 10, 2, 0, 0))
        }
        // Zero width with weight 1 lets the name column take the spare width and push the
        // subscribe button to the end of the row.
        authorRow.addView(nameColumn, LinearLayout.LayoutParams(0, -2, 1f))
        val subscribe = TextView(this)
        subscribe.textSize = 13f
        subscribe.setTypeface(null, Typeface.BOLD)
        subscribe.setPadding(dpToPx(16), dpToPx(9), dpToPx(16), dpToPx(9))
        subscribe.isClickable = true
        subscribe.isFocusable = true
        subscribe.setOnClickListener(SubscribeClickListener(this))
        subscribeButton = subscribe
        authorRow.addView(subscribe)
        // Called right away so the button shows the unsubscribed look until the cache check below
        // answers.
        updateSubscribeButton()
        descriptionPanel.addView(authorRow)
        channelFeedPath?.let { path ->
            // Subscription state of the channel for the button.
            scope.launch {
                try {
                    isSubscribed = SubscriptionCache.contains(this@PlayerActivity, path)
                    updateSubscribeButton()
                } catch (e: Exception) {
                    Log.w(TAG, e.message ?: "")
                }
            }
        }

        val meta = video?.viewsLabel() ?: ""
        val created = JsonHelper.optString(info, "created_ts", null)
        var date = ""
        // A "YYYY-MM-DD…" prefix is reordered to "DD.MM.YYYY"; anything that does not split into
        // three parts gives no date.
        if (!created.isNullOrEmpty() && created.length >= 10) {
            val parts = created.substring(0, 10).split("-")
            date = if (parts.size == 3) "${parts[2]}.${parts[1]}.${parts[0]}" else ""
        }
        // Empty parts are dropped, so the separator appears only when both the views label and the
        // date exist.
        descriptionPanel.addView(
            createTextView(
                listOf(meta, date).filter { it.isNotEmpty() }.joinToString(" • "),
                13f, false, R.color.muted_ink, 0, 0, 0, 12
            )
        )
        descriptionPanel.addView(createDivider())

        val category = JsonHelper.optString(JsonHelper.optJSONObject(info, "category"), "name", null)
        if (category != null) {
            descriptionPanel.addView(createHeader("Категория"))
            descriptionPanel.addView(createTextView(category, 14f, true, R.color.ink, 0, 4, 0, 12))
            descriptionPanel.addView(createDivider())
        }
        // A missing key gives the default text; an empty string from the server hides the section.
        val description = JsonHelper.optString(info, "description", "Описание отсутствует") ?: ""
        if (description.isNotEmpty()) {
            descriptionPanel.addView(createHeader("Описание"))
            descriptionPanel.addView(createTextView(description, 14f, false, R.color.ink, 0, 4, 0, 12))
            descriptionPanel.addView(createDivider())
        }
        // A missing rating shows as "0+".
        val age = JsonHelper.optInt(JsonHelper.optJSONObject(info, "pg_rating"), "age", 0)
        descriptionPanel.addView(createTextView("Возрастной рейтинг: $age+", 14f, false, R.color.ink, 0, 0, 0, 0))
    }

    /**
     * The checks run in order: stream known, not live, storage permission. Request code 81 ties
     * the permission prompt to onRequestPermissionsResult, which calls this again on grant.
     */
    fun startDownload() {
        val url = videoUrl
        if (url.isNullOrEmpty()) {
            showStatus("Ролик ещё не открылся")
            return
        }
        if (isLive) {
            showStatus("Прямой эфир скачать нельзя")
            return
        }
        if (DownloadStorage.needsStoragePermission(this)) {
            DownloadStorage.requestStoragePermission(this, 81)
            return
        }
        // The height of the playing format is sent to the download service, or 0 when no player
        // exists.
        val height = player?.videoFormat?.height ?: 0
        val videoTitle = title.toString()
        startService(
            Intent(this, DownloadService::class.java)
                .putExtra("url", url)
                .putExtra("title", videoTitle)
                .putExtra("height", height)
        )
        showStatus("Качаем в " + DownloadStorage.getFolderName(this))
    }

    fun openChannel() {
        val id = channelId
        if (id > 0) {
            startActivity(
                Intent(this, FeedActivity::class.java)
                    .putExtra("channel_id", id)
                    .putExtra("name", null as String?)
            )
        }
    }

    /**
     * Counts are shortened with integer division: 999 stays "999", 12 345 becomes "12 тыс", 1 999
     * becomes "1 тыс", and 1 234 567 becomes "1 млн". A zero like count shows the word "Нравится";
     * a zero dislike count gives an empty label, which updateInfoButton hides.
     */
    fun updateReactionButtons() {
        val likeActive = userReaction == "like"
        val dislikeActive = userReaction == "dislike"
        val likeLabel =
            when {likeCount > 0 -> if (likeCount >= 1_000_000) "${likeCount / 1_000_000} млн" else if (likeCount < 1_000) "$likeCount" else "${likeCount / 1_000} тыс"; else -> "Нравится"}
        updateInfoButton(R.id.info_like, R.id.info_like_icon, R.id.info_like_label, likeLabel, likeActive)
        val dislikeLabel =
            if (dislikeCount > 0) when {dislikeCount >= 1_000_000 -> "${dislikeCount / 1_000_000} млн"; dislikeCount < 1_000 -> "$dislikeCount"; else -> "${dislikeCount / 1_000} тыс"} else ""
        updateInfoButton(R.id.info_dislike, R.id.info_dislike_icon, R.id.info_dislike_label, dislikeLabel, dislikeActive)
    }

    fun updateSubscribeButton() {
        // Does nothing until renderDescription has created the button.
        val button = subscribeButton ?: return
        button.text = if (isSubscribed) "Вы подписаны" else "Подписаться"
        button.setBackgroundResource(if (isSubscribed) R.drawable.pill_surface else R.drawable.button_flat)
        button.setTextColor(resources.getColor(if (isSubscribed) R.color.ink else R.color.pill_fill_text))
    }

    // The reaction toggle — tapping an already-set reaction removes it.
    fun toggleReaction(reaction: String) {
        if (!AuthService.hasToken()) {
            showStatus("Войдите в аккаунт, чтобы оценивать видео")
            return
        }
        val removing = userReaction == reaction
        scope.launch {
            ToggleReactionTask(removing, this@PlayerActivity, reaction).run()
        }
    }

    /** UI tab: label view + body view. */
    fun addTab(index: Int, label: String) {
        val tab = TextView(this).apply {
            text = label; textSize = 18f; setSingleLine()
            setPadding(if (index == 0) dpToPx(16) else dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10))
            // Make a tab focusable so the D-pad can reach and activate it.
            isFocusable =
                true; setOnClickListener { selectTab(index) }
        }
        tabs.addView(tab, LinearLayout.LayoutParams(-2, -2))
    }

    /**
     * Truncates toward zero: at density 2.75, 16 dp gives 44 px.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    /**
     * Any index other than 1 or 2 shows the description.
     */
    fun selectTab(index: Int) {
        tabContent.removeAllViews()
        val body: View = when (index) {
            1 -> comments; 2 -> similar; else -> descriptionScroll
        }
        (body.parent as? ViewGroup)?.removeView(body)
        // The body is detached from any old parent first, because Android throws when adding a
        // view that already has a parent.
        tabContent.addView(body, FrameLayout.LayoutParams(-1, -1))
        // Every child of tabs is cast to TextView, so only addTab may add children there.
        for (i in 0 until tabs.childCount) {
            val label = tabs.getChildAt(i) as TextView
            val active = i == index
            label.setTextColor(resources.getColor(if (active) R.color.ink else R.color.muted_ink))
            label.setTypeface(null, if (active) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    /**
     * The four padding values are in dp and converted with dpToPx.
     */
    fun createTextView(
        text: String,
        sizeSp: Float,
        bold: Boolean,
        colorRes: Int,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ): TextView {
        return TextView(this).apply {
            this.text = text; textSize = sizeSp; setTextColor(resources.getColor(colorRes)); setTypeface(
                null,
                if (bold) Typeface.BOLD else Typeface.NORMAL
            ); setPadding(dpToPx(left), dpToPx(top), dpToPx(right), dpToPx(bottom))
        }
    }

    /**
     * The line is 1 px high, not 1 dp, with 4 dp above and 12 dp below.
     */
    fun createDivider(): View {
        return View(this).apply {
            setBackgroundColor(resources.getColor(R.color.hairline)); layoutParams =
                LinearLayout.LayoutParams(-1, 1).apply {
                    topMargin = dpToPx(4); bottomMargin = dpToPx(12)
                }
        }
    }

    /**
     * Uppercased with the device locale.
     */
    fun createHeader(text: String): TextView {
        return createTextView(text.uppercase(Locale.getDefault()), 12f, false, R.color.muted_ink, 0, 0, 0, 0)
    }

    fun updateInfoButton(
        id: Int,
        iconId: Int,
        labelId: Int,
        label: String,
        active: Boolean
    ) {
        val shell = findViewById<View>(id)
        val icon = findViewById<IconView>(iconId)
        val text = findViewById<TextView>(labelId)
        val contentColor = resources.getColor(if (active) android.R.color.white else R.color.ink)

        // An active button gets the accent pill with white icon and text; an inactive one gets the
        // surface pill with ink.
        shell.setBackgroundResource(if (active) R.drawable.pill_accent else R.drawable.pill_surface)
        // On a tinted button both the icon and its counter read against the accent.
        icon.setTint(contentColor)
        text.text = label
        text.setTextColor(contentColor)
        text.visibility = if (label.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun onBackPressed() {
        // Clicking the controller's fullscreen button runs the listener set in onCreate, so the
        // player's icon and the layout stay in step; if that view is missing, the layout is
        // switched directly.
        if (isFullscreen) {
            findViewById<View>(R.id.exo_fullscreen)?.performClick()
                ?: toggleFullscreen()
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        // The scope is cancelled first, so no pending coroutine touches views or the player after
        // release.
        scope.cancel()
        statsReporter.value.stop()
        releasePlayer()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // VolumeController gets the first chance at the key; when it returns true, the system
        // handler is skipped.
        return VolumeController.onVolumeKey(this, keyCode) || super.onKeyDown(keyCode, event)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for any other request code are ignored.
        if (requestCode != 81) return
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) startDownload() else showStatus(
            "Без доступа к памяти скачать некуда"
        )
    }

    override fun onStart() {
        super.onStart()
        // The player is released in onStop; recreate it once the stream is known.
        val url = videoUrl
        // On the first start, videoUrl is still unknown and nothing happens. After onStop, this
        // rebuilds the player at the saved position.
        if (player == null && !url.isNullOrEmpty()) {
            startPlayer(url)
            val info = videoInfo
            if (info != null) statsReporter.value.start(videoId, info)
        }
    }

    override fun onStop() {
        super.onStop()
        statsReporter.value.stop()
        // Remember the playback position so onStart resumes from it.
        if (!isLive) {
            // The position is stored in whole seconds: 125 400 ms becomes 125. A zero position
            // keeps the earlier value.
            val pos = player?.currentPosition ?: 0L
            if (pos > 0) resumeSeconds = (pos / 1000).toInt()
        }
        releasePlayer()
    }

    fun releasePlayer() {
        // The ticker is removed before release, so it never reads a released player. The call is
        // harmless when no player exists.
        mainHandler.removeCallbacks(progressTicker); lastShownFrames = 0; lastDroppedFrames = 0
        player?.release(); player = null; playerView.setPlayer(null)
    }

    fun showStatus(value: String) {
        // The status text stays visible until the player reaches READY or another message replaces
        // it.
        status.text = value; status.visibility = View.VISIBLE
    }

    fun toggleFullscreen() {
        isFullscreen = !isFullscreen
        // Fullscreen locks to landscape following the sensor; leaving it returns orientation
        // control to the system.
        requestedOrientation =
            if (isFullscreen) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        val decorView = window.decorView
        if (isFullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            decorView.systemUiVisibility = 0
        }
        val params = playerView.layoutParams as FrameLayout.LayoutParams
        // The player is 240 dp tall normally and fills its frame in fullscreen, while the frame
        // takes all spare height through weight 1.
        params.height = if (!isFullscreen) dpToPx(240) else -1
        playerView.layoutParams = params
        val frame = findViewById<View>(R.id.player_frame)
        val frameParams = frame.layoutParams as LinearLayout.LayoutParams
        frameParams.height = if (isFullscreen) 0 else -2
        frameParams.weight = if (isFullscreen) 1f else 0f
        frame.layoutParams = frameParams
        // In fullscreen, the actions, tabs, divider and tab content are all hidden.
        val visibility = if (isFullscreen) View.GONE else View.VISIBLE
        findViewById<View>(R.id.player_actions).visibility = visibility
        findViewById<View>(R.id.player_tabs_scroll).visibility = visibility
        findViewById<View>(R.id.player_divider).visibility = visibility
        findViewById<View>(R.id.player_tab_content).visibility = visibility
    }
}
