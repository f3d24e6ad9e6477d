/*
 * A video view that reads a video's size and rotation when it is given a URI, then measures itself
 * to fit that aspect ratio inside the space it is offered and reports a fifth of the fitted size.
 * The aspect fit only applies once setVideoURI has read the size; until then width and height stay
 * zero and the padded space, divided by five, is reported.
 */
package midetix.com.videocrop;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

public class SmallScreenVideoView extends VideoView {
    private int videoRotation = 0;
    private int videoWidth;
    private int videoHeight;
    public SmallScreenVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        Log.i("@@@av", "onMeasure widthMeasureSpec:"+widthSpec+",heightMeasureSpec:"+heightSpec);
        // getDefaultSize keeps the video dimension only for an UNSPECIFIED spec and otherwise
        // takes the spec's size, so these are the space offered rather than the video's size.
        int width = getDefaultSize(videoWidth, widthSpec);
        int height = getDefaultSize(videoHeight, heightSpec);

        width = width - getPaddingLeft() - getPaddingRight();
        height = height - getPaddingTop() - getPaddingBottom();
        if (videoWidth > 0 && videoHeight > 0) {
            // Comparing cross products avoids fractions, for example 1920x1080 in 1000x1000 gives
            // 1920000 > 1080000, so height becomes 1000 * 1080 / 1920 = 562.
            if ( videoWidth * height  > width * videoHeight ) {
                Log.i("@@@av", "video too tall, correcting");
                height = width * videoHeight / videoWidth;
            } else if ( videoWidth * height  < width * videoHeight ) {
                Log.i("@@@av", "video too wide, correcting");
                width = height * videoWidth / videoHeight;
            } else {
                Log.i("@@@av", "aspect ratio is correct: " +
                        width+"/"+height+"="+
                        videoWidth+"/"+videoHeight);
            }
        }
        Log.i("@@@av", "setting size: " + width + 'x' + height);
        // The fitted size is divided by five here, so 1000x562 is measured as 200x112.
        setMeasuredDimension(width/5, height/5);
    }
    @Override
    public void setVideoURI(Uri videoURI) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(getContext(), videoURI);
            // A missing rotation entry makes parseInt throw, which skips the rest of this block
            // and leaves the earlier size in place.
            videoRotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // A half turn keeps the stored width and height, as no turn does.
            if(videoRotation % 180 == 0) {
                videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } else if(videoRotation % 90 == 0) {
                videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            }

            retriever.release();
        } catch (Exception e) {
            // Ignore
        }
        // The parent still receives the URI when reading the metadata failed.
        super.setVideoURI(videoURI);
    }
}
