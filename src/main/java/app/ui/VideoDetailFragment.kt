/*
 * Shows a tabbed feed: one showcase request builds the tabs and their chips, picking a tab queues
 * that tab's resource blocks, and scroll-driven loads fetch and parse those blocks into the
 * adapter a few at a time. All coroutines run in one main-thread scope and share the fields tabs,
 * pending, loading and generation. Each tab switch increments generation, and a load carrying an
 * older value stops or drops its result, so rows from a previous tab never reach the new list.
 * Pull-to-refresh and sign-in changes while attached re-run the current tab, or the showcase if no
 * tab was chosen yet.
 */
package app.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.auth.ApiService
import app.auth.AuthService
import app.model.Channel
import app.model.FeedParser
import app.model.FeedResource
import app.model.FeedSection
import app.model.Video
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.ralbenix.rutube.R
import ru.ralbenix.rutube.player.PlayerActivity
import ru.ralbenix.rutube.ui.FeedActivity

/**
 * Лента с вкладками: сверху ряд чипов, под ним список блоков выбранной вкладки.
 * Блоки подгружаются порциями по мере прокрутки.
 */
class VideoDetailFragment(context: Context) : FrameLayout(context) {

    private val chipsContainer: LinearLayout
    @JvmField val feedList: ListView
    private val busyIndicator: ProgressBar
    private val statusText: TextView

    /** Свой scope на главном потоке: все обновления UI идут на нём. */
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    @JvmField val adapter = FeedAdapter(context)
    /**
     * Filled only by loadShowcase and sorted there; its indices match the chip order, which is
     * what selectTab and the chip click handlers rely on.
     */
    private val tabs = mutableListOf<FeedSection>()
    /** Блоки текущей вкладки, ещё не загруженные. */
    private val pending = ArrayDeque<FeedResource>()

    /**
     * Minus one means no tab has been chosen yet; the refresh and auth handlers check it to choose
     * between reloading the showcase and reloading the tab.
     */
    @JvmField var selectedTab = -1
    /**
     * Lets only one loadMore coroutine run at a time; the coroutine's finally block resets it, so
     * failures cannot leave it stuck.
     */
    private var loading = false
    /** Счётчик смены вкладки: помогает бросить догрузку предыдущей. */
    private var generation = 0

    private lateinit var refreshLayout: SwipeRefreshLayout

