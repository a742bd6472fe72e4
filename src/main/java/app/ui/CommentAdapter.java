/*
 * Binds a list of comments to rows of a list view, inflating row_comment only when no recycled row
 * is offered. Each row shows the author with an optional day.month.year date, the text, a pinned
 * marker, a like count with its icon, and an avatar loaded through ImageLoader. The items list
 * starts empty and is filled from outside the adapter. Both getCount and getView read it directly,
 * so the list view sees any change to it on its next pass.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.model.Comment;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import ru.ralbenix.rutube.R;

public final class CommentAdapter extends BaseAdapter {
    /**
     * Avatar edge in pixels, computed as 34 dp times screen density. For example, it is 102 at
     * density 3.0 and 34 at density 1.0.
     */
    public final int avatarSize;
    public final LayoutInflater inflater;
    public final ArrayList<Comment> items;

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        Object obj = this.items.get(position);
        Intrinsics.checkNotNullExpressionValue(obj, "items[position]");
        return obj;
    }

    /**
     * Positions double as ids, so an id follows the slot, not the comment, when the list changes.
     */
    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // A recycled row keeps the previous comment's contents. For that reason, every field below
        // is set again on each call, including each visibility.
        View view = convertView != null ? convertView : this.inflater.inflate(R.layout.row_comment, parent, false);
        Object obj = this.items.get(position);
        Intrinsics.checkNotNullExpressionValue(obj, "items[position]");
        Comment comment = (Comment) obj;
        View findViewById = view.findViewById(R.id.comment_header);
        String date = null;
        String created = comment.createdTs;
        if (created != null) {
            // Only timestamps starting with a full yyyy-MM-dd date are shown
            String createdTs = created.length() >= 10 ? created : null;
            if (createdTs != null) {
                String substring = createdTs.substring(0, 10);
                Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String…ing(startIndex, endIndex)");
                // Splits only the first ten characters. If they do not give exactly three pieces
                // on '-', no date is shown.
                List parts = StringsKt.split(substring, new String[]{"-"}, false, 0);
                if (parts.size() != 3) {
                    parts = null;
                }
                if (parts != null) {
                    // Reorders the pieces from year-month-day to day.month.year, joined with dots.
                    date = ((String) parts.get(2)) + '.' + ((String) parts.get(1)) + '.' + ((String) parts.get(0));
                }
            }
        }
        ((TextView) findViewById).setText(date == null || date.length() == 0 ? comment.authorName : comment.authorName + " • " + date);
        View findViewById2 = view.findViewById(R.id.comment_text);
        ((TextView) findViewById2).setText(comment.text);
        View findViewById3 = view.findViewById(R.id.comment_pinned);
        ((TextView) findViewById3).setVisibility((!comment.isPinned) ? View.GONE : View.VISIBLE);
        View findViewById4 = view.findViewById(R.id.comment_likes);
        TextView textView = (TextView) findViewById4;
        int likes = comment.likesCount;
        // A zero or negative count gives empty text.
        textView.setText(likes > 0 ? String.valueOf(likes) : "");
        // The same visibility is applied to both the count and its icon below, so both hide
        // together when there are no likes.
        int visibility = comment.likesCount > 0 ? View.VISIBLE : View.GONE;
        textView.setVisibility(visibility);
        View findViewById5 = view.findViewById(R.id.comment_likes_icon);
        findViewById5.setVisibility(visibility);
        View findViewById6 = view.findViewById(R.id.comment_avatar);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "view.findViewById(R.id.comment_avatar)");
        // Passes the density-scaled size so the avatar is requested at the row's pixel size.
        ImageLoader.display((ImageView) findViewById6, comment.authorAvatarUrl, this.avatarSize);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return view;
    }

    public CommentAdapter(Context context) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList();
        this.avatarSize = (int) (34.0f * context.getResources().getDisplayMetrics().density);
    }
}
