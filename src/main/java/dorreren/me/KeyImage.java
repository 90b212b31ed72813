/*
 * Draws a square 12-by-12 grid of colored cells from a packed byte array. setData unpacks four
 * 2-bit codes per byte into the colors table through getColorByCode, and onDraw paints that table
 * as filled squares sized from the canvas width. The static getCodeByColor and getColorName map
 * the same four colors back to codes and labels.
 */
package dorreren.me;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class KeyImage extends View {

    private static Logger log = Logger.getInstanse();

    private final int SIZE = 12;

    /**
     * Two bits per cell and four cells per byte, so 144 cells need 36 bytes.
     */
    private byte[] data = new byte[SIZE * SIZE/4];

    /**
     * Indexed [x][y]; cells that are never set stay 0, which paints as fully transparent.
     */
    private int[][] colors = new int[SIZE][SIZE];
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public KeyImage(Context context) {
        super(context);
    }

    public KeyImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public KeyImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, which keeps the view square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public static int getCodeByColor(int color) {
        switch (color) {
            case -11969693:
                return 1;
            case -864682:
                return 3;
            case -959226:
                return 2;
            case -1:
                return 0;
        }
        return 5;

    }
    public static String getColorName(int color) {
        switch (color) {
            case -11969693:
                return "GRAY";
            case -864682:
                return "YELLOW";
            case -959226:
                return "ORANGE";
            case -1:// white
                return "WHITE";
        }
        return "UNKNOWN";

    }



    private int getColorByCode(int code) {

        switch (code) {
            case 0:
                return -1;
            case 1:
                return -11969693;
            case 2:
                return -959226;
            case 3:
                return -864682;
        }

        return -65536;
    }
    public void  setData(byte[] data) {
        this.data = data;
        int x = 0;
        int y = 0;
        // Expects at most 36 bytes. Each byte fills four cells left to right, highest bits first;
        // for example, 0b11100100 gives codes 3, 2, 1, 0.
        for(int i = 0; i < data.length; i++) {
            int pix = data[i];
            colors[x++][y] = getColorByCode((pix >> 6)&0x3);
            colors[x++][y] = getColorByCode((pix >> 4)&0x3);
            colors[x++][y] = getColorByCode((pix >> 2)&0x3);
            colors[x++][y] = getColorByCode(pix & 0x3);
            // Because 12 is a multiple of 4, x lands exactly on 12 after every third byte, which
            // starts the next row.
            if(x == 12) {
                x = 0;
                y++;
            }

        }

    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = canvas.getWidth();
        int height  = canvas.getHeight();
        // The division is done on integers before the float conversion: a 100-pixel width gives
        // step 8, leaving 4 pixels unpainted at the right and bottom.
        float step = width/SIZE;
        paint.setStyle(Paint.Style.FILL);
        if (log != null) {
            log.d("width: %d height: %d", width, height);
        }
        for(int y = 0; y < SIZE; y++) {
            for(int x = 0; x < SIZE; x++) {
                paint.setColor(colors[x][y]);
                canvas.drawRect(step*x, step*y, step*x + step, step*y + step, paint);
            }
        }
    }
}