    // Ссылка в поле: removeListener должен получить тот же объект, что и addListener.
    private val authListener: () -> Unit = { if (selectedTab >= 0) selectTab(selectedTab) }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_feed, this, true)
        chipsContainer = findViewById(R.id.chips)
        feedList = findViewById(R.id.feed)
        busyIndicator = findViewById(R.id.feed_busy)
        statusText = findViewById(R.id.feed_status)
        refreshLayout = findViewById(R.id.feed_refresh)
        refreshLayout.setColorSchemeResources(R.color.rutube_red)
        refreshLayout.setOnRefreshListener {
            if (selectedTab >= 0) selectTab(selectedTab) else loadShowcase()
        }

        adapter.onVideoClick = { openVideo(it) }
        adapter.onChannelClick = { openChannel(it) }
        adapter.onPromoClick = { promo ->
            promo.url?.let { context.startActivity(FeedActivity.pathIntent(context, it, promo.title)) }
        }
        feedList.adapter = adapter
        feedList.post(VideoDetailLayoutRunnable(this))
        feedList.onItemClickListener = VideoDetailItemClickListener(this)
        feedList.setOnScrollListener(object : AbsListView.OnScrollListener {
            // Догружаем, когда до конца списка осталось два элемента.
            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                // Example: with 10 rows, first visible 5 and 3 visible, 5 + 3 = 8 >= 10 - 2, so a
                // load starts; an empty list never triggers one here.
                if (totalItemCount > 0 &&
                    firstVisibleItem + visibleItemCount >= totalItemCount - 2
                ) {
                    // The current generation is passed, so only the pending-queue and loading
                    // guards in loadMore can refuse this call.
                    loadMore(generation, 2)
                }
            }

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) = Unit
        })

        // Runs from the constructor, so the network request starts as soon as the view is created,
        // before it is attached.
        loadShowcase()
    }

    /**
     * Пока вид на экране, смена авторизации перезагружает текущую вкладку.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registered only while attached, so a detached view is not reloaded by sign-in changes.
        AuthService.addListener(authListener)
    }

    override fun onDetachedFromWindow() {
        AuthService.removeListener(authListener)
        super.onDetachedFromWindow()
    }

    private fun loadShowcase() {
        setBusy(true)
        scope.launch {
            try {
                val json = ApiService.showcase(context)
                // Cleared before refilling so a pull-to-refresh does not duplicate tabs.
                tabs.clear()
                val tabsArray = json?.optJSONArray("tabs")
                // A null response or a missing array gives zero tabs and leads to the empty
                // status; sections without resources are dropped so no chip opens an empty queue.
                val parsed = List(tabsArray?.length() ?: 0) { i ->
                    tabsArray?.optJSONObject(i)?.let(::FeedSection)
                }.filterNotNull().filter { it.resources.isNotEmpty() }
                // Вкладки — по порядковому номеру.
                parsed.forEach(tabs::add)
                if (tabs.size > 1) {
                    tabs.sortWith(Comparator { a, b -> compareValues(a.orderNumber, b.orderNumber) })
                }
                Log.d("RuTube/Feed", "Витрина: вкладок ${tabs.size}")

                if (tabs.isNotEmpty()) {
                    renderChips()
                    // Prefers the tab with slug main, looked up after sorting; otherwise the first
                    // tab in sorted order is opened.
                    val main = tabs.indexOfFirst { it.slug == "main" }
                    selectTab(if (main >= 0) main else 0)
                } else {
                    showStatus("Витрина пуста")
                }
            } catch (e: Exception) {
                Log.e("RuTube/Feed", "Витрина не пришла", e)
                // The exception message is shown to the user as is, on the line below the prefix.
                showStatus("Не удалось загрузить:\n${e.message}")
            } finally {
                setBusy(false)
            }
        }
    }

    private fun renderChips() {
        chipsContainer.removeAllViews()
        for (i in tabs.indices) {
            val chip = TextView(context).apply {
                text = tabs[i].title
                textSize = 14f
                gravity = Gravity.CENTER
                setPadding(dpToPx(16), dpToPx(9), dpToPx(16), dpToPx(9))
                isFocusable = true
                // Each click handler captures its fixed index i, which stays valid because chips
                // are rebuilt whenever tabs is refilled.
                setOnClickListener { selectTab(i) }
            }
            chipsContainer.addView(
                chip,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { rightMargin = dpToPx(8) }
            )
        }
    }

    fun selectTab(index: Int) {
        // Out-of-range indices, including the initial minus one, are ignored and leave the current
        // tab untouched.
        if (index !in tabs.indices) return
        selectedTab = index

        // Выбранный чип тёмный.
        for (i in 0 until chipsContainer.childCount) {
            val chip = chipsContainer.getChildAt(i) as TextView
            val active = i == selectedTab
            chip.background = GradientDrawable().apply {
                cornerRadius = dpToPx(6).toFloat()
                setColor(resources.getColor(if (active) R.color.ink else R.color.surface))
            }
            chip.setTypeface(null, if (active) Typeface.BOLD else Typeface.NORMAL)
            chip.setTextColor(
                resources.getColor(if (active) R.color.pill_fill_text else R.color.ink)
            )
        }

        // Makes every load started for the previous tab stale; they compare their captured value
        // against this field.
        generation++
        adapter.clearRows()
        pending.clear()
        // The queue keeps the tab's resource order and is consumed from the front by loadMore.
        pending.addAll(tabs[index].resources)

        statusText.visibility = View.GONE
        feedList.setSelection(initialIndex)
        Log.d("RuTube/Feed", "Вкладка «${tabs[index].title}»: блоков ${pending.size}")
        // If an older load is still running, this call is refused by the loading guard and the
        // older load's finally block restarts it.
        loadMore(generation, initialBatchSize)
    }

    fun openVideo(video: Video) {
        context.startActivity(PlayerActivity.createIntent(context, video.id, video.title))
    }

    private fun openChannel(channel: Channel) {
        val tvPath = channel.tvFeedPath
        // A TV channel opens its own feed path only when that path is non-empty; otherwise the
        // feed is opened by channel id.
        val intent = if (channel.isTv && !tvPath.isNullOrEmpty()) {
            FeedActivity.pathIntent(context, tvPath, channel.name)
        } else {
            FeedActivity.channelIntent(context, channel.id, channel.name)
        }
        context.startActivity(intent)
    }

    private fun showStatus(text: String) {
        statusText.text = text
        statusText.visibility = View.VISIBLE
    }

    private fun setBusy(busy: Boolean) {
        busyIndicator.visibility = if (busy) View.VISIBLE else View.GONE
        // Only the swipe spinner is stopped here; showing the busy indicator does not start it.
        if (!busy) refreshLayout.isRefreshing = false
    }

    private fun loadMore(generation: Int, batch: Int) {
        // Skips when a load is running, nothing is queued, or the caller's generation is already
        // stale.
        if (loading || pending.isEmpty() || generation != this.generation) return
        loading = true
        // The full-screen indicator shows only while the list is still empty; later scroll loads
        // keep the existing rows without it.
        setBusy(adapter.count == 0)
        scope.launch {
            try {
                // Берём блоки по одному, пока не наберём порцию.
                var taken = 0
                // The generation check repeats on every pass, so a tab switch stops the loop
                // between blocks.
                while (taken < batch && pending.isNotEmpty() && generation == this@VideoDetailFragment.generation) {
                    val resource = pending.removeFirst()
                    val json = try {
                        ApiService.fetchUrl(context, resource.path)
                    } catch (e: Exception) {
                        Log.w("RuTube/Feed", "Блок «${resource.name}» не загрузился: ${e.message}")
                        // The failed block was already removed from the queue, so it is skipped
                        // for good and does not count toward the batch.
                        continue
                    }
                    // Вкладку сменили, пока блок грузился.
                    if (generation != this@VideoDetailFragment.generation) return@launch
                    val results = json?.optJSONArray("results")
                    val section = resource.name

                    val videos = FeedParser.parseVideos(results)
                    if (videos.isNotEmpty()) {
                        adapter.addVideos(section, videos, resource.inlineWidget)
                        // A block with videos counts as one toward the batch; channel and card
                        // parsing is skipped for it.
                        taken++
                        continue
                    }

                    // Видео нет — пробуем каналы и промо-карточки.
                    val channels = FeedParser.parseChannels(results)
                    adapter.addChannels(section, channels)
                    // Заголовок у карточек — только когда каналов нет.
                    val cards = FeedParser.parseCards(results)
                    // Example: a block with two channels and one card adds the channels under its
                    // name and the card with an empty header.
                    adapter.addPromos(if (channels.isEmpty()) section else "", cards, resource.inlineWidget)
                    // Пустой блок в порцию не засчитываем.
                    if (channels.isEmpty() && cards.isEmpty()) continue
                    taken++
                }
                // The empty status appears only after the whole queue is used up with no rows
                // added, and only for the tab that is still selected.
                if (generation == this@VideoDetailFragment.generation &&
                    adapter.count == 0 && pending.isEmpty()
                ) {
                    showStatus("В этом разделе пока пусто")
                }
            } finally {
                loading = false
                setBusy(false)
                // A tab selected while this load ran was turned away above: its first batch starts now.
                if (generation != this@VideoDetailFragment.generation) loadMore(this@VideoDetailFragment.generation, initialBatchSize)
            }
        }
    }

    /**
     * dp → px по плотности экрана.
     */
    private fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()

    companion object {
        /** Позиция, на которую список прокручивается при смене вкладки. */
        private const val initialIndex = 0

        /** Сколько блоков грузить сразу после смены вкладки. */
        private const val initialBatchSize = 4
    }
}
