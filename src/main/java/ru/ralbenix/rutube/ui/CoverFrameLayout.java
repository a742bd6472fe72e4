/*
 * Forces its own height to width × 176 / 360, capped at 280 dp, before children are measured.
 */
package ru.ralbenix.rutube.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public final class CoverFrameLayout extends FrameLayout {
    public final int maxHeight;

    public CoverFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.maxHeight = (int) (((float) 280) * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 1073741824 is MeasureSpec.EXACTLY. Integer division truncates: a width of 1080 gives
        // 528, which stays under the 840 px cap at density 3.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Math.min((View.MeasureSpec.getSize(widthMeasureSpec) * 176) / 360, this.maxHeight), 1073741824));
    }
}
