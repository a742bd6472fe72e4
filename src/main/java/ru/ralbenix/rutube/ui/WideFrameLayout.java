/*
 * Frame layout whose height always follows its measured width at 16:9, whatever height its parent
 * offers.
 */
package ru.ralbenix.rutube.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class WideFrameLayout extends FrameLayout {
    public WideFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Forces a 16:9 aspect ratio based on the measured width.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer division truncates: a width of 1080 gives 9720 / 16 = 607.
        int desiredHeight = width * 9 / 16;
        // The width spec is passed through unchanged, and EXACTLY fixes the layout's height at the
        // computed value.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
    }
}
