/*
 * Sizes a VideoView to its video's aspect ratio: the size comes from setVideoSize or from the
 * metadata read in setVideoURI, and onMeasure fits that ratio inside the space the parent offers.
 * Until a positive size is known the view takes the offered space minus padding.
 */
package midetix.com.videocrop;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

/**
 * A VideoView that will scale itself automatically to a desired proportion.
 */
public class FullScreenVideoView extends VideoView {
    /**
     * Rotation in degrees parsed by the last successful metadata read in setVideoURI.
     */
    private int videoRotation=0;

    public FullScreenVideoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Display size in pixels, already swapped for quarter-turn rotations; zero until set.
     */
    private int videoHeight;
    private int videoWidth;

    /**
     * Sets the size directly; a later setVideoURI replaces it when its metadata parses.
     */
    public void setVideoSize(int width, int height)
    {
        videoWidth = width;
        videoHeight = height;
        Log.i("@@@av","setVideoSize"+width+"x"+height);
    }

    /**
     * True only when both sides are positive, which is also the condition under which onMeasure
     * corrects the ratio.
     */
    public boolean hasVideoSize() { return videoWidth > 0 && videoHeight > 0; }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        Log.i("@@@av", "onMeasure widthMeasureSpec:"+widthMeasureSpec+",heightMeasureSpec:"+heightMeasureSpec);

        // As in the image view, the spec size is used for AT_MOST and EXACTLY and the video size
        // for UNSPECIFIED, and padding is removed afterwards.
        int desiredWidth = View.getDefaultSize(videoWidth, widthMeasureSpec);
        int desiredHeight = View.getDefaultSize(videoHeight, heightMeasureSpec);

        int width = desiredWidth-(getPaddingLeft()+getPaddingRight());
        int height = desiredHeight-(getPaddingTop()+getPaddingBottom());
        int awidth=width;
        int aheight=height;
        if (videoWidth > 0 && videoHeight > 0)
        {
            int widthPx = videoWidth;
            int heightPx = videoHeight;
            // For a portrait space of 1080x1920 and a 1920x1080 video, 3686400 > 1166400, so the
            // height becomes 1080*1080/1920 = 607 while the width stays 1080.
            if ( widthPx * height > width * heightPx) {
                Log.i("@@@av", "video too tall, correcting");
                aheight =  width * heightPx / widthPx;
            } else if ( widthPx * height < width * heightPx ) {
                Log.i("@@@av", "video too wide, correcting");
                awidth = height * widthPx / heightPx;
            } else {
                Log.i("@@@av", "aspect ratio is correct: " +
                        width+"/"+height+"="+
                        widthPx+"/"+heightPx);
            }
        }
        Log.i("@@@av","setting size: "+awidth+'x'+aheight);
        setMeasuredDimension(awidth, aheight);
    }

    /**
     * Reads the display size before playback starts. A quarter turn (90 or 270) reads width from
     * the height key and height from the width key; 0 and 180 read them as they are. Other
     * rotations leave the size unchanged.
     * Missing or unparsable metadata is swallowed, which keeps the previous size, and the URI is
     * still handed to VideoView.
     */
    @Override
    public void setVideoURI(Uri uri) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(getContext(), uri);
            String rotation =retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            videoRotation=Integer.parseInt(rotation);
            if(videoRotation%180==0){
                videoWidth =Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                videoHeight =Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            }else if(videoRotation%90==0) {
                videoWidth =Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                videoHeight =Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            }
            retriever.release();
        }catch (Exception ignored){
        }

        super.setVideoURI(uri);
    }
}
