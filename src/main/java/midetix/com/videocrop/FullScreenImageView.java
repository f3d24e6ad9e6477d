/*
 * Shows an image and, on every draw, hands the bitmap and the rectangle it covers inside the view
 * to a registered delegate, which can paint over it. onMeasure shrinks one side of the offered
 * space to match the stored image aspect ratio.
 */
package midetix.com.videocrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class FullScreenImageView extends AppCompatImageView {

    public interface OnDrawViewDelegate
    {
        /**
         * Gets the bitmap, null when no drawable is set, with its on-screen left, top, width and
         * height after each draw.
         */
        public void onDrawView(Bitmap bitmap,int x, int y, int width, int height);
    }

    /**
     * Image size that onMeasure uses for the aspect ratio; the ratio applies only when both values
     * are positive.
     */
    private int imageHeight;
    private int imageWidth;
    private OnDrawViewDelegate drawDelegate;

    public FullScreenImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns left, top, width and height, or four zeros with no drawable. The size is intrinsic
     * size times the matrix scale, then centred: a 200x100 drawable at scale 2 is 400x200 and in a
     * 500x300 view sits at left 50, top 50.
     */
    public int[] getBitmapPositionInsideImageView() {
        int[] ret = new int[4];

        if (getDrawable() == null) {
            return ret;
        }

        // Get image dimensions
        // Get image matrix values and place them in an array
        float[] f = new float[9];
        getImageMatrix().getValues(f);

        // Extract the scale values using the constants (if aspect ratio maintained, scaleX == scaleY)
        final float scaleX = f[Matrix.MSCALE_X];
        final float scaleY = f[Matrix.MSCALE_Y];

        // Get the drawable (could also get the bitmap behind the drawable and getWidth/getHeight)
        final Drawable d = getDrawable();
        final int origW = d.getIntrinsicWidth();
        final int origH = d.getIntrinsicHeight();

        // Calculate the actual dimensions
        final int actW = Math.round(origW * scaleX);
        final int actH = Math.round(origH * scaleY);

        ret[2] = actW;
        ret[3] = actH;

        // Get image position
        // We assume that the image is centered into ImageView
        int imgViewW = getWidth();
        int imgViewH = getHeight();

        int top = (imgViewH - actH)/2;
        int left = (imgViewW - actW)/2;

        ret[0] = left;
        ret[1] = top;

        return ret;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // If not initialized then do nothing
        if ( (getWidth() <= 0) || (drawDelegate==null) ) {
            return;
        }

        Bitmap bm = null;
        if (getDrawable() != null) {
            // The drawable has to be a BitmapDrawable for this cast to succeed.
            bm = ((BitmapDrawable)getDrawable()).getBitmap();
        }

        // Get image dimensions and position
        int[] dimensions = getBitmapPositionInsideImageView();
        drawDelegate.onDrawView(bm,dimensions[0],dimensions[1],dimensions[2],dimensions[3]);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // getDefaultSize gives the spec size for AT_MOST and EXACTLY and the image size for
        // UNSPECIFIED; padding is then taken off both sides.
        int desiredWidth = View.getDefaultSize(imageWidth, widthMeasureSpec);
        int desiredHeight = View.getDefaultSize(imageHeight, heightMeasureSpec);

        int width = desiredWidth - (getPaddingLeft() + getPaddingRight());
        int height = desiredHeight - (getPaddingTop() + getPaddingBottom());
        int awidth = width;
        int aheight = height;
        if (imageWidth > 0 && imageHeight > 0)
        {
            int widthPx = imageWidth;
            int heightPx = imageHeight;
            // Cross-multiplying compares the two aspect ratios without division, and the side that
            // is too long is cut: offered 1000x1000 and an image of 1920x1080 give 1920000 >
            // 1080000, so the height becomes 1000*1080/1920 = 562.
            if (widthPx * height > width * heightPx)
            {
                Log.i("@@@av", "image too tall, correcting");
                aheight =  width * heightPx / widthPx;
            }
            else if (widthPx * height < width * heightPx)
            {
                Log.i("@@@av", "image too wide, correcting");
                awidth = height * widthPx / heightPx;
            }
            else
            {
                Log.i("@@@av", "aspect ratio is correct: " +
                        width+"/"+height+"="+
                        widthPx+"/"+heightPx);
            }
        }
        Log.i("@@@av", "setting size: " + awidth + 'x' + aheight);
        // The measured size leaves out the padding, since padding was subtracted above.
        setMeasuredDimension(awidth, aheight);
    }

    public void setOnDrawViewDelegate(OnDrawViewDelegate drawViewDelegate)
    {
        this.drawDelegate=drawViewDelegate;
    }



    }
