package app.ui

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.auth.ApiService
import app.auth.AuthService
import app.model.ChannelInfo
import app.model.FeedParser
import app.model.Video
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import ru.ralbenix.rutube.R
import ru.ralbenix.rutube.player.PlayerActivity
import ru.ralbenix.rutube.ui.IconView
import ru.ralbenix.rutube.ui.RoundedImageView

/**
 * Подписки: сверху полоса каналов, под ней общая лента их видео. Нажатие на канал показывает его
 * шапку, его видео и его shorts; повторное нажатие возвращает общую ленту.
 */
class SubscriptionsView(context: Context) : FrameLayout(context) {
    /**
     * Main dispatcher keeps view updates on the UI thread; SupervisorJob keeps one failed load
     * from cancelling later launches. MainActivity cancels it in onDestroy.
     */
    @JvmField val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    @JvmField val adapter = FeedAdapter(context)
    @JvmField val channelList = ListView(context)

    /** The selected channel, or null while the combined feed is shown. Compared by reference. */
    @JvmField var currentChannel: ChannelInfo? = null

    /** Videos of each subscribed channel by channel id; the combined feed is built from them. */
    @JvmField val videosByChannel = HashMap<Int, List<Video>>()

    /** Set after a successful load, so a reattach does not load again; refresh clears it. */
    @JvmField var loaded = false

    private val channels = ArrayList<ChannelInfo>()
    private var loading = false

