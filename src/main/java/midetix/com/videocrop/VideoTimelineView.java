package midetix.com.videocrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.arthenica.mobileffmpeg.R;

import midetix.com.videocrop.utils.DimensionUtils;

import java.util.ArrayList;

/**
 * Draws a strip of video thumbnails, each decoded on a background thread after the previous one
 * arrives, with a draggable position marker.
 */
public class VideoTimelineView extends View {
    private long duration = 0;
    private float progress = 0.5f;
    private int horizontalPadding = 5;
    private int frameHeightDp = 44;
    private boolean dragging = false;
    private MediaMetadataRetriever retriever = null;
    private ProgressListener listener = null;
    private ArrayList<Bitmap> frames = new ArrayList<>();
    private AsyncTask<Integer, Integer, Bitmap> frameTask = null;
    private long frameTimeStep = 0;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int frameCount = 0;
    private float lastTouchX;
    private int touchSlop = 15;

    private Paint primaryPaint = new Paint();
    private Paint overlayPaint;

    public VideoTimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        primaryPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        overlayPaint = new Paint();
        overlayPaint.setColor(0x99000000);
    }

    private void loadFrame(int frameNo) {
        if (retriever == null) {
            return;
        }
        // Geometry is fixed on the first request, using square slots sized by frame height. At 3x
        // density, 1080px width minus 48px, with 114px frames, gives 9 frames. Each is
        // ceil(1032/9) = 115px wide, and the step is duration/9.
        if (frameNo == 0) { // first request
            frameHeight = DimensionUtils.dpToPx(getContext(), (frameHeightDp - 6));
            frameCount = (getMeasuredWidth() - DimensionUtils.dpToPx(getContext(),16)) / frameHeight;
            frameWidth = (int) Math.ceil((float) (getMeasuredWidth() - DimensionUtils.dpToPx(getContext(),16)) / frameCount);
            frameTimeStep = duration / frameCount;
        }

        frameTask = new AsyncTask<Integer, Integer, Bitmap>() {
            private int frameIndex = 0;

            @Override
            protected Bitmap doInBackground(Integer... integers) {
                frameIndex = integers[0];
                if (isCancelled()) {
                    return null;
                }
                // on a failure after the frame was grabbed, the unscaled frame is returned
                Bitmap bitmap = null;
                try {
                    // getFrameAtTime takes microseconds, so frameTimeStep is treated as
                    // milliseconds.
                    bitmap = retriever.getFrameAtTime(frameTimeStep * frameIndex * 1000);
                    if (isCancelled()) {
                        return null;
                    }

                    Bitmap resultBitmap = null;
                    if (bitmap != null) {
                        resultBitmap = Bitmap.createBitmap(frameWidth, frameHeight, bitmap.getConfig());

                        Canvas canvas = new Canvas(resultBitmap);

                        // The larger scale is kept so the frame covers the slot on both axes. For
                        // 1920x1080 into 115x114, the scales are 0.060 and 0.106. 0.106 wins,
                        // giving 202x114, centred and cropped.
                        float scale = (float) frameWidth / (float) bitmap.getWidth();
                        float scale2 = (float) frameHeight / (float) bitmap.getHeight();
                        if (scale < scale2) {
                            scale = scale2;
                        }
                        int w = (int) (bitmap.getWidth() * scale);
                        int h = (int) (bitmap.getHeight() * scale);
                        Rect srcRect = null;
                        Rect destRect = null;
                        // The first frame is drawn shifted right by 10dp, and its source is
                        // trimmed by 10dp.
                        if(frameIndex == 0) {
                            srcRect = new Rect(0, 0, bitmap.getWidth()-DimensionUtils.dpToPx(getContext(), 10), bitmap.getHeight());
                            destRect = new Rect((frameWidth - w) / 2+DimensionUtils.dpToPx(getContext(), 10), (frameHeight - h) / 2, w + DimensionUtils.dpToPx(getContext(), 10), h);
                        } else {
                            srcRect =  new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                            destRect = new Rect((frameWidth - w) / 2, (frameHeight - h) / 2, w, h);
                        }
                        canvas.drawBitmap(bitmap, srcRect, destRect, null);
                        // Only the scaled copy is kept. The full-size frame is freed here.
                        bitmap.recycle();
                        return resultBitmap;
                    }
                    return bitmap;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (!isCancelled()) {
                    // Null results are added too, so list index stays equal to slot index. onDraw
                    // skips them.
                    frames.add(bitmap);
                    invalidate();
                    // Indices 0 through frameCount are requested, one at a time. A cancelled task
                    // adds nothing and ends the chain.
                    if (frameIndex < frameCount) {
                        loadFrame(frameIndex + 1);
                    }
                }
            }
        };
        frameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, frameNo, null, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        DimensionUtils.dpToPx(getContext(), horizontalPadding);
        canvas.save();
        canvas.clipRect(DimensionUtils.dpToPx(getContext(), horizontalPadding), 0, DimensionUtils.dpToPx(getContext(), horizontalPadding) + width, DimensionUtils.dpToPx(getContext(), frameHeightDp));
        // The first draw starts loading. After that, a non-null frameTask prevents a restart while
        // frames is still empty. Without a retriever, loadFrame returns early, so every draw
        // retries.
        if (frames.isEmpty() && frameTask == null) {
            loadFrame(0);
        } else {
            for (int i = 0; i < frames.size(); i++) {
                Bitmap bitmap = frames.get(i);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, frameWidth * i + DimensionUtils.dpToPx(getContext(), horizontalPadding), DimensionUtils.dpToPx(getContext(), 2), null);
                }
            }
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        float width = getMeasuredWidth();
        // The grab area starts at progress*width and extends horizontalPadding dp to the right.
        // touchSlop is only logged.
        int left_drawable_x_position = (int) (progress * width);
        int right_drawable_x_position = DimensionUtils.dpToPx(getContext(), horizontalPadding) + left_drawable_x_position;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Log.i("MyATest", "onTouchEventx:" + x + " left_drawable_x_position:" + left_drawable_x_position + ":" + (left_drawable_x_position - touchSlop) + " right_drawable_x_position:" + right_drawable_x_position + (right_drawable_x_position + touchSlop));
            if (x > left_drawable_x_position && x < right_drawable_x_position && y >= 0 && y <= getMeasuredHeight()) {
                dragging = true;
                lastTouchX = x;
                // Stops the parent from intercepting, for example by scrolling, while the marker
                // is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            if (dragging) {
                dragging = false;
                lastTouchX = 0;
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && dragging) {
            // The finger's movement since the last event is added to the marker's current
            // position. The result is clamped between the padding and width minus padding.
            float differ = Math.abs(x - lastTouchX);
            if (lastTouchX > x) {
                float X = left_drawable_x_position - differ;
                if (X < DimensionUtils.dpToPx(getContext(), horizontalPadding)) {
                    X = DimensionUtils.dpToPx(getContext(), horizontalPadding);
                }
                progress = X / width;
                Log.i("MyTest", "processLeftMove:X" + X + " progress:" + progress + " width:" + width);
                if (listener != null) {
                    // Receives a time in duration's units, not a 0..1 fraction.
                    listener.onProgress(duration * progress);
                }
            } else {
                float X = left_drawable_x_position + differ;
                if (X > width - DimensionUtils.dpToPx(getContext(), horizontalPadding)) {
                    X = width - DimensionUtils.dpToPx(getContext(), horizontalPadding);
                }
                progress = X / width;
                Log.i("MyTest", "processRightMove:X" + X + " progress:" + progress + " width:" + width);
                if (listener != null) {
                    listener.onProgress(duration * progress);
                }
            }
            lastTouchX = x;
            invalidate();
            return true;
        }
        // Returning false for a down outside the marker means the rest of that gesture is not
        // delivered here.
        return false;
    }

    public interface ProgressListener {
        void onProgress(float progress);
    }

}
