/*
 * Keeps a flat list of row items and renders each one as a list row, so that one scrolling list
 * can show mixed feed sections. Callers append whole sections: an optional header, then carousel,
 * grid or single rows, and each append ends by notifying the list. Rendering reuses the recycled
 * row view and its child tiles, rebinding text, images and click listeners each time so that no
 * stale data leaks between rows. Taps go to the nullable callback fields, and all pixel sizes and
 * the column count are fixed once, from the display metrics at construction.
 */
package app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.model.Card
import app.model.Channel
import app.model.PlaylistItem
import app.model.Video
import ru.ralbenix.rutube.R

class FeedAdapter(context: Context) : BaseAdapter() {
    private val inflater = LayoutInflater.from(context)
    /**
     * Public and mutable, and read directly by getCount and getView; code that changes it without
     * the add or clear methods must call notifyDataSetChanged itself.
     */
    val rows = ArrayList<RowItem>()
    /**
     * Whole 420dp columns that fit the screen width, never less than 1. Example: 1080px at density
     * 2.625 gives 1080/1102 = 0, clamped to 1; 2560px at density 2 gives 2560/840 = 3. It is
     * computed once, so a later width change does not alter it.
     */
    private val columnCount = maxOf(1, context.resources.displayMetrics.widthPixels / (420 * context.resources.displayMetrics.density).toInt())
    /**
     * The base thumbnail request width for card rows, split evenly among the columns at bind time:
     * 480 with 2 columns requests 240.
     */
    @JvmField var thumbWidth = 480
    /**
     * Read only when a grid section is added, so changing it affects later sections but not rows
     * already in the list.
     */
    var useCards = true
    /**
     * Each dp size is converted to pixels once, using the density from construction, and passed to
     * ImageLoader as the requested image size.
     */
    private val tileThumbWidth = (230 * context.resources.displayMetrics.density).toInt()
    private val avatarSize = (36 * context.resources.displayMetrics.density).toInt()
    private val channelAvatarSize = (136 * context.resources.displayMetrics.density).toInt()
    private val promoIconSize = (34 * context.resources.displayMetrics.density).toInt()
    private val promoTileIconSize = (64 * context.resources.displayMetrics.density).toInt()
    private val rowThumbSize = (150 * context.resources.displayMetrics.density).toInt()

    /**
     * The tile listeners read these fields when a tap happens, not at bind time, so they may be
     * set after rows are shown; a null callback makes taps do nothing.
     */
    @JvmField var onVideoClick: ((Video) -> Unit)? = null
    @JvmField var onChannelClick: ((Channel) -> Unit)? = null
    @JvmField var onPromoClick: ((Card) -> Unit)? = null
    @JvmField var onPlaylistClick: ((PlaylistItem) -> Unit)? = null

    fun clearRows() { rows.clear(); notifyDataSetChanged() }

