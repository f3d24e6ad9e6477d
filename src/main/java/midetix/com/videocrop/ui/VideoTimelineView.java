/*
 * Shows a horizontal strip of video thumbnails with two handles that mark a selection as fractions
 * of the strip's width. setVideoPath opens a retriever and reads the duration, and the next draw
 * starts a chain of background tasks that each grab, crop and scale one frame and then request the
 * next. Touch events move the handles, update progressLeft and progressRight and report the new
 * fractions to the delegate. destroy cancels the chain and frees the bitmaps and the retriever,
 * and it is called again whenever a new path is set.
 */
package midetix.com.videocrop.ui;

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

import app.media.MediaFileUtils;
import midetix.com.videocrop.R;

import java.util.ArrayList;

/**
 * Draws a strip of video thumbnails, each decoded on a background thread after the previous one
 * arrives, with two draggable handles that mark the start and end of a selection.
 */
public class VideoTimelineView extends View {
    /**
     * Duration in milliseconds as read from the metadata, and 0 when the metadata has no duration
     * entry.
     */
    private long duration = 0;
    /**
     * Handle positions as fractions of the strip, where 0 is the start and 1 is the end.
     */
    private float progressLeft = 0f;
    private float progressRight = 1f;
    private boolean draggingRight = false;
    /**
     * Measured in dp; it is the handle width and the strip's left offset.
     */
    private int horizontalPadding = 5;
    /**
     * Strip height in dp; thumbnails are drawn 6 dp shorter and 2 dp down from the top.
     */
    private int frameHeightDp = 44;
    private boolean dragging = false;
    private MediaMetadataRetriever retriever = null;
    private ProgressDelegate delegate = null;
    /**
     * Thumbnails in index order; an entry is null when no frame could be grabbed.
     */
    private ArrayList<Bitmap> frames = new ArrayList<>();
    /**
     * Set from the first load until destroy, so that onDraw starts the chain only once.
     */
    private AsyncTask<Integer, Integer, Bitmap> frameTask = null;
    private long frameTimeStep = 0;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int frameCount = 0;
    private float lastTouchX;
    /**
     * Used as raw pixels, not dp.
     */
    private int touchSlop = 15;

    private Paint primaryPaint = new Paint();
    private Paint overlayPaint;

