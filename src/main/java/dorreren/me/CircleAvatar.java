/*
 * Drawable that fills a circle with one color and draws either uppercase text centered in it or,
 * when the text is null, a bitmap icon, plus an optional green status dot on the lower-right edge.
 * The text is measured whenever it is set, so draw can center it without measuring again. The two
 * icons are decoded on first use and cached in static fields shared by every instance. The setters
 * change the state and call invalidateSelf so the host view redraws.
 */
package dorreren.me;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class CircleAvatar extends Drawable {
    private Paint paintText;
    private Paint paint;
    private Paint paintOnline;
    private Rect textBounds;
    private String text;
    private int color;
    private boolean online;
    private boolean isDorreren;

    private float density;

    /**
     * Static caches filled by draw on first need; later avatars of the same kind reuse the decoded
     * bitmap.
     */
    private static Bitmap dorrerenIcon,groupIcon;

    /**
     * textSize is in dp and is multiplied by screen density, so 25 on a density-2 screen gives
     * 50px text.
     */
    public CircleAvatar(int color, String text, boolean online, int textSize) {
        paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintOnline = new Paint(Paint.ANTI_ALIAS_FLAG);
        textBounds = new Rect();
        density = Application.getContext().getResources().getDisplayMetrics().density;
        this.online = online;
        this.color = color;
        paintOnline.setStrokeWidth(1.5f * density);
        paintText.setColor(Color.WHITE);
        paintText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        paintText.setTextSize(textSize * density);
        paintText.setShadowLayer(4.0f, 3.0f, 3.0f, 0x20FFFFFF);

        if (text != null) {
            this.text = text.toUpperCase();
            // Bounds are relative to the baseline; draw uses their exact center to place the text
            // in the middle of the circle.
            paintText.getTextBounds(this.text, 0, this.text.length(), textBounds);
        }
        paint.setColor(color);
    }

    public CircleAvatar(int color, String text, boolean online) {
        this(color, text, online, 25);
    }

    public CircleAvatar(int color) {

        this(color, null, false);
        // Marks the dorreren-icon variant. Any other avatar with null text gets the group icon.
        isDorreren = true;
    }

    @Override
    public void draw(Canvas canvas) {
        // The radius comes from the height only, so the circle fits a square canvas. On 100x100 it
        // is r=50 at (50,50), and the 0.7 rad dot lands at about (88.2, 82.2), below and right of
        // center because canvas y grows downward.
        float r = canvas.getHeight() / 2f;
        float x = canvas.getWidth() / 2f;
        float y = canvas.getHeight() / 2f;
        double rad = 0.7;

        float onlineX = (float) (x + r * Math.cos(rad));
        float onlineY = (float) (y + r * Math.sin(rad));

        canvas.drawCircle(x, y, r, paint);

        if (text != null) {
            // Subtracting the bounds' center offsets the baseline so the text's box, not its
            // baseline, is centered on the circle.
            canvas.drawText(text, x - textBounds.exactCenterX(), y - textBounds.exactCenterY(), paintText);
        }
        else {
            Bitmap icon;

            if (isDorreren) {
                icon = dorrerenIcon;
                if (icon == null) {
                    icon = BitmapFactory.decodeResource(Application.getContext().getResources(),R.drawable.ic_dorreren_icon);
                    dorrerenIcon = icon;
                }
            }
            else {
                icon = groupIcon;
                if (icon == null) {
                    icon = BitmapFactory.decodeResource(Application.getContext().getResources(),R.drawable.ic_group_chat_2);
                    groupIcon = icon;
                }
            }

            // Centers the icon at its native pixel size; the integer division can shift it by up
            // to one pixel.
            canvas.drawBitmap(icon, (canvas.getWidth()-icon.getWidth())/2, (canvas.getHeight()-icon.getHeight())/2, null);
        }

        if (online) {
            // The dot is painted twice at 5dp radius: a green fill, then a white 1.5dp stroke that
            // outlines it against the avatar color.
            paintOnline.setColor(Color.parseColor("#8AC176"));
            paintOnline.setStyle(Paint.Style.FILL);
            canvas.drawCircle(onlineX, onlineY, density * 5, paintOnline);
            paintOnline.setColor(Color.WHITE);
            paintOnline.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(onlineX, onlineY, density * 5, paintOnline);
        }
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        invalidateSelf();
    }

    public void setOnline(boolean online) {
        this.online = online;
        invalidateSelf();
    }

    public void setText(String text) {
        if (text != null) {
            this.text = text.toUpperCase();
            // Bounds are measured again here because draw reads them instead of measuring each
            // frame.
            paintText.getTextBounds(this.text, 0, this.text.length(), textBounds);
        }
        else {
            // A null text makes draw show the icon; textBounds keeps its old value but is not read
            // while text is null.
            this.text = null;
        }

        invalidateSelf();
    }

    public int getColor() {
        return color;
    }

    public String getText() {
        return text;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

}
