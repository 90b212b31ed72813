/*
 * Shows a zoomable image that can be dragged downward and dismissed, and switches an immersive
 * fullscreen mode on and off when the image is tapped. TouchHandler moves the image with the
 * finger. On release it either animates the image back to where the first touch found it or slides
 * it to the parent's bottom edge. A scale listener keeps isZoomed in step with the scale captured
 * when the image became ready. While zoomed, dragging is off, and zooming in snaps the image back.
 */
package dorreren.me;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class DebugActivity extends AppCompatActivity {

    /**
     * Drags its view vertically inside parentView. Every event returns false, so the image view
     * still gets the gesture for its own panning, zooming and click handling.
     */
    class TouchHandler implements View.OnTouchListener {

        private View view;
        private View parentView;

        public TouchHandler(View view, View parentView) {
            this.view = view;
            this.parentView = parentView;
        } boolean tracking = false; float dY, startY = 0; Float initialPos = null;

        @Override public boolean onTouch(View view, MotionEvent event) {
        // While zoomed, dragging would fight the image's own panning, so every event is passed on
        // untouched.
        if(isZoomed) return false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:  if(initialPos == null) initialPos = view.getY(); dY = view.getY() - event.getRawY(); break;
                case MotionEvent.ACTION_MOVE:
                    // Example: a view at y=100 touched at rawY=500 gives dY=-400. Moving the
                    // finger to 450 puts the view at 50, while 350 would give -50, which is
                    // rejected, so the view never goes above the parent's top.
                    float moveTo = event.getRawY() + dY ;
                    if(moveTo <0) {
                        return false;
                    } else {
                        view.setY(moveTo) ;
                    }
                    // release handling runs only on up or cancel
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The limit is a quarter of the parent height, using integer division. With a
                    // parent height of 800 the limit is 200, so a release 150 px below initialPos
                    // snaps back, while 250 px slides the view to the parent's bottom.
                    if( event.getRawY() + dY- initialPos < parentView.getHeight()/4) {
                        resetPos();
                    } else {
                        ObjectAnimator.ofFloat(view, "translationY", view.getY(), parentView.getBottom())
                                .setDuration(200)
                                .start();
                    }
                    break ;

                default:
                    return false ;
            }
            return false ;
        }

        /**
         * Does nothing until a first touch has set initialPos.
         */
        public void resetPos() {
            if (initialPos != null)
                ObjectAnimator.ofFloat(view, "translationY", view.getY(), initialPos).setDuration(200).start();
        }
    }

    /**
     * Scale reported once the image finished loading. Any other scale counts as zoomed, compared
     * with exact float equality.
     */
    private float initialScale;
    private boolean isZoomed = false;
    private CoordinatorLayout root;
    private boolean isFullScreen;
    private TouchHandler touchHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        root = findViewById(R.id.root);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                touchHandler.resetPos();
            }
        });
        View parent = findViewById(R.id.parent);
        SubsamplingScaleImageView swipeImage = findViewById(R.id.imageView);
        touchHandler = new TouchHandler(swipeImage, parent);

        swipeImage.setBackgroundColor(Color.RED);

        swipeImage.setOnTouchListener(touchHandler);
        swipeImage.setOnClickListener((v)->setFullscreenMode(!isFullScreen));

        swipeImage.setImage(ImageSource.resource(R.drawable.logo));
        swipeImage.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener(){
            @Override public void onReady() {
                initialScale = swipeImage.getScale();
            }
        });

        swipeImage.setOnStateChangedListener(new SubsamplingScaleImageView.DefaultOnStateChangedListener(){
            @Override public void onScaleChanged(float newScale, int origin) {
                // Only real transitions call onZoomStateChanged. Further scale changes while
                // already zoomed, or repeated reports of the initial scale, are ignored.
                if (initialScale == newScale) {
                    if (isZoomed) {
                        isZoomed = false;
                        onZoomStateChanged(isZoomed);
                    }
                } else if (!isZoomed) {
                    isZoomed = true;
                    onZoomStateChanged(isZoomed);
                }
            }

        });

    }

    private Logger log = Logger.getInstanse();

    public void setFullscreenMode(boolean mode) {
        if (isFullScreen == mode) return;

        // Starts from the current flags, so bits other than the toggled ones are kept.
        int options = getWindow().getDecorView().getSystemUiVisibility();

        if (mode) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Display cutout mode exists only from API 28. Short-edges mode lets the content
            // extend into the cutout area.
            if(Build.VERSION.SDK_INT >= 28) {
                final WindowManager.LayoutParams attributes = getWindow().getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(attributes);
            }
            getSupportActionBar().hide();
            // sticky immersive mode: hide status and navigation bars, lay out behind them
            options |= 0x1706;
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().show();
            options &= ~0x1706;
        }

        log.d("Bits %s", Integer.toBinaryString(options));
        isFullScreen = mode;
        getWindow().getDecorView().setSystemUiVisibility(options);
    }

    private void onZoomStateChanged(boolean isZoomed) {
        log.e("Zoom %s", isZoomed ? "IN" : "OUT");
        // Zooming in returns a half-dragged image to its resting position.
        if(isZoomed) touchHandler.resetPos();
    }
}
