/*
 * Paints its content as a rounded rectangle filled with a center-cropped bitmap, or with a flat
 * placeholder color while no bitmap is set. The bitmap reaches the canvas through a BitmapShader
 * on bitmapPaint. updateShader rebuilds that shader's matrix whenever the size or the bitmap
 * changes. rect holds the current bounds and is shared by drawing and scaling. onDraw does not
 * call the superclass, so only this rounded fill appears.
 */
package ru.ralbenix.rutube.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.ralbenix.rutube.R;

public final class RoundedImageView extends ImageView {
    public float cornerRadius;
    public final Paint placeholderPaint;
    public final Paint bitmapPaint;
    public Bitmap image;
    public final RectF rect;
    public final Matrix matrix;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, which smooths the curved corners.
        this.bitmapPaint = new Paint(1);
        Paint paint = new Paint(1);
        int placeholderColor = context.getResources().getColor(R.color.thumb_placeholder);
        paint.setColor(placeholderColor);
        this.placeholderPaint = paint;
        this.rect = new RectF();
        this.matrix = new Matrix();
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
        // Index 0 is the first attribute of the RoundedImageView styleable; when the attribute is
        // absent the radius is 0, giving square corners.
        float radius = attributes.getDimension(0, 0.0F);
        this.setCornerRadius(radius);
        // The TypedArray must not be read after recycle, so the radius is copied out first.
        attributes.recycle();
    }

    public final float getCornerRadius() {
        return this.cornerRadius;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // Nothing is drawn until onSizeChanged has given rect a nonzero area.
        if (!this.rect.isEmpty()) {
            float roundCorners = this.cornerRadius;
            // The paint is chosen by whether image is set; bitmapPaint only carries the bitmap
            // once updateShader has run with a nonempty rect.
            canvas.drawRoundRect(this.rect, roundCorners, roundCorners, this.image == null ? this.placeholderPaint : this.bitmapPaint);
        }

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // rect spans the full view from the origin, and both the rounded shape and the crop scale
        // are computed from it.
        this.rect.set(0.0F, 0.0F, w, h);
        // The crop scale depends on the view size, so the shader is rebuilt after every resize.
        this.updateShader();
    }

    public final void setCornerRadius(float value) {
        this.cornerRadius = value;
        this.invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // image is stored before updateShader because that method reads it; a null bitmap clears
        // the shader.
        this.image = bitmap;
        this.updateShader();
        this.invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // A null drawable clears the image and the shader, so onDraw falls back to the
        // placeholder; a non-null drawable goes to the superclass and leaves image unchanged.
        if (drawable == null) {
            this.image = null;
            this.bitmapPaint.setShader(null);
            this.invalidate();
        } else {
            super.setImageDrawable(drawable);
        }

    }

    // Scales the bitmap to cover the view (center-crop) and uses it as the paint's shader.
    public final void updateShader() {
        Bitmap bitmap = this.image;
        if (bitmap != null && !this.rect.isEmpty()) {
            // Takes the larger ratio so the bitmap covers both dimensions. Example: a 200x100 view
            // and a 400x400 bitmap give max(0.5, 0.25) = 0.5, so the bitmap is drawn at 200x200.
            float scale = Math.max(this.rect.width() / bitmap.getWidth(), this.rect.height() / bitmap.getHeight());
            this.matrix.setScale(scale, scale);
            // Continuing the example, the translation is ((200-200)/2, (100-200)/2) = (0, -50),
            // which centers the bitmap and crops 50 px from the top and 50 px from the bottom.
            this.matrix.postTranslate((this.rect.width() - bitmap.getWidth() * scale) / 2.0F, (this.rect.height() - bitmap.getHeight() * scale) / 2.0F);
            // CLAMP repeats edge pixels outside the bitmap, although cover scaling leaves no
            // uncovered area.
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(this.matrix);
            this.bitmapPaint.setShader(shader);
        } else {
            this.bitmapPaint.setShader(null);
        }

    }
}
