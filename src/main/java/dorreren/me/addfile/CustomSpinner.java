/*
 * Spinner that can be inflated from XML; its onDetachedFromWindow override only calls the parent,
 * so it behaves like a plain AppCompatSpinner.
 */
package dorreren.me.addfile;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class CustomSpinner extends AppCompatSpinner {
    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
