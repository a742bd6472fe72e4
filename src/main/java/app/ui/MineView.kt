/*
 * Builds a vertical scrolling screen with a horizontal strip of watch-history tiles, a gap strip,
 * and a fixed menu whose rows forward clicks to DetailMenuClickListener. History is fetched in a
 * coroutine on the main dispatcher, with only the request itself moved to the IO dispatcher. The
 * `loading` and `historyLoaded` flags are shared by the constructor, the attach hook and the auth
 * listener, so a finished load is not repeated and a concurrent one is not started. The listener
 * is registered while the view is attached, and each auth change forces a fresh history load.
 */
package app.ui

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import app.auth.ApiService
import app.auth.AuthService
import app.model.Video
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import ru.ralbenix.rutube.R
import ru.ralbenix.rutube.ui.IconView
import kotlin.math.min

class MineView(context: Context) : ScrollView(context) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and Main lets the launched
     * block update views directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val contentLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, 0, 0, dpToPx(16))
    }
    private val historyRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(dpToPx(12), 0, dpToPx(12), 0)
    }
    private val historyScroll = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        addView(historyRow)
        visibility = GONE
    }
    private val emptyText = TextView(context).apply {
        textSize = 14f
        gravity = Gravity.CENTER
        setPadding(dpToPx(16), dpToPx(24), dpToPx(16), dpToPx(24))
        setTextColor(resources.getColor(R.color.muted_ink))
        visibility = GONE
    }
    private val progressBar = ProgressBar(context).apply {
        visibility = GONE
    }
    /**
     * Set for the whole run of loadHistory; `historyLoaded` becomes true only after a response was
     * parsed, even an empty one.
     */
    private var loading = false
    private var historyLoaded = false

    /**
     * If a load is already running, loadHistory returns at once, so this change starts no second
     * request.
     */
    private val authListener: () -> Unit = {
        historyLoaded = false
        loadHistory()
    }

    init {
        addView(contentLayout)
        setBackgroundColor(resources.getColor(R.color.page_background))

        contentLayout.addView(TextView(context).apply {
            text = "История просмотра"
            textSize = 22f
            setTypeface(null, Typeface.BOLD)
            setTextColor(resources.getColor(R.color.ink))
            setPadding(dpToPx(16), dpToPx(4), dpToPx(16), dpToPx(12))
        })

        contentLayout.addView(FrameLayout(context).apply {
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT; the three children overlap in one
            // FrameLayout, and loadHistory decides which of them are visible.
            addView(historyScroll, FrameLayout.LayoutParams(-1, dpToPx(208)))
            addView(emptyText, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
            addView(progressBar, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        })

        contentLayout.addView(View(context).apply {
            setBackgroundColor(resources.getColor(R.color.surface))
        }, LinearLayout.LayoutParams(-1, dpToPx(8)).apply { topMargin = dpToPx(12) })

        contentLayout.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(16), 0, dpToPx(16), 0)
            // Each Triple is icon type, title and key; a null key is passed through to the click
            // listener unchanged.
            val entries = listOf(
                Triple(16, "Мои видео", null), Triple(17, "Скачанные", "downloads"),
                Triple(18, "Смотреть позже", "later"), Triple(19, "Плейлисты", null),
                Triple(7, "Понравилось", "liked"), Triple(3, "Профиль и устройства", null),
                Triple(20, "Аккаунт", "account"), Triple(13, "Оформление", "appearance"),
                Triple(21, "О программе", "about")
            )
            entries.forEachIndexed { index, (icon, title, key) ->
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    isClickable = true
                    isFocusable = true
                    setBackgroundResource(R.drawable.focus_frame)
                    setPadding(0, dpToPx(14), 0, dpToPx(14))
                    setOnClickListener(DetailMenuClickListener(this@MineView, title, key))

                    addView(IconView(context, null).apply {
                        type = icon
                        setTint(resources.getColor(R.color.ink))
                    }, LinearLayout.LayoutParams(dpToPx(18), dpToPx(18)))

                    addView(TextView(context).apply {
                        text = title
                        textSize = 16f
                        setTextColor(resources.getColor(R.color.ink))
                    }, LinearLayout.LayoutParams(0, -2, 1f).apply {
                        leftMargin = dpToPx(16)
                        rightMargin = dpToPx(8)
                    })

                    addView(IconView(context, null).apply {
                        // Every row uses this same fixed icon type as its trailing marker.
                        type = 6
                        setTint(resources.getColor(R.color.muted_ink))
                    }, LinearLayout.LayoutParams(dpToPx(13), dpToPx(13)))
                })
                // Divider between rows, none after the last one
                if (index < entries.size - 1) {
                    addView(View(context).apply {
                        setBackgroundColor(resources.getColor(R.color.hairline))
                    }, LinearLayout.LayoutParams(-1, 1).apply { leftMargin = dpToPx(34) })
                }
            }
        })

        // The first load starts here; when the view is then attached, the `loading` guard keeps
        // that hook from issuing a second request.
        loadHistory()
    }

    private fun createHistoryTile(video: Video, position: Int): View {
        // attachToRoot is false, so the row supplies layout params but the caller adds the tile
        // itself.
        val card = LayoutInflater.from(context).inflate(R.layout.tile_history, historyRow, false)
        card.setOnClickListener(DetailPlayClickListener(this, video))
        card.findViewById<TextView>(R.id.history_title).text = video.title

        val leftText = card.findViewById<TextView>(R.id.history_left)
        // With duration 600 and position 150, remaining is 450 and integer division gives "7 min";
        // 45 seconds gives 0, so the "less than a minute" text shows. A zero duration or a
        // position at or past the end shows the author instead.
        val remaining = video.duration - position
        leftText.text = if (video.duration > 0 && remaining > 0) {
            val minutes = remaining / 60
            if (minutes < 1) "Осталось меньше минуты" else "Осталось $minutes мин"
        } else video.authorName

        val durationText = card.findViewById<TextView>(R.id.history_duration)
        durationText.text = video.durationLabel()
        durationText.visibility = if (video.durationLabel().isEmpty()) GONE else VISIBLE

        ImageLoader.display(card.findViewById<ImageView>(R.id.history_thumb), video.previewUrl, dpToPx(230))

        // Progress strip under the thumbnail, proportional to the watched part
        val watched = card.findViewById<View>(R.id.history_watched)
        // Position 150 of 600 gives 0.25; at density 2 that is 460 px × 0.25 = 115 px wide.
        // Positions past the end are clamped to the full width.
        val fraction = if (video.duration > 0 && position > 0) {
            min(1f, position.toFloat() / video.duration)
        } else 0f
        val params = watched.layoutParams as FrameLayout.LayoutParams
        params.width = (dpToPx(230) * fraction).toInt()
        watched.layoutParams = params
        return card
    }

    private fun loadHistory() {
        if (loading) return
        loading = true
        // Old tiles are dropped and both result views hidden before any branch runs, so a reload
        // never stacks onto the previous list.
        historyRow.removeAllViews()
        emptyText.visibility = GONE
        historyScroll.visibility = GONE
        // Without a token, no request is made and `historyLoaded` stays false, so the next attach
        // or auth change tries again.
        if (!AuthService.hasToken()) {
            emptyText.text = context.getString(R.string.need_sign_in)
            emptyText.visibility = VISIBLE
            loading = false
            return
        }
        progressBar.visibility = VISIBLE
        val ctx = context
        scope.launch {
            try {
                // Relative paths go to rutube.ru; every request carries the client marker
                var url = "/api/video/history/"
                if (!url.startsWith("http")) {
                    url = "https://rutube.ru" + url
                }
                if (!url.contains("client=")) {
                    url = url + (if (url.contains("?")) "&" else "?") + "client=android"
                }
                val json = withContext(Dispatchers.IO) {
                    ApiService.executeRequest(ctx, url)
                }
                // A null response or a missing "results" array gives zero iterations and falls
                // through to the empty message.
                val results: JSONArray? = json?.optJSONArray("results")
                var shown = 0
                for (i in 0 until (results?.length() ?: 0)) {
                    // Entries that are not objects or lack a "video" object are skipped and not
                    // counted.
                    val item = results?.optJSONObject(i) ?: continue
                    val videoJson = item.optJSONObject("video") ?: continue
                    val video = Video(videoJson)
                    // A position may arrive as a number or a string: 12.7 becomes 12, "95" becomes
                    // 95, and "abc", null or any other type becomes 0.
                    val position = if (!item.isNull("position")) {
                        when (val p = item.opt("position")) {
                            is Number -> p.toInt()
                            is String -> p.toIntOrNull() ?: 0
                            else -> 0
                        }
                    } else 0
                    historyRow.addView(createHistoryTile(video, position))
                    shown++
                }
                historyLoaded = true
                Log.d("RuTube/Mine", "История: роликов $shown")
                if (shown == 0) {
                    emptyText.text = "Тут пока пусто"
                    emptyText.visibility = VISIBLE
                } else historyScroll.visibility = VISIBLE
            } catch (e: Exception) {
                Log.w("RuTube/Mine", "История не пришла", e)
                emptyText.text = ctx.getString(R.string.loading_failed) + "\n" + e.message
                emptyText.visibility = VISIBLE
            } finally {
                loading = false
                progressBar.visibility = GONE
            }
        }
    }

    /**
     * Truncates toward zero: 13 dp at density 2.75 is 35.75, which becomes 35 px.
     */
    fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AuthService.addListener(authListener)
        // Reloads only if no response has been parsed since the last reset, as after a failure or
        // a missing token.
        if (!historyLoaded) loadHistory()
    }

    override fun onDetachedFromWindow() {
        // Unregistered before detaching, so auth changes stop triggering loads for a view that is
        // off screen.
        AuthService.removeListener(authListener)
        super.onDetachedFromWindow()
    }
}
