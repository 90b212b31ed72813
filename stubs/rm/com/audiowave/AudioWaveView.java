// Stand-in for rm.com.audiowave.AudioWaveView (no registry serves it), written from the voice rows'
// calls: draws one bar per data byte (0..255 as unsigned) with the played part in the accent colour and
// the rest paler; when touchable, a touch moves the progress and reports it with byUser = true.
package rm.com.audiowave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class AudioWaveView extends View {

    private final Paint playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint restPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte[] data = new byte[0];
    private float progress;
    private boolean touchable;
    private Function2<Float, Boolean, Unit> onProgressChanged;

    public AudioWaveView(Context context) {
        this(context, null);
    }

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The colour comes only from the theme's colorAccent, or a fixed blue when that is not a
        // colour; the library's own XML attributes are not read from attrs here.
        TypedValue accent = new TypedValue();
        int color = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? accent.data : Color.rgb(0x21, 0x96, 0xF3);
        playedPaint.setColor(color);
        restPaint.setColor(color);
        restPaint.setAlpha(0x66);
    }

    public void setScaledData(byte[] data) {
        this.data = data;
        invalidate();
    }

    /** Percent played, 0..100. */
    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
        if (onProgressChanged != null) onProgressChanged.invoke(this.progress, false);
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public void setOnProgressChanged(Function2<Float, Boolean, Unit> onProgressChanged) {
        this.onProgressChanged = onProgressChanged;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = data.length;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (n == 0 || width <= 0 || height <= 0) return;
        float slot = width / n;
        float bar = Math.max(1, slot * 2 / 3);
        float middle = getPaddingTop() + height / 2;
        float playedTo = getPaddingLeft() + width * progress / 100;
        for (int i = 0; i < n; i++) {
            float left = getPaddingLeft() + i * slot;
            float half = Math.max(bar / 2, height * (data[i] & 0xFF) / 255f / 2);
            canvas.drawRect(left, middle - half, left + bar, middle + half,
                    left + bar / 2 < playedTo ? playedPaint : restPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable) return super.onTouchEvent(event);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                progress = Math.max(0, Math.min(100, (event.getX() - getPaddingLeft()) * 100 / width));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The new position is reported once, when the finger is lifted.
                progress = Math.max(0, Math.min(100, (event.getX() - getPaddingLeft()) * 100 / width));
                invalidate();
                if (onProgressChanged != null) onProgressChanged.invoke(progress, true);
                break;
        }
        return true;
    }
}
