/*
 * Draws a right-pointing chevron as two round-capped strokes in the ink colour. Its thickness and
 * size follow the view's height, and the shape is rebuilt on every draw into one reused Path.
 */
package ru.ralbenix.rutube.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import ru.ralbenix.rutube.R;

public final class ChevronView extends View {
    public final Paint strokePaint;
    public final Path chevronPath;

    public ChevronView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG; round caps soften the two open ends of the stroke.
        Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(context.getResources().getColor(R.color.ink));
        this.strokePaint = paint;
        this.chevronPath = new Path();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float width = (float) getWidth();
        float height = (float) getHeight();
        // A zero-sized view, for example before layout, draws nothing rather than building a
        // degenerate path.
        if (width <= 0.0f || height <= 0.0f) {
            return;
        }
        this.strokePaint.setStrokeWidth(height / 9.0f);
        float strokeWidth = this.strokePaint.getStrokeWidth();
        float inset = height / 5.0f;
        // For a 100x45 view, the stroke is 5 and the inset 9, so startX is 41, the tip sits at
        // (59, 22.5) and the ends at y 5 and 40. The tip lies as far right of centre as the ends
        // lie left, and the full-stroke vertical inset keeps the round caps inside the view.
        float startX = (width / 2.0f) - inset;
        this.chevronPath.reset();
        this.chevronPath.moveTo(startX, strokeWidth);
        this.chevronPath.lineTo(startX + (height / 2.5f), height / 2.0f);
        this.chevronPath.lineTo(startX, height - strokeWidth);
        canvas.drawPath(this.chevronPath, this.strokePaint);
    }
}
