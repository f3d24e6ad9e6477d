/*
 * Draws a thin track with a round thumb and turns touches into a playing position between 0 and 1.
 * Touches and callers both go through setProgress, which clamps the value and redraws. Only
 * touches then pass the clamped value on to seekListener.
 */
package midetix.com.videocrop.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import midetix.com.videocrop.R;

/**
 * The playing position as a fraction 0..1 of a bar; a drag by the user moves it and tells
 * seekListener, while setProgress only moves it.
 */
public class VideoSeekBarView extends View {

    public interface SeekListener {
        void onSeek(float progress);
    }

    public SeekListener seekListener;

    private float progress;

    private final Paint trackPaint = new Paint();
    private final Paint thumbPaint = new Paint();

    public VideoSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x99000000);
        thumbPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // Clamping keeps a finger past either end on the bar. On a 200-pixel-wide view, x = -10
        // gives 0 and x = 250 gives 1.
        this.progress = Math.max(0, Math.min(1, progress));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before layout the width is 0, and x / 0 would give an infinite or NaN position, so the
        // touch is refused.
        if (getWidth() == 0) {
            return false;
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            // The parent is barred from taking the gesture while the finger is down, so a drag
            // inside a scrolling parent keeps seeking. It gets the gesture back on ACTION_UP.
            getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP);
            setProgress(event.getX() / getWidth());
            if (seekListener != null) {
                // The listener gets the clamped value, so it never sees a position outside 0..1.
                seekListener.onSeek(progress);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f;
        canvas.drawRect(0, middle - 2, getWidth(), middle + 2, trackPaint);
        // The track is 4 pixels tall through the vertical middle. The thumb's radius is a quarter
        // of the view height, and its centre is at progress times the width.
        canvas.drawCircle(progress * getWidth(), middle, middle / 2, thumbPaint);
    }
}
