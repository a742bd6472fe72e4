/*
 * Draws one of twenty-four line icons, chosen by an integer type, on a square 24-unit grid scaled
 * to the padded content box. The type comes from the first styleable attribute at inflation or
 * from setType, and the colour from setTint; both setters invalidate so onDraw repaints. onDraw
 * resets and reuses one Path and one RectF on every frame. Most cases only add segments that a
 * single stroke at the end draws, while some also draw circles directly, and types 1, 7, 8 and 13
 * draw everything themselves and return early.
 */
package ru.ralbenix.rutube.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ru.ralbenix.rutube.R;

public final class IconView extends View {
    /**
     * Colour for both paints; only the constructor and setTint copy it into them, so assigning the
     * field directly changes nothing on screen.
     */
    public int tint;
    /**
     * Selects the branch in onDraw; values outside 0 to 23 leave the path empty. Assigning the
     * field directly does not trigger a redraw.
     */
    public int type;
    public final Paint strokePaint;
    /**
     * Keeps the default fill style; only types 1 and 13 paint solid areas with it.
     */
    public final Paint fillPaint;
    /**
     * Reused across draws and reset at the start of onDraw, and once more mid-way in type 1.
     */
    public final Path iconPath;
    /**
     * Scratch rectangle for rounded rects and arc ovals; each case overwrites it before use.
     */
    public final RectF bounds;

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Flag 1 is anti-aliasing; round caps and joins turn corners and very short segments, such
        // as the dot in type 21, into rounded marks.
        Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        this.strokePaint = paint;
        this.fillPaint = new Paint(1);
        this.iconPath = new Path();
        this.bounds = new RectF();
        this.tint = context.getResources().getColor(R.color.ink);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, R.styleable.IconView);
        // Reads styleable index 0 with default 0, so an unset attribute shows type 0; the array is
        // recycled right after.
        setType(obtainStyledAttributes.getInt(0, 0));
        obtainStyledAttributes.recycle();
        this.strokePaint.setColor(this.tint);
        this.fillPaint.setColor(this.tint);
    }

    public final int getTint() {
        return this.tint;
    }

    public final int getType() {
        return this.type;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Content size excludes padding and may go negative if padding exceeds the view.
        float width = ((float) ((getWidth() - getPaddingLeft()) - getPaddingRight()));
        float height = ((float) ((getHeight() - getPaddingTop()) - getPaddingBottom()));
        // For a 60x48 view without padding, size is 48, left 6, top 0, unit 2, and the stroke is
        // 3.6 px.
        float size = Math.min(width, height);
        if (size <= 0.0f) {
            return;
        }
        // Icons are laid out on a 24x24 grid centred in the content area.
        float left = ((width - size) / 2.0f) + ((float) getPaddingLeft());
        float top = ((height - size) / 2.0f) + ((float) getPaddingTop());
        float unit = size / 24.0f;
        this.strokePaint.setStrokeWidth(1.8f * unit);
        this.iconPath.reset();
        // Every coordinate below is a grid position mapped as value × unit plus left or top.
        switch (this.type) {
            // A peak from (3,11) through (12,3.5) to (21,11), then a separate open-topped box; the
            // second moveTo keeps the two shapes unjoined.
            case 0:
                this.iconPath.moveTo((3.0f * unit) + left, (11.0f * unit) + top);
                this.iconPath.lineTo((12.0f * unit) + left, (3.5f * unit) + top);
                this.iconPath.lineTo((21.0f * unit) + left, (11.0f * unit) + top);
                this.iconPath.moveTo((5.5f * unit) + left, (11.0f * unit) + top);
                this.iconPath.lineTo((5.5f * unit) + left, (20.0f * unit) + top);
                this.iconPath.lineTo((18.5f * unit) + left, (20.0f * unit) + top);
                this.iconPath.lineTo((18.5f * unit) + left, (11.0f * unit) + top);
                break;
            // Strokes the rounded outline, resets the path, then fills a closed triangle. The
            // early return skips the final stroke, which would otherwise outline the triangle as
            // well.
            case 1:
                this.bounds.set((6.0f * unit) + left, (3.0f * unit) + top, (18.0f * unit) + left, (21.0f * unit) + top);
                this.iconPath.addRoundRect(this.bounds, unit * 3.0f, unit * 3.0f, Path.Direction.CW);
                canvas.drawPath(this.iconPath, this.strokePaint);
                this.iconPath.reset();
                this.iconPath.moveTo((10.5f * unit) + left, (8.5f * unit) + top);
                this.iconPath.lineTo((15.5f * unit) + left, (12.0f * unit) + top);
                this.iconPath.lineTo((unit * 10.5f) + left, (unit * 15.5f) + top);
                this.iconPath.close();
                canvas.drawPath(this.iconPath, this.fillPaint);
                return;
            // Two horizontal strokes, the upper one shorter, above a rounded rectangle, all
            // stroked together.
            case 2:
                this.iconPath.moveTo((7.0f * unit) + left, (4.0f * unit) + top);
                this.iconPath.lineTo((17.0f * unit) + left, (4.0f * unit) + top);
                this.iconPath.moveTo((5.0f * unit) + left, (8.0f * unit) + top);
                this.iconPath.lineTo((19.0f * unit) + left, (8.0f * unit) + top);
                this.bounds.set((4.0f * unit) + left, (11.0f * unit) + top, (20.0f * unit) + left, (20.0f * unit) + top);
                this.iconPath.addRoundRect(this.bounds, unit * 2.0f, unit * 2.0f, Path.Direction.CW);
                break;
            // The circle is drawn directly. The 180° arc starting at angle 180 traces only the
            // upper half of an oval spanning y 13 to 27, from (5,20) up to y 13 and back down to
            // (19,20), so it stays within the grid. Its start equals the moveTo point, so arcTo
            // adds no joining line.
            case 3:
                canvas.drawCircle((12.0f * unit) + left, (8.5f * unit) + top, unit * 3.6f, this.strokePaint);
                this.iconPath.moveTo((5.0f * unit) + left, (20.0f * unit) + top);
                this.bounds.set((5.0f * unit) + left, (13.0f * unit) + top, (19.0f * unit) + left, (27.0f * unit) + top);
                this.iconPath.arcTo(this.bounds, 180.0f, 180.0f);
                break;
            // The line ends at (6,11), where the arc starts, so the half-circle continues without
            // a jump to (18,11). The path then drops to (18,17) and runs a base line back to x 5,
            // one unit past the left side, and a separate short stroke follows at y 19.5.
            case 4:
                this.iconPath.moveTo((6.0f * unit) + left, (17.0f * unit) + top);
                this.iconPath.lineTo((6.0f * unit) + left, (11.0f * unit) + top);
                this.bounds.set((6.0f * unit) + left, (5.0f * unit) + top, (18.0f * unit) + left, (17.0f * unit) + top);
                this.iconPath.arcTo(this.bounds, 180.0f, 180.0f);
                this.iconPath.lineTo((18.0f * unit) + left, (17.0f * unit) + top);
                this.iconPath.lineTo((5.0f * unit) + left, (17.0f * unit) + top);
                this.iconPath.moveTo((10.5f * unit) + left, (19.5f * unit) + top);
                this.iconPath.lineTo((unit * 13.5f) + left, (19.5f * unit) + top);
                break;
            // The path holds only the diagonal from (15,15) to (20,20), which starts just outside
            // the radius-6 circle drawn directly here.
            case 5:
                float lensOffset = 10.5f * unit;
                canvas.drawCircle(left + lensOffset, lensOffset + top, 6.0f * unit, this.strokePaint);
                this.iconPath.moveTo((15.0f * unit) + left, (15.0f * unit) + top);
                float handleEnd = 20.0f * unit;
                this.iconPath.lineTo(left + handleEnd, top + handleEnd);
                break;
            // An open two-stroke chevron pointing right, without the closing edge that type 16
            // has.
            case 6:
                this.iconPath.moveTo((9.5f * unit) + left, (5.0f * unit) + top);
                this.iconPath.lineTo((15.5f * unit) + left, (12.0f * unit) + top);
                this.iconPath.lineTo((9.5f * unit) + left, (19.0f * unit) + top);
                break;
            // Types 7 and 8 share one outline, a closed bar beside a closed rounded shape; type 8
            // mirrors it vertically.
            case 7:
            case 8:
                if (this.type == 8) {
                    // The save lets the later restore undo the flip; without it the mirror would
                    // stay on the canvas for anything drawn after this view.
                    canvas.save();
                    float pivot = 12.0f * unit;
                    // Scaling y by -1 about the pixel centre maps grid y to 24 − y, so the bar top
                    // at 10.5 lands at 13.5.
                    canvas.scale(1.0f, -1.0f, pivot + left, pivot + top);
                }
                this.iconPath.moveTo((3.0f * unit) + left, (10.5f * unit) + top);
                this.iconPath.lineTo((7.0f * unit) + left, (10.5f * unit) + top);
                this.iconPath.lineTo((7.0f * unit) + left, (20.5f * unit) + top);
                this.iconPath.lineTo((3.0f * unit) + left, (20.5f * unit) + top);
                this.iconPath.close();
                this.iconPath.moveTo((8.5f * unit) + left, (20.5f * unit) + top);
                this.iconPath.lineTo((8.5f * unit) + left, (11.0f * unit) + top);
                this.iconPath.lineTo((12.0f * unit) + left, (3.5f * unit) + top);
                this.iconPath.quadTo((14.0f * unit) + left, (3.0f * unit) + top, (13.5f * unit) + left, (6.0f * unit) + top);
                this.iconPath.lineTo((13.0f * unit) + left, (9.5f * unit) + top);
                this.iconPath.lineTo((19.0f * unit) + left, (9.5f * unit) + top);
                this.iconPath.quadTo((21.0f * unit) + left, (10.0f * unit) + top, (20.5f * unit) + left, (12.0f * unit) + top);
                this.iconPath.lineTo((18.5f * unit) + left, (19.0f * unit) + top);
                this.iconPath.quadTo((18.0f * unit) + left, (20.5f * unit) + top, (16.0f * unit) + left, (20.5f * unit) + top);
                this.iconPath.close();
                // Stroked here, while any flip is still active, instead of at the shared final
                // draw. Both branches then return, so the path is never stroked twice.
                canvas.drawPath(this.iconPath, this.strokePaint);
                if (this.type == 8) {
                    canvas.restore();
                    return;
                }
                return;
            // A radius-8.5 circle drawn directly, plus two joined strokes from (12,7) to the
            // centre and on to (15.5,14).
            case 9:
                float clockOffset = 12.0f * unit;
                float clockX = left + clockOffset;
                float clockY = clockOffset + top;
                canvas.drawCircle(clockX, clockY, 8.5f * unit, this.strokePaint);
                this.iconPath.moveTo(clockX, (7.0f * unit) + top);
                this.iconPath.lineTo(clockX, clockY);
                this.iconPath.lineTo((15.5f * unit) + left, (14.0f * unit) + top);
                break;
            // An open-topped box with a gap between x 7 and 17, and a vertical stroke from y 15 up
            // to 3.5 topped by an arrowhead.
            case 10:
                this.iconPath.moveTo((7.0f * unit) + left, (10.0f * unit) + top);
                this.iconPath.lineTo((4.5f * unit) + left, (10.0f * unit) + top);
                this.iconPath.lineTo((4.5f * unit) + left, (20.5f * unit) + top);
                this.iconPath.lineTo((19.5f * unit) + left, (20.5f * unit) + top);
                this.iconPath.lineTo((19.5f * unit) + left, (10.0f * unit) + top);
                this.iconPath.lineTo((17.0f * unit) + left, (10.0f * unit) + top);
                this.iconPath.moveTo((12.0f * unit) + left, (15.0f * unit) + top);
                this.iconPath.lineTo((12.0f * unit) + left, (3.5f * unit) + top);
                this.iconPath.moveTo((8.0f * unit) + left, (7.5f * unit) + top);
                this.iconPath.lineTo((12.0f * unit) + left, (3.5f * unit) + top);
                this.iconPath.lineTo((16.0f * unit) + left, (7.5f * unit) + top);
                break;
            // A horizontal stroke whose left end at x 4.5 is also the tip of a two-stroke
            // arrowhead.
            case 11:
                this.iconPath.moveTo((4.5f * unit) + left, (12.0f * unit) + top);
                this.iconPath.lineTo((19.5f * unit) + left, (12.0f * unit) + top);
                this.iconPath.moveTo((10.5f * unit) + left, (6.0f * unit) + top);
                this.iconPath.lineTo((4.5f * unit) + left, (12.0f * unit) + top);
                this.iconPath.lineTo((10.5f * unit) + left, (18.0f * unit) + top);
                break;
            // A rounded rectangle with an open tail dropping from its bottom edge to (7,21),
            // stroked together.
            case 12:
                this.bounds.set((3.0f * unit) + left, (4.0f * unit) + top, (21.0f * unit) + left, (17.0f * unit) + top);
                this.iconPath.addRoundRect(this.bounds, unit * 3.0f, unit * 3.0f, Path.Direction.CW);
                this.iconPath.moveTo((8.0f * unit) + left, (17.0f * unit) + top);
                this.iconPath.lineTo((7.0f * unit) + left, (21.0f * unit) + top);
                this.iconPath.lineTo((12.5f * unit) + left, (17.0f * unit) + top);
                break;
            // The same outline as type 12 with a closed tail, filled as one solid shape. Three
            // lines are then drawn over it with a new paint built on each draw; -1 is opaque white
            // in ARGB. The third line ends at x 13, and the early return skips the stroke.
            case 13:
                this.bounds.set((3.0f * unit) + left, (4.0f * unit) + top, (21.0f * unit) + left, (17.0f * unit) + top);
                this.iconPath.addRoundRect(this.bounds, unit * 1.5f, unit * 1.5f, Path.Direction.CW);
                this.iconPath.moveTo((8.0f * unit) + left, (17.0f * unit) + top);
                this.iconPath.lineTo((8.0f * unit) + left, (21.0f * unit) + top);
                this.iconPath.lineTo((13.0f * unit) + left, (17.0f * unit) + top);
                this.iconPath.close();
                canvas.drawPath(this.iconPath, this.fillPaint);
                Paint linePaint = new Paint(1);
                linePaint.setColor(-1);
                linePaint.setStrokeWidth(1.6f * unit);
                linePaint.setStrokeCap(Paint.Cap.ROUND);
                float firstLineY = (8.0f * unit) + top;
                canvas.drawLine((6.5f * unit) + left, firstLineY, left + (17.5f * unit), firstLineY, linePaint);
                float secondLineY = (11.0f * unit) + top;
                canvas.drawLine((6.5f * unit) + left, secondLineY, left + (17.5f * unit), secondLineY, linePaint);
                float thirdLineY = (14.0f * unit) + top;
                canvas.drawLine((6.5f * unit) + left, thirdLineY, (13.0f * unit) + left, thirdLineY, linePaint);
                return;
            // A rounded rectangle and a closed quadrilateral touching its right edge, stroked
            // together.
            case 14:
                this.bounds.set((3.0f * unit) + left, (7.0f * unit) + top, (16.0f * unit) + left, (17.0f * unit) + top);
                this.iconPath.addRoundRect(this.bounds, unit * 2.0f, unit * 2.0f, Path.Direction.CW);
                this.iconPath.moveTo((16.0f * unit) + left, (11.0f * unit) + top);
                this.iconPath.lineTo((21.0f * unit) + left, (unit * 8.0f) + top);
                this.iconPath.lineTo((21.0f * unit) + left, (unit * 16.0f) + top);
                this.iconPath.lineTo((16.0f * unit) + left, (unit * 13.0f) + top);
                this.iconPath.close();
                break;
            // A rectangle with two full-height dividers at x 7.5 and 16.5.
            case 15:
                this.bounds.set((3.0f * unit) + left, (6.0f * unit) + top, (21.0f * unit) + left, (18.0f * unit) + top);
                this.iconPath.addRoundRect(this.bounds, unit * 1.5f, unit * 1.5f, Path.Direction.CW);
                this.iconPath.moveTo((7.5f * unit) + left, (6.0f * unit) + top);
                this.iconPath.lineTo((7.5f * unit) + left, (18.0f * unit) + top);
                this.iconPath.moveTo((16.5f * unit) + left, (6.0f * unit) + top);
                this.iconPath.lineTo((16.5f * unit) + left, (18.0f * unit) + top);
                break;
            // Closed into a triangle, but it falls through to the final draw, so it is outlined
            // rather than filled.
            case 16:
                this.iconPath.moveTo((7.0f * unit) + left, (5.0f * unit) + top);
                this.iconPath.lineTo((19.0f * unit) + left, (12.0f * unit) + top);
                this.iconPath.lineTo((7.0f * unit) + left, (19.0f * unit) + top);
                this.iconPath.close();
                break;
            // A shaft from y 4 to 15, a head meeting at (12,15.5) and a baseline at y 19.5.
            case 17:
                this.iconPath.moveTo((12.0f * unit) + left, (4.0f * unit) + top);
                this.iconPath.lineTo((12.0f * unit) + left, (15.0f * unit) + top);
                this.iconPath.moveTo((7.0f * unit) + left, (10.5f * unit) + top);
                this.iconPath.lineTo((12.0f * unit) + left, (15.5f * unit) + top);
                this.iconPath.lineTo((17.0f * unit) + left, (10.5f * unit) + top);
                this.iconPath.moveTo((5.0f * unit) + left, (19.5f * unit) + top);
                this.iconPath.lineTo((19.0f * unit) + left, (19.5f * unit) + top);
                break;
            // A rounded rectangle crossed at y 13 by a line that dips to y 15.5 between x 9.5 and
            // 14.5.
            case 18:
                this.bounds.set((3.5f * unit) + left, (5.0f * unit) + top, (20.5f * unit) + left, (19.0f * unit) + top);
                this.iconPath.addRoundRect(this.bounds, unit * 2.0f, unit * 2.0f, Path.Direction.CW);
                this.iconPath.moveTo((3.5f * unit) + left, (13.0f * unit) + top);
                this.iconPath.lineTo((8.0f * unit) + left, (13.0f * unit) + top);
                this.iconPath.lineTo((9.5f * unit) + left, (unit * 15.5f) + top);
                this.iconPath.lineTo((14.5f * unit) + left, (unit * 15.5f) + top);
                this.iconPath.lineTo((16.0f * unit) + left, (13.0f * unit) + top);
                this.iconPath.lineTo((20.5f * unit) + left, (13.0f * unit) + top);
                break;
            // Three horizontal strokes at y 7, 12 and 17; the last ends at x 14.
            case 19:
                this.iconPath.moveTo((4.0f * unit) + left, (7.0f * unit) + top);
                this.iconPath.lineTo((20.0f * unit) + left, (7.0f * unit) + top);
                this.iconPath.moveTo((4.0f * unit) + left, (12.0f * unit) + top);
                this.iconPath.lineTo((20.0f * unit) + left, (12.0f * unit) + top);
                this.iconPath.moveTo((4.0f * unit) + left, (17.0f * unit) + top);
                this.iconPath.lineTo((14.0f * unit) + left, (17.0f * unit) + top);
                break;
            // Two concentric circles of radius 6.5 and 2.5 are drawn directly, and the path gets
            // eight radial spokes.
            case 20:
                float gearOffset = 12.0f * unit;
                float gearX = left + gearOffset;
                float gearY = gearOffset + top;
                canvas.drawCircle(gearX, gearY, 6.5f * unit, this.strokePaint);
                canvas.drawCircle(gearX, gearY, 2.5f * unit, this.strokePaint);
                for (int i = 0; i < 8; i++) {
                    double index = (double) i;
                    Double.isNaN(index);
                    // Steps of π/4 place spokes every 45°. For i = 2, cos is 0 and sin is 1,
                    // giving a spoke from (12,18.5) to (12,21), from the outer circle out to
                    // radius 9.
                    double angle = (index * 3.141592653589793d) / 4.0d;
                    float cos = (float) Math.cos(angle);
                    float sin = (float) Math.sin(angle);
                    this.iconPath.moveTo((((6.5f * cos) + 12.0f) * unit) + left, (((sin * 6.5f) + 12.0f) * unit) + top);
                    this.iconPath.lineTo((((cos * 9.0f) + 12.0f) * unit) + left, (((sin * 9.0f) + 12.0f) * unit) + top);
                }
                break;
            // A radius-8.5 circle drawn directly, with a long vertical stroke from y 11 to 17.
            case 21:
                float infoOffset = 12.0f * unit;
                float infoX = left + infoOffset;
                float infoRadius = 8.5f * unit;
                canvas.drawCircle(infoX, infoOffset + top, infoRadius, this.strokePaint);
                this.iconPath.moveTo(infoX, (11.0f * unit) + top);
                this.iconPath.lineTo(infoX, (17.0f * unit) + top);
                this.iconPath.moveTo(infoX, (7.5f * unit) + top);
                // The end y reuses infoRadius, which puts it at grid y 8.5. The segment is one
                // unit long, and the round cap renders it as a dot.
                this.iconPath.lineTo(infoX, top + infoRadius);
                break;
            // Four L-shaped corner marks, one per quadrant, each built by mirroring the top-left
            // mark through computeOffsetX and computeOffsetY.
            case 22:
            case 23:
                boolean expand = this.type == 22;
                float corner = expand ? 4.0f : 9.5f;
                float edge = expand ? 10.0f : 4.0f;
                // For type 22, the top-left mark runs (10,4) → (4,4) → (4,10), and sign -1 maps x
                // to 24 − x to give (14,4) → (20,4) → (20,10). For type 23, the mark runs (4,9.5)
                // → (9.5,9.5) → (9.5,4), so the corners sit near the centre and the arms reach
                // toward the edges.
                for (int signX : new int[]{1, -1}) {
                    for (int signY : new int[]{1, -1}) {
                        this.iconPath.moveTo(computeOffsetX(left, signX, unit, edge), computeOffsetY(top, signY, unit, corner));
                        this.iconPath.lineTo(computeOffsetX(left, signX, unit, corner), computeOffsetY(top, signY, unit, corner));
                        this.iconPath.lineTo(computeOffsetX(left, signX, unit, corner), computeOffsetY(top, signY, unit, edge));
                    }
                }
                break;
            // The path was already reset, so unknown types stroke an empty path and show nothing.
            default:
                break;
        }
        // One stroke draws the path built by every case that breaks out of the switch.
        canvas.drawPath(this.iconPath, this.strokePaint);
    }

    /**
     * Recolours both paints and requests a redraw, so the change shows on the next frame.
     */
    public final void setTint(int tint) {
        this.tint = tint;
        this.strokePaint.setColor(tint);
        this.fillPaint.setColor(this.tint);
        invalidate();
    }

    /**
     * Requests a redraw; there is no range check, and values with no case draw nothing.
     */
    public final void setType(int type) {
        this.type = type;
        invalidate();
    }

    // Mirrors a grid coordinate around the grid centre (12) by the given sign.
    public static final float computeOffsetX(float origin, int sign, float unit, float coordinate) {
        // With origin 6, sign -1, unit 2 and coordinate 4, the mirrored grid value is (4 − 12) ×
        // -1 + 12 = 20, and the result is 20 × 2 + 6 = 46 px.
        float center = 12;
        return ((coordinate - center) * sign + center) * unit + origin;
    }

    /**
     * Uses the same formula as computeOffsetX, applied to the vertical origin; sign 1 leaves the
     * grid value unchanged.
     */
    public static final float computeOffsetY(float origin, int sign, float unit, float coordinate) {
        float center = 12;
        return ((coordinate - center) * sign + center) * unit + origin;
    }
}
