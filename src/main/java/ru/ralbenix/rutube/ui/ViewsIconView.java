/*
 * Draws an eye icon scaled to the view. Stroke width and pupil radius are proportional to the view
 * height. Both paints start in muted_ink, and setTint recolors them together. One Path object is
 * reused and reset on every draw, so no path is allocated while drawing.
 */
package ru.ralbenix.rutube.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import ru.ralbenix.rutube.R;

public final class ViewsIconView extends View {
    public int tint;
    public final Path path;
    public final Paint strokePaint;
    public final Paint fillPaint;

    public ViewsIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, which keeps the curves smooth at small sizes.
        Paint stroke = new Paint(1);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(context.getResources().getColor(R.color.muted_ink));
        this.strokePaint = stroke;

        Paint fill = new Paint(1);
        fill.setColor(context.getResources().getColor(R.color.muted_ink));
        this.fillPaint = fill;
        this.path = new Path();
        // tint starts at the paints' initial color, so getTint is accurate before setTint is ever
        // called.
        this.tint = context.getResources().getColor(R.color.muted_ink);
    }

    public final int getTint() {
        return this.tint;
    }

    // Draws an eye: a lens outline made of two quadratic curves and a filled pupil.
    @Override
    public void onDraw(final Canvas canvas) {
        float w = (float) this.getWidth();
        float h = (float) this.getHeight();
        // Skips drawing until layout gives the view a positive width and height.
        if (!(w <= 0.0F) && !(h <= 0.0F)) {
            // Example: at h = 16 the stroke is 2 px, and the pupil radius below is 16/5 = 3.2 px.
            this.strokePaint.setStrokeWidth(h / 8.0F);
            float cy = h / 2.0F;
            // Insets the lens ends and control points by the stroke width so the outline stays
            // inside the bounds.
            float padding = this.strokePaint.getStrokeWidth();
            this.path.reset();
            this.path.moveTo(padding, cy);
            float cx = w / 2.0F;
            // The upper curve runs from left to right through a control point near the top, and
            // the next curve returns through one near the bottom, closing the lens.
            this.path.quadTo(cx, padding, w - padding, cy);
            this.path.quadTo(cx, h - padding, padding, cy);
            canvas.drawPath(this.path, this.strokePaint);
            canvas.drawCircle(cx, cy, h / 5.0F, this.fillPaint);
        }
    }

    public final void setTint(int value) {
        this.tint = value;
        this.strokePaint.setColor(value);
        this.fillPaint.setColor(value);
        // Invalidates so the new color appears on the next draw.
        this.invalidate();
    }
}