    private val stripRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(dp(8), dp(8), dp(8), dp(8))
    }
    private val stripScroll = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        addView(stripRow)
    }

    @JvmField val avatarView = RoundedImageView(context, null).apply { setCornerRadius(dp(24).toFloat()) }
    @JvmField val titleView = TextView(context).apply {
        textSize = 18f
        setTypeface(null, Typeface.BOLD)
        setTextColor(resources.getColor(R.color.ink))
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    @JvmField val subtitleView = TextView(context).apply {
        textSize = 13f
        setTextColor(resources.getColor(R.color.muted_ink))
    }

    /** Header of the selected channel; a tap opens the channel page. Hidden until one is selected. */
    @JvmField val headerRow: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        setBackgroundResource(R.drawable.focus_frame)
        setPadding(dp(16), dp(8), dp(16), dp(8))
        visibility = GONE
        addView(avatarView, LinearLayout.LayoutParams(dp(48), dp(48)))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleView)
            addView(subtitleView)
        }, LinearLayout.LayoutParams(0, -2, 1f).apply {
            leftMargin = dp(12)
            rightMargin = dp(8)
        })
        addView(IconView(context, null).apply {
            type = 6
            setTint(resources.getColor(R.color.muted_ink))
        }, LinearLayout.LayoutParams(dp(13), dp(13)))
    }

    @JvmField val shortsRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(dp(12), 0, dp(12), 0)
    }

    /** Title and row of the selected channel's shorts; hidden when it has none. */
    @JvmField val shortsSection: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        visibility = GONE
        addView(TextView(context).apply {
            text = "Shorts"
            textSize = 18f
            setTypeface(null, Typeface.BOLD)
            setTextColor(resources.getColor(R.color.ink))
            setPadding(dp(16), dp(8), dp(16), dp(8))
        })
        addView(HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(shortsRow)
        })
    }

    private val statusText = TextView(context).apply {
        textSize = 14f
        gravity = Gravity.CENTER
        setPadding(dp(16), dp(24), dp(16), dp(24))
        setTextColor(resources.getColor(R.color.muted_ink))
        visibility = GONE
    }
    private val progressBar = ProgressBar(context).apply {
        visibility = GONE
    }
    private val refreshLayout = SwipeRefreshLayout(context)

    /**
     * Kept as a single stored instance so the same object can be removed in onDetachedFromWindow.
     * Signing in or out drops the selection and loads again.
     */
    private val authListener: () -> Unit = {
        loaded = false
        currentChannel = null
        headerRow.visibility = GONE
        shortsSection.visibility = GONE
        shortsRow.removeAllViews()
        load()
    }

    init {
        setBackgroundColor(resources.getColor(R.color.page_background))

        // The strip, the channel header, its shorts and the status line scroll with the list as its
        // one header view.
        val listHeader = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(stripScroll)
            addView(headerRow)
            addView(shortsSection)
            addView(statusText)
        }
        channelList.addHeaderView(listHeader, null, false)
        channelList.divider = null
        channelList.adapter = adapter
        // Posted because the list width is still 0 until the first layout pass.
        channelList.post { adapter.thumbWidth = channelList.width }
        channelList.onItemClickListener = SubscriptionsItemClickListener(this)
        adapter.onVideoClick = { openVideo(it) }
        headerRow.setOnClickListener(ChannelOpenClickListener(this))

        refreshLayout.setColorSchemeResources(R.color.rutube_red)
        refreshLayout.setOnRefreshListener(SubscriptionsRefreshListener(this))
        refreshLayout.addView(channelList, LayoutParams(-1, -1))
        addView(refreshLayout, LayoutParams(-1, -1))
        addView(progressBar, LayoutParams(-2, -2, Gravity.CENTER))

        load()
    }

    /**
     * Loads the subscriptions and the videos of every channel, then shows the combined feed.
     * Without a token only the sign-in prompt is shown and nothing is requested.
     */
    fun load() {
        // Guards against overlapping loads, since init, attach, refresh and the auth listener can
        // all start one.
        if (loading) return
        if (!AuthService.hasToken()) {
            channels.clear()
            videosByChannel.clear()
            stripRow.removeAllViews()
            adapter.clearRows()
            showStatus(context.getString(R.string.need_sign_in))
            refreshLayout.isRefreshing = false
            return
        }
        loading = true
        statusText.visibility = GONE
        // The centre spinner shows only while nothing is listed; a pull shows its own.
        if (adapter.count == 0) progressBar.visibility = VISIBLE
        val ctx = context
        scope.launch {
            try {
                // The list comes in pages; each page names the next one until "next" is null.
                val list = ArrayList<ChannelInfo>()
                var next: String? = SUBSCRIPTIONS_PATH
                while (next != null) {
                    val json = ApiService.fetchUrl(ctx, next)
                    val results = json.optJSONArray("results")
                    // Entries that are not objects or have no channel id are skipped.
                    for (i in 0 until (results?.length() ?: 0)) {
                        val channel = results?.optJSONObject(i)?.let(::ChannelInfo) ?: continue
                        if (channel.id > 0) list.add(channel)
                    }
                    next = if (json.isNull("next")) null else json.optString("next").ifEmpty { null }
                }
                // Every channel's videos are requested side by side. A channel whose request fails
                // is logged and shows no videos until it is selected or refreshed.
                val videos = list.map { channel ->
                    async {
                        try {
                            fetchVideos(ctx, channel, false)
                        } catch (e: Exception) {
                            Log.w("RuTube/Subs", "Видео канала ${channel.id} не пришли: ${e.message}")
                            emptyList<Video>()
                        }
                    }
                }.awaitAll()
                channels.clear()
                channels.addAll(list)
                videosByChannel.clear()
                list.forEachIndexed { index, channel -> videosByChannel[channel.id] = videos[index] }
                renderStrip()
                // Set only on success, so a later attach retries after a failure.
                loaded = true
                Log.d("RuTube/Subs", "Подписки: каналов ${channels.size}")
                if (channels.isEmpty()) {
                    adapter.clearRows()
                    showStatus("Вы пока ни на кого не подписаны")
                } else if (currentChannel == null) {
                    updateFeed()
                }
            } catch (e: Exception) {
                Log.w("RuTube/Subs", "Подписки не пришли", e)
                showStatus(ctx.getString(R.string.loading_failed) + "\n" + e.message)
            } finally {
                loading = false
                progressBar.visibility = GONE
                refreshLayout.isRefreshing = false
            }
        }
    }

    /**
     * Shows the combined feed: the videos of all channels, newest first.
     */
    fun updateFeed() {
        val all = channels.flatMap { videosByChannel[it.id].orEmpty() }
            .sortedByDescending { it.createdTs }
        showVideos(all)
        if (all.isEmpty() && channels.isNotEmpty()) {
            showStatus("Тут пока пусто")
        } else statusText.visibility = GONE
    }

    /**
     * Fetches the channel's videos, stores them and shows them if the channel is still selected.
     */
    suspend fun loadChannelVideos(channel: ChannelInfo) {
        val videos = fetchVideos(context, channel, false)
        videosByChannel[channel.id] = videos
        // Another channel may have been selected while the request ran.
        if (currentChannel !== channel) return
        showVideos(videos)
        statusText.visibility = GONE
        Log.d("RuTube/Subs", "Канал ${channel.id}: видео ${videos.size}")
    }

    /**
     * Completes the channel from its profile (name, avatar, subscribers) and refreshes the header.
     */
    suspend fun refreshChannelProfile(channel: ChannelInfo) {
        val profile = ApiService.getUserProfile(context, channel.id)
        channel.updateFromProfile(profile)
        if (currentChannel !== channel) return
        titleView.text = channel.name
        subtitleView.text = Video.subscribersLabel(channel.subscribersCount)
        subtitleView.visibility = if (channel.subscribersCount > 0) VISIBLE else GONE
        ImageLoader.display(avatarView, channel.avatarUrl, dp(88))
    }

    /**
     * Fills the shorts row of the selected channel; the section stays hidden when there are none.
     */
    suspend fun loadShorts(channel: ChannelInfo) {
        val shorts = fetchVideos(context, channel, true)
        if (currentChannel !== channel) return
        shortsRow.removeAllViews()
        shorts.forEach { shortsRow.addView(createShortTile(it)) }
        shortsSection.visibility = if (shorts.isEmpty()) GONE else VISIBLE
        Log.d("RuTube/Subs", "Канал ${channel.id}: shorts ${shorts.size}")
    }

    fun openVideo(video: Video) {
        context.startActivity(PlayerActivity.createIntent(context, video.id, video.title))
    }

    /**
     * The result is truncated toward zero. For example, 88dp at density 2.75 gives 242px.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AuthService.addListener(authListener)
        // Skips loading on every reattach once the subscriptions have loaded.
        if (!loaded) load()
    }

    override fun onDetachedFromWindow() {
        // Unregistered so AuthService stops calling into a detached view.
        AuthService.removeListener(authListener)
        super.onDetachedFromWindow()
    }

    private suspend fun fetchVideos(ctx: Context, channel: ChannelInfo, onlyShorts: Boolean): List<Video> {
        val json = ApiService.getSubscriptionFeed(
            ctx, channel.id, channel.isTv, if (onlyShorts) SHORTS_LIMIT else VIDEOS_LIMIT, onlyShorts
        )
        return FeedParser.parseVideos(json.optJSONArray("results"))
    }

    /**
     * The adapter takes at most 12 videos a call, so longer lists go in as several blocks.
     */
    private fun showVideos(videos: List<Video>) {
        adapter.clearRows()
        videos.chunked(12).forEach { adapter.addVideos("", it, false) }
    }

    private fun renderStrip() {
        stripRow.removeAllViews()
        channels.forEach { channel ->
            stripRow.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                isClickable = true
                isFocusable = true
                setBackgroundResource(R.drawable.focus_frame)
                setPadding(dp(4), dp(4), dp(4), dp(4))
                setOnClickListener(ChannelToggleClickListener(this@SubscriptionsView, channel))

                addView(RoundedImageView(context, null).apply {
                    setCornerRadius(dp(28).toFloat())
                    ImageLoader.display(this, channel.avatarUrl, dp(56))
                }, LinearLayout.LayoutParams(dp(56), dp(56)))

                addView(TextView(context).apply {
                    text = channel.name
                    textSize = 11f
                    gravity = Gravity.CENTER
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setTextColor(resources.getColor(R.color.ink))
                    setPadding(0, dp(4), 0, 0)
                }, LinearLayout.LayoutParams(dp(72), -2))
            })
        }
    }

    private fun createShortTile(video: Video): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            isClickable = true
            isFocusable = true
            setBackgroundResource(R.drawable.focus_frame)
            setPadding(dp(4), 0, dp(4), dp(8))
            setOnClickListener(ItemSelectClickListener(this@SubscriptionsView, video))

            addView(RoundedImageView(context, null).apply {
                setCornerRadius(dp(8).toFloat())
                ImageLoader.display(this, video.previewUrl, dp(120))
            }, LinearLayout.LayoutParams(dp(120), dp(213)))

            addView(TextView(context).apply {
                text = video.title
                textSize = 13f
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setTextColor(resources.getColor(R.color.ink))
                setPadding(0, dp(4), 0, 0)
            }, LinearLayout.LayoutParams(dp(120), -2))
        }
    }

    private fun showStatus(text: String) {
        statusText.text = text
        statusText.visibility = VISIBLE
    }

    companion object {
        /**
         * The signed-in user's channel subscriptions, a page at a time:
         * {"results": [{"object_id", "content_type", "object"}], "next": url or null}.
         */
        private const val SUBSCRIPTIONS_PATH = "/api/subscription/cards/?limit=50&page=1"
        private const val VIDEOS_LIMIT = 20
        private const val SHORTS_LIMIT = 12
    }
}