    public VideoTimelineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        primaryPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        overlayPaint = new Paint();
        // Semi-transparent black, with alpha 0x99, used to dim the strip outside the selection.
        overlayPaint.setColor(0x99000000);
    }

    /**
     * Starts one background task for frame frameNo; its result triggers the request for the next
     * index.
     */
    private void loadFrame(int frameNo) {
        if (retriever == null) {
            return;
        }
        // The sizes are set once and reused by every later frame. For example, with 1080 px
        // measured, 114 px for 38 dp and 48 px for 16 dp: frameCount = 1032 / 114 = 9, frameWidth
        // = ceil(1032 / 9) = 115, and a 60000 ms video gives a step of 6666 ms.
        if (frameNo == 0) { // first request
            frameHeight = MediaFileUtils.dpToPx(getContext(), (frameHeightDp - 6));
            frameCount = (getMeasuredWidth() - MediaFileUtils.dpToPx(getContext(),16)) / frameHeight;
            frameWidth = (int) Math.ceil((float) (getMeasuredWidth() - MediaFileUtils.dpToPx(getContext(),16)) / frameCount);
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
                    // The step is in milliseconds and getFrameAtTime takes microseconds, hence the
                    // factor of 1000.
                    bitmap = retriever.getFrameAtTime(frameTimeStep * frameIndex * 1000);
                    if (isCancelled()) {
                        return null;
                    }

                    Bitmap resultBitmap = null;
                    if (bitmap != null) {
                        resultBitmap = Bitmap.createBitmap(frameWidth, frameHeight, bitmap.getConfig());

                        Canvas canvas = new Canvas(resultBitmap);

                        // The larger of the two ratios makes the frame cover the whole slot and be
                        // cropped. For example, 1920x1080 into 115x114 gives max(0.0599, 0.1056),
                        // so it is drawn 202x114 starting at x = -43 and the overflow is clipped.
                        float scale = (float) frameWidth / (float) bitmap.getWidth();
                        float heightScale = (float) frameHeight / (float) bitmap.getHeight();
                        if (scale < heightScale) {
                            scale = heightScale;
                        }
                        int w = (int) (bitmap.getWidth() * scale);
                        int h = (int) (bitmap.getHeight() * scale);
                        Rect srcRect = null;
                        Rect destRect = null;
                        // Only the first thumbnail drops 10 dp from the source's right edge and is
                        // shifted 10 dp to the right.
                        if(frameIndex == 0) {
                            srcRect = new Rect(0, 0, bitmap.getWidth()-MediaFileUtils.dpToPx(getContext(), 10), bitmap.getHeight());
                            destRect = new Rect((frameWidth - w) / 2+MediaFileUtils.dpToPx(getContext(), 10), (frameHeight - h) / 2, (frameWidth - w) / 2 + w + MediaFileUtils.dpToPx(getContext(), 10), (frameHeight - h) / 2 + h);
                        } else {
                            srcRect =  new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                            destRect = new Rect((frameWidth - w) / 2, (frameHeight - h) / 2, (frameWidth - w) / 2 + w, (frameHeight - h) / 2 + h);
                        }
                        canvas.drawBitmap(bitmap, srcRect, destRect, null);
                        // The full-size frame is freed once it has been drawn into the slot-sized
                        // copy, which is the only one kept.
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
                    frames.add(bitmap);
                    invalidate();
                    // Indices 0 through frameCount - 1, one per slot, are requested one at a time.
                    // A cancelled task adds nothing and ends the chain.
                    if (frameIndex < frameCount - 1) {
                        loadFrame(frameIndex + 1);
                    }
                }
            }
        };
        // The thread pool executor runs tasks in parallel instead of through the default serial
        // queue; only the first parameter, the index, is read.
        frameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, frameNo, null, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        MediaFileUtils.dpToPx(getContext(), horizontalPadding);
        canvas.save();
        canvas.clipRect(MediaFileUtils.dpToPx(getContext(), horizontalPadding), 0, MediaFileUtils.dpToPx(getContext(), horizontalPadding) + width, MediaFileUtils.dpToPx(getContext(), frameHeightDp));
        // Without a retriever, loadFrame returns at once and creates no task, so this branch runs
        // again on each draw until a path is set.
        if (frames.isEmpty() && frameTask == null) {
            loadFrame(0);
        } else {
            for (int i = 0; i < frames.size(); i++) {
                Bitmap bitmap = frames.get(i);
                if (bitmap != null) {
                    // Slot i starts at frameWidth * i past the padding; null entries leave a gap.
                    canvas.drawBitmap(bitmap, frameWidth * i + MediaFileUtils.dpToPx(getContext(), horizontalPadding), MediaFileUtils.dpToPx(getContext(), 2), null);
                }
            }
        }
        canvas.restore();
        // Outside the selection the strip is dimmed; each handle is a bar of the padding's width.
        int padding = MediaFileUtils.dpToPx(getContext(), horizontalPadding);
        // For example, with width 1080, padding 15 and progressLeft 0.25, the left handle starts
        // at 0.25 * 1065 = 266.25.
        float left = progressLeft * (width - padding);
        float right = progressRight * (width - padding);
        canvas.drawRect(0, 0, left, getMeasuredHeight(), overlayPaint);
        canvas.drawRect(right + padding, 0, width, getMeasuredHeight(), overlayPaint);
        canvas.drawRect(left, 0, left + padding, getMeasuredHeight(), primaryPaint);
        canvas.drawRect(right, 0, right + padding, getMeasuredHeight(), primaryPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        float width = getMeasuredWidth();
        // Each handle's grab area starts at its progress along width minus padding and extends
        // horizontalPadding dp to the right, widened by touchSlop on both sides.
        int padding = MediaFileUtils.dpToPx(getContext(), horizontalPadding);
        int left_drawable_x_position = (int) (progressLeft * (width - padding));
        int right_drawable_x_position = (int) (progressRight * (width - padding));

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean onLeft = x > left_drawable_x_position - touchSlop && x < left_drawable_x_position + padding + touchSlop;
            boolean onRight = x > right_drawable_x_position - touchSlop && x < right_drawable_x_position + padding + touchSlop;
            if ((onLeft || onRight) && y >= 0 && y <= getMeasuredHeight()) {
                dragging = true;
                // Where the two grab areas meet, the nearer handle is taken.
                draggingRight = onRight && (!onLeft || Math.abs(x - right_drawable_x_position) < Math.abs(x - left_drawable_x_position));
                lastTouchX = x;
                // Stops the parent from intercepting, for example by scrolling, while a handle is
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            // Lifting or cancelling ends a drag; the event is consumed only if a handle was held.
            if (dragging) {
                dragging = false;
                lastTouchX = 0;
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && dragging) {
            // The finger's movement since the last event moves the handle; the left one stays
            // before the right one and both stay within the strip.
            float X = (draggingRight ? right_drawable_x_position : left_drawable_x_position) + x - lastTouchX;
            if (draggingRight) {
                // The right handle may not pass the left handle's position. For example, at 0.8 *
                // 1065 = 852 and moved 20 px it reaches 872, giving progressRight 0.8188.
                X = Math.max(left_drawable_x_position, Math.min(X, width - padding));
                progressRight = X / (width - padding);
                if (delegate != null) {
                    delegate.onRightProgressChanged(progressRight);
                }
            } else {
                // The left handle may not pass the right handle's position or go below 0.
                X = Math.max(0, Math.min(X, right_drawable_x_position));
                progressLeft = X / (width - padding);
                if (delegate != null) {
                    delegate.onLeftProgressChanged(progressLeft);
                }
            }
            lastTouchX = x;
            invalidate();
            return true;
        }
        // Returning false for a down outside the handles means the rest of that gesture is not
        // delivered here.
        return false;
    }

    /**
     * Frees any previous thumbnails and retriever, and the invalidate makes the next draw load new
     * thumbnails. If setDataSource throws, the retriever stays set and the duration keeps its
     * previous value. Handle positions are not reset.
     */
    public void setVideoPath(String path) {
        destroy();
        retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = time == null ? 0 : Long.parseLong(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        invalidate();
    }

    public void setDelegate(ProgressDelegate delegate) {
        this.delegate = delegate;
    }

    public float getLeftProgress() {
        return progressLeft;
    }

    /**
     * The value is stored without clamping and the delegate is not notified; only drags report
     * changes.
     */
    public void setLeftProgress(float progress) {
        progressLeft = progress;
        invalidate();
    }

    public float getRightProgress() {
        return progressRight;
    }

    public void setRightProgress(float progress) {
        progressRight = progress;
        invalidate();
    }

    /** Stops loading thumbnails and frees them and the retriever. */
    public void destroy() {
        if (frameTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so the chain stops and no more
            // bitmaps are added to frames.
            frameTask.cancel(true);
            frameTask = null;
        }
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            retriever = null;
        }
        for (Bitmap bitmap : frames) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        // With frames empty and frameTask null, the next draw starts loading again once a
        // retriever is set.
        frames.clear();
    }

    public void release() {
        destroy();
    }

    /**
     * Called only while a handle is dragged, with the new fraction of the dragged handle.
     */
    public interface ProgressDelegate {
        void onLeftProgressChanged(float progress);

        void onRightProgressChanged(float progress);
    }

}
