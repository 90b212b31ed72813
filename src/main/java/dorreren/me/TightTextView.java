package dorreren.me;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that shrinks its width to its longest laid-out line when wrapping would leave unused
 * space.
 */
public class TightTextView extends androidx.appcompat.widget.AppCompatTextView {

    public TightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int specMode = MeasureSpec.getMode(widthMeasureSpec);

        // Only optimize if the view is not an absolute length
        if (specMode != MeasureSpec.EXACTLY) {

            Layout layout = getLayout();

            if (layout != null) {

                // Get the width of the text in the longest line and add padding
                int maxLineWidth = (int)Math.ceil(getMaxLineWidth(layout)) +
                                getCompoundPaddingLeft() + getCompoundPaddingRight();

                // Check if the newly measured width is smaller than the existing
                // view width, and if so set the view width to the new width
                if (maxLineWidth < getMeasuredWidth()) {

                    // Generate a new width spec using the adjusted width
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                            maxLineWidth,
                            MeasureSpec.AT_MOST
                    );

                    // Re-measure the view using the new width spec
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                }

            }

        }
    }



    /**
     * Returns the widest line in pixels, or 0 when the layout has no lines.
     */
    private float getMaxLineWidth(Layout layout) {

        float maxLineWidth = 0;

        for (int i = 0, lineCount = layout.getLineCount(); i < lineCount; i++) {

            if (layout.getLineWidth(i) > maxLineWidth) {

                maxLineWidth = layout.getLineWidth(i);

            }

        }

        return maxLineWidth;
    }


}