    /**
     * An empty list adds nothing, not even its header. With cards true, the first 12 videos become
     * one horizontal carousel row.
     */
    fun addVideos(title: String, videos: List<Video>, cards: Boolean) {
        if (videos.isEmpty()) return
        // The header's chevron is shown only for carousel sections.
        if (title.isNotEmpty()) rows.add(RowItem.HeaderRow(title, cards))
        if (cards) {
            rows.add(RowItem.CarouselRow(videos.take(12)))
        } else {
            // At most 12 videos, laid out as a grid of columnCount per row
            videos.take(12).chunked(columnCount).forEach { chunk ->
                rows.add(if (useCards) RowItem.CardRow(chunk) else RowItem.VideoRow(chunk))
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Unlike carousels, list mode adds every promo with no 12-item cap, one full-width row each.
     */
    fun addPromos(title: String, promos: List<Card>, cards: Boolean) {
        if (promos.isEmpty()) return
        if (title.isNotEmpty()) rows.add(RowItem.HeaderRow(title, cards))
        if (cards) {
            rows.add(RowItem.PromoCarouselRow(promos.take(12)))
        } else {
            promos.forEach { rows.add(RowItem.PromoRow(it)) }
        }
        notifyDataSetChanged()
    }

    /**
     * Channels always render as a carousel, so their header always shows the chevron.
     */
    fun addChannels(title: String, channels: List<Channel>) {
        if (channels.isEmpty()) return
        if (title.isNotEmpty()) rows.add(RowItem.HeaderRow(title, true))
        rows.add(RowItem.ChannelRow(channels.take(12)))
        notifyDataSetChanged()
    }

    // In single-column mode, returns the video shown in the grid row at the position
    @JvmName("getVideoAt")
    fun videoAt(position: Int): Video? {
        // With several columns a grid row holds several videos and the tiles handle their own
        // taps, so there is no single video for the position.
        if (columnCount > 1) return null
        val items = when (val row = rows.getOrNull(position)) {
            is RowItem.CardRow -> row.items
            is RowItem.VideoRow -> row.items
            else -> return null
        }
        // In single-column mode each chunk holds exactly one video.
        return items.firstOrNull()
    }

    override fun getCount(): Int = rows.size
    override fun getItem(position: Int): Any = rows[position]
    override fun getItemId(position: Int): Long = position.toLong()
    /**
     * Must equal the number of distinct values from getItemViewType, 0 to 8; a new row subclass
     * needs both updated.
     */
    override fun getViewTypeCount(): Int = 9
    /**
     * Only single-column grid rows take list-level clicks, which pairs with videoAt; other rows
     * and multi-column grids rely on their own child click listeners.
     */
    override fun isEnabled(position: Int): Boolean = columnCount == 1 && (rows[position] is RowItem.CardRow || rows[position] is RowItem.VideoRow)
    override fun areAllItemsEnabled(): Boolean = false
    /**
     * The list recycles a convertView only into a position of the same type, which the casts and
     * layout assumptions in getView rely on.
     */
    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is RowItem.HeaderRow -> 0
        is RowItem.CarouselRow -> 1
        is RowItem.CardRow -> 2
        is RowItem.ChannelRow -> 3
        is RowItem.PromoRow -> 4
        is RowItem.PlaylistRow -> 5
        is RowItem.TextRow -> 6
        is RowItem.VideoRow -> 7
        is RowItem.PromoCarouselRow -> 8
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = rows[position]
        return when (row) {
            is RowItem.HeaderRow -> (convertView ?: inflater.inflate(R.layout.row_header, parent, false)).also {
                it.findViewById<TextView>(R.id.header_title).text = row.title
                it.findViewById<View>(R.id.header_chevron).visibility = if (row.showChevron) View.VISIBLE else View.GONE
            }

            is RowItem.CarouselRow -> (convertView ?: inflater.inflate(R.layout.row_carousel, parent, false)).also { view ->
                val strip = view.findViewById<LinearLayout>(R.id.carousel_strip)
                // The strip only grows and never removes tiles. Tiles beyond the item count are
                // hidden with GONE: a view that held 12 tiles and is rebound to 5 videos hides 7.
                while (strip.childCount < row.items.size) {
                    strip.addView(inflater.inflate(R.layout.tile_video, strip, false))
                }
                for (index in 0 until strip.childCount) {
                    val tile = strip.getChildAt(index)
                    if (index >= row.items.size) {
                        tile.visibility = View.GONE
                        continue
                    }
                    val video = row.items[index]
                    tile.visibility = View.VISIBLE
                    // The listener is replaced on every bind so that a recycled tile never opens
                    // the video it showed before.
                    tile.setOnClickListener { onVideoClick?.invoke(video) }
                    tile.findViewById<TextView>(R.id.tile_title).text = video.title
                    tile.findViewById<TextView>(R.id.tile_author).text = video.authorName
                    tile.findViewById<TextView>(R.id.tile_duration).setOptionalText(video.durationLabel())
                    tile.findViewById<TextView>(R.id.tile_age).setOptionalText(video.ageLabel())
                    ImageLoader.display(tile.findViewById<ImageView>(R.id.tile_thumb), video.previewUrl, tileThumbWidth)
                }
                // Resets the recycled root's scroll so a reused carousel does not keep the
                // previous row's offset.
                view.scrollTo(0, 0)
            }

            is RowItem.VideoRow -> (convertView as? LinearLayout ?: LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
            }).also { rowView ->
                while (rowView.childCount < columnCount) {
                    val child = inflater.inflate(R.layout.row_video, rowView, false)
                    rowView.addView(child, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }
                for (index in 0 until rowView.childCount) {
                    val item = rowView.getChildAt(index)
                    val video = row.items.getOrNull(index)
                    // The last chunk can be short: 5 videos in 3 columns give chunks of 3 and 2.
                    // The empty slot is set INVISIBLE rather than GONE so that the other tiles
                    // keep a one-third width.
                    if (video == null) {
                        item.visibility = View.INVISIBLE
                        continue
                    }
                    item.visibility = View.VISIBLE
                    item.setOnClickListener { onVideoClick?.invoke(video) }
                    item.findViewById<TextView>(R.id.row_title).text = video.title
                    item.findViewById<TextView>(R.id.row_author).text = video.authorName
                    item.findViewById<TextView>(R.id.row_views).text = video.viewsLabel()
                    item.findViewById<TextView>(R.id.row_duration).setOptionalText(video.durationLabel())
                    item.findViewById<TextView>(R.id.row_age).setOptionalText(video.ageLabel())
                    ImageLoader.display(item.findViewById<ImageView>(R.id.row_thumb), video.previewUrl, rowThumbSize)
                }
            }

            is RowItem.CardRow -> (convertView as? LinearLayout ?: LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
            }).also { rowView ->
                while (rowView.childCount < columnCount) {
                    val child = inflater.inflate(R.layout.row_card, rowView, false)
                    rowView.addView(child, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }
                for (index in 0 until rowView.childCount) {
                    val item = rowView.getChildAt(index)
                    val video = row.items.getOrNull(index)
                    if (video == null) {
                        item.visibility = View.INVISIBLE
                        continue
                    }
                    item.visibility = View.VISIBLE
                    item.setOnClickListener { onVideoClick?.invoke(video) }
                    item.findViewById<TextView>(R.id.card_title).text = video.title
                    item.findViewById<TextView>(R.id.card_author).text = video.authorName
                    item.findViewById<TextView>(R.id.card_views).text = video.viewsLabel()
                    item.findViewById<TextView>(R.id.card_duration).setOptionalText(video.durationLabel())
                    item.findViewById<TextView>(R.id.card_age).setOptionalText(video.ageLabel())
                    // The thumbnail request shrinks as the columns multiply, since each card is
                    // narrower.
                    ImageLoader.display(item.findViewById<ImageView>(R.id.card_thumb), video.previewUrl, thumbWidth / maxOf(1, columnCount))
                    ImageLoader.display(item.findViewById<ImageView>(R.id.card_avatar), video.authorAvatarUrl, avatarSize)
                }
            }

            is RowItem.ChannelRow -> (convertView ?: inflater.inflate(R.layout.row_carousel, parent, false)).also { view ->
                val strip = view.findViewById<LinearLayout>(R.id.carousel_strip)
                while (strip.childCount < row.items.size) {
                    strip.addView(inflater.inflate(R.layout.tile_channel, strip, false))
                }
                for (index in 0 until strip.childCount) {
                    val tile = strip.getChildAt(index)
                    if (index >= row.items.size) {
                        tile.visibility = View.GONE
                        continue
                    }
                    val channel = row.items[index]
                    tile.visibility = View.VISIBLE
                    tile.setOnClickListener { onChannelClick?.invoke(channel) }
                    tile.findViewById<TextView>(R.id.tile_name).text = channel.name
                    // A zero or negative count leaves the label blank rather than hiding it.
                    tile.findViewById<TextView>(R.id.tile_count).text = if (channel.videoCount > 0) "${channel.videoCount} видео" else ""
                    ImageLoader.display(tile.findViewById<ImageView>(R.id.tile_poster), channel.posterUrl, channelAvatarSize)
                }
                view.scrollTo(0, 0)
            }

            is RowItem.PromoCarouselRow -> (convertView ?: inflater.inflate(R.layout.row_carousel, parent, false)).also { view ->
                val strip = view.findViewById<LinearLayout>(R.id.carousel_strip)
                while (strip.childCount < row.items.size) {
                    strip.addView(inflater.inflate(R.layout.tile_promo, strip, false))
                }
                for (index in 0 until strip.childCount) {
                    val tile = strip.getChildAt(index)
                    if (index >= row.items.size) {
                        tile.visibility = View.GONE
                        continue
                    }
                    val card = row.items[index]
                    tile.visibility = View.VISIBLE
                    tile.setOnClickListener { onPromoClick?.invoke(card) }
                    tile.findViewById<TextView>(R.id.promo_tile_title).text = card.title
                    ImageLoader.display(tile.findViewById<ImageView>(R.id.promo_tile_icon), card.pictureUrl, promoTileIconSize)
                }
                view.scrollTo(0, 0)
            }

            is RowItem.PromoRow -> (convertView ?: inflater.inflate(R.layout.row_promo, parent, false)).also {
                // The whole row is the click target, and it is rebound on reuse along with the
                // title and icon.
                it.setOnClickListener { onPromoClick?.invoke(row.item) }
                it.findViewById<TextView>(R.id.promo_title).text = row.item.title
                ImageLoader.display(it.findViewById<ImageView>(R.id.promo_icon), row.item.pictureUrl, promoIconSize)
            }

            is RowItem.TextRow -> (convertView ?: inflater.inflate(R.layout.row_text, parent, false)).also {
                (it as TextView).text = row.text
            }

            is RowItem.PlaylistRow -> (convertView ?: inflater.inflate(R.layout.row_playlist, parent, false)).also {
                val item = row.item
                it.setOnClickListener { onPlaylistClick?.invoke(item) }
                it.findViewById<TextView>(R.id.playlist_title).text = item.title
                // An empty author name falls back to the fixed label.
                it.findViewById<TextView>(R.id.playlist_subtitle).text = item.authorName.ifEmpty { "Плейлист" }
                val count = item.videoCount
                // A non-positive count shows an empty label.
                it.findViewById<TextView>(R.id.playlist_count).text = if (count > 0) count.toString() else ""
                ImageLoader.display(it.findViewById<ImageView>(R.id.playlist_thumb), item.thumbnailUrl, rowThumbSize)
            }
        }
    }

    /**
     * Empty labels are removed from the layout. Visibility is set in both branches because a
     * recycled view may have hidden this label for an earlier item.
     */
    private fun TextView.setOptionalText(value: String) {
        text = value
        visibility = if (value.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Each subclass maps to one view type and one layout. No add method here creates PlaylistRow
     * or TextRow; they enter the list only by appending to rows directly.
     */
    sealed class RowItem {
        class HeaderRow(val title: String, val showChevron: Boolean) : RowItem()
        class VideoRow(val items: List<Video>) : RowItem()
        class CardRow(val items: List<Video>) : RowItem()
        class CarouselRow(val items: List<Video>) : RowItem()
        class ChannelRow(val items: List<Channel>) : RowItem()
        class PromoRow(@JvmField val item: Card) : RowItem()
        class PromoCarouselRow(val items: List<Card>) : RowItem()
        class PlaylistRow(val item: PlaylistItem) : RowItem()
        class TextRow(val text: String) : RowItem()
    }
}
