/*
 * Sizes a TextureView to the largest box of a given width-to-height ratio that fits inside the
 * space its parent offers. Until setAspectRatio stores two non-zero values, it takes the whole
 * offered space.
 */
package midetix.com.videocrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {


    private int ratioWidth = 0;

    private int ratioHeight = 0;




    public AutoFitTextureView(Context p_Context, AttributeSet p_AttrSet) {

        this(p_Context, p_AttrSet, 0);

    }


    public AutoFitTextureView(Context p_Context, AttributeSet p_AttrSet, int p_Flag) {

        super(p_Context, p_AttrSet, p_Flag);

    }




    /**
     * Zero in either value turns the ratio off. The new ratio applies only at the next measure
     * pass, which requestLayout schedules.
     */
    public void setAspectRatio(int p_Width, int p_Height) {

        if (p_Width < 0 || p_Height < 0) {

            throw new IllegalArgumentException("Size cannot be negative.");

        }

        ratioWidth = p_Width;

        ratioHeight = p_Height;

        requestLayout();

    }


    @Override

    protected void onMeasure(int p_WidthMeasureSpec, int p_HeightMeasureSpec) {

        super.onMeasure(p_WidthMeasureSpec, p_HeightMeasureSpec);

        int l_Width = MeasureSpec.getSize(p_WidthMeasureSpec);

        int l_Height = MeasureSpec.getSize(p_HeightMeasureSpec);

        if (0 == ratioWidth || 0 == ratioHeight) {

            setMeasuredDimension(l_Width, l_Height);

        } else {

            // Example: offered 1080x1920 with ratio 4:3, 1920*4/3=2560 exceeds 1080, so width
            // stays 1080 and height becomes 1080*3/4=810; integer division truncates.
            if (l_Width < l_Height * ratioWidth / ratioHeight) {

                setMeasuredDimension(l_Width, l_Width * ratioHeight / ratioWidth);

            } else {

                setMeasuredDimension(l_Height * ratioWidth / ratioHeight, l_Height);

            }

        }

    }


}
