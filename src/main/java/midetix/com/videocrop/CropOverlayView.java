/*
 * Extends the cropper library's overlay so that every change to the crop window calls one
 * OnCropAreaUpdateListener, whether it comes from a touch, a setter or a reset. The screens use
 * that call to read the window again. The window's sides live in the Edge enum constants, which
 * every overlay in the process shares. setSelectedCropWindow writes them directly and onDraw reads
 * them back. Until setBitmapRect is called, the overlay neither passes on size changes nor draws.
 * After that, when blur is on, the blurred picture is drawn clipped to the window or around it
 * before the library draws.
 */
package midetix.com.videocrop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.edmodo.cropper.cropwindow.edge.Edge;

/**
 * The crop window of the crop and blur screens: the cropper library's overlay, which keeps the
 * window in Edge's coordinates, with change notices, a window set from outside, the square and
 * effect aspect modes, and for blur the blurred picture drawn inside or outside the window.
 */
public class CropOverlayView extends com.edmodo.cropper.cropwindow.CropOverlayView {

    public interface OnCropAreaUpdateListener {
        void onCropAreaUpdated();
    }

    /**
     * Holds a single listener: a later set replaces the earlier one, and null turns the notices
     * off.
     */
    private OnCropAreaUpdateListener onCropAreaUpdateListener;

    private boolean blur;

    /** 1 blurs around the window, 2 inside it. */
    private int blurType = 1;

    /**
     * Stretched over bitmapRect when drawn, so its size need not match the view.
     */
    private Bitmap blurBackground;

    /** The screens give the area of the picture only after the first layout. */
    private Rect bitmapRect;

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCropAreaUpdateListener(OnCropAreaUpdateListener listener) {
        this.onCropAreaUpdateListener = listener;
    }

    private void notifyCropAreaUpdated() {
        if (onCropAreaUpdateListener != null) {
            onCropAreaUpdateListener.onCropAreaUpdated();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The notice follows every touch event, including moves that changed nothing and events
        // the library did not handle.
        boolean handled = super.onTouchEvent(event);
        notifyCropAreaUpdated();
        return handled;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Size changes before the first bitmap rect never reach the library; later ones do.
        if (bitmapRect != null) {
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    public void setBitmapRect(Rect bitmapRect) {
        this.bitmapRect = bitmapRect;
        // Stored here first, because onDraw and onSizeChanged read this copy.
        super.setBitmapRect(bitmapRect);
        notifyCropAreaUpdated();
    }

    @Override
    public void setFixedAspectRatio(boolean fixAspectRatio) {
        super.setFixedAspectRatio(fixAspectRatio);
        notifyCropAreaUpdated();
    }

    @Override
    public void setAspectRatioX(int aspectRatioX) {
        super.setAspectRatioX(aspectRatioX);
        notifyCropAreaUpdated();
    }

    @Override
    public void setAspectRatioY(int aspectRatioY) {
        super.setAspectRatioY(aspectRatioY);
        notifyCropAreaUpdated();
    }

    /** Puts the window back to its starting place in the bitmap rect. */
    public void resetCropWindow() {
        // resetCropOverlayView is the library's reset, and the notice lets the screens read the
        // new window.
        resetCropOverlayView();
        notifyCropAreaUpdated();
    }

    public void initCropWindow() {
        resetCropWindow();
    }

    public void setSelectedCropWindow(Rect window) {
        // Values are view pixels, written straight into the shared Edge constants and taken as
        // given. For example, Rect(10, 20, 310, 220) gives a 300 x 200 window.
        Edge.LEFT.setCoordinate(window.left);
        Edge.TOP.setCoordinate(window.top);
        Edge.RIGHT.setCoordinate(window.right);
        Edge.BOTTOM.setCoordinate(window.bottom);
        // A redraw is needed because the Edge values changed outside any library setter.
        invalidate();
        notifyCropAreaUpdated();
    }

    /** blur: the window marks an area to blur; the watermark takes no room in this overlay. */
    public void initialize(Activity activity, boolean blur, boolean watermark) {
        // The blur flag alone decides whether onDraw paints blurBackground.
        this.blur = blur;
    }

    public void setBlurType(int blurType) {
        this.blurType = blurType;
        // The clip side changes on the next frame.
        invalidate();
    }

    public void setBlurBackground(Bitmap blurBackground) {
        this.blurBackground = blurBackground;
        invalidate();
    }

    /** 1 and 2 square; -1, and 3 and 4 (the effect bands), free. */
    public void setAspectMode(int mode) {
        // For example, mode 2 gives a fixed 1:1 window and mode 3 a free one. Every mode ends by
        // resetting the window to its starting place.
        if (mode == 1 || mode == 2) {
            setSquareAspect();
        } else {
            setFixedAspectRatio(false);
            resetCropWindow();
        }
    }

    public void setSquareAspect() {
        // Each of these four calls sends its own notice, so the listener runs four times for one
        // switch to square.
        setAspectRatioX(1);
        setAspectRatioY(1);
        setFixedAspectRatio(true);
        resetCropWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before a bitmap rect is set nothing is drawn, not even the library's window.
        if (bitmapRect == null) {
            return;
        }
        if (blur && blurBackground != null) {
            RectF window = new RectF(Edge.LEFT.getCoordinate(), Edge.TOP.getCoordinate(),
                    Edge.RIGHT.getCoordinate(), Edge.BOTTOM.getCoordinate());
            canvas.save();
            // blurType 2 keeps only the inside of the window. Every other value, 1 included, keeps
            // the outside, so a value of 3 behaves like 1.
            canvas.clipRect(window, blurType == 2 ? Region.Op.INTERSECT : Region.Op.DIFFERENCE);
            // A null source rect means the whole bitmap, scaled into the picture area.
            canvas.drawBitmap(blurBackground, null, new RectF(bitmapRect), null);
            // Restoring drops the clip, so the library's drawing below covers the whole view.
            canvas.restore();
        }
        // Drawn last so that the window frame sits above the blurred picture.
        super.onDraw(canvas);
    }
}
