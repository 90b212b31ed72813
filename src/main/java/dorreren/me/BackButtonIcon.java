/*
 * Drawable that strokes a back arrow as two line segments and, when the counter is positive, draws
 * a red filled circle with a white number at the arrow's upper end. Sizes scale with display
 * density, and setColor and setCounter call invalidateSelf to redraw.
 */
package dorreren.me;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class BackButtonIcon extends Drawable {
    private Paint paint, circlePaint;
    private float density, strokeWidth;
    private int value;
    private int offset;
    private static Logger log = Logger.getInstanse();

    public BackButtonIcon(DisplayMetrics displayMetrics) {
        value = 0;
        offset = 0;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        log.d("BackButtonIcon displayMetrics: %s", displayMetrics);
        paint.setColor(Color.parseColor("#ff495B63"));
        density = displayMetrics.density;
        strokeWidth = 3 * density;
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        // Below high density the whole arrow moves 10 dp to the left.
        if (displayMetrics.densityDpi < DisplayMetrics.DENSITY_HIGH) {
            offset = (int) (-10 * density);
        }
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        int h = canvas.getHeight();
        int w = canvas.getWidth();
        int off = (int) (21 * density);
        int off2 = (int) (10 * density);
        Path path = new Path();
        // Example: width 100 px, density 1, offset -10: off 21, x2 = 21 + 48 / 1.3 ≈ 57.9, x3 ≈
        // 47.9, so the line runs from (47.9, h/2 - 10) to the point (11, h/2) and on to (47.9, h/2
        // + 10).
        float x2 = off + ((float) (w - 2 * off + offset)) / 1.30f;
        float x3 = x2 + offset;
        float y3 = h / 2 - off2;
        path.moveTo(x3, y3);
        path.lineTo(off + offset, h / 2);
        path.lineTo(x2 + offset, h / 2 + off2);
        canvas.drawPath(path, paint);
        if (value > 0) {
            float radius = 8 * density;
            float x = x3 + 4 * density;
            float y = y3;
            int fs = (int) (11 * density);
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setColor(0xffe74c3c);
            canvas.drawCircle(x, y, (int) radius, circlePaint);
            circlePaint.setColor(0xffffffff);
            circlePaint.setTextAlign(Paint.Align.CENTER);
            circlePaint.setTextSize(fs);
            circlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            String val = Integer.toString(value);
            // Counts above 99 are shown as "99", and any two-digit label is drawn 1.2 dp smaller.
            if (value > 99) {
                val = "99";
            }
            if (value > 9) {
                fs -= 1.2 * density;
                circlePaint.setTextSize(fs);
            }
            // The baseline sits half the text's bounds height below the circle centre, which
            // roughly centres the text vertically.
            canvas.drawText(val, x + 0, y + getTextHeight(val, circlePaint) / 2, circlePaint);
        }
    }

    private float getTextHeight(String text, Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }

    /**
     * Alpha and color filter are ignored.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    public void setCounter(int counter) {

        value = counter;
        invalidateSelf();
    }
}
