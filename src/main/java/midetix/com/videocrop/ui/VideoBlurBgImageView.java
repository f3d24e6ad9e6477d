/*
 * Takes frames from a TextureView, scales them down to 160 px wide, blurs them with b_2 and shows
 * the result stretched over the view with CENTER_CROP. attachPlayer starts a loop that repeats
 * this every 100 ms while the player plays. updateBlur can also be called directly with a frame
 * that is already available.
 */
package midetix.com.videocrop.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.TextureView;

import androidx.appcompat.widget.AppCompatImageView;

import com.enrique.stackblur.b_2;

import app.media.BitmapUtils;

/**
 * The no-crop screen's background: a blurred, scaled-up copy of the frame that the player shows,
 * renewed while the player plays.
 */
public class VideoBlurBgImageView extends AppCompatImageView {

    /** Frames are blurred at this width, then stretched over the view. */
    private static final int BLUR_WIDTH = 160;

    private final b_2 stackBlur = new b_2();
    private int radius;
    private MediaPlayer player;
    private TextureView textureView;

    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            updateBlur(radius, null, textureView);
            if (isPlaying()) {
                // The first run always refreshes once. Later runs stop as soon as the player
                // pauses or stops, and only another attachPlayer starts the loop again.
                postDelayed(this, 100);
            }
        }
    };

    public VideoBlurBgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /** Follows this player's frames, as the texture view shows them, until it stops playing. */
    public void attachPlayer(MediaPlayer player, TextureView textureView) {
        this.player = player;
        this.textureView = textureView;
        // Removes any loop still queued, so two attaches do not run two loops.
        removeCallbacks(refresher);
        post(refresher);
    }

    public void setBlur(int radius) {
        // Takes effect on the next refresh; nothing is redrawn here.
        this.radius = radius;
    }

    /** Shows frame, or when it is null the texture view's current frame, blurred by radius. */
    public void updateBlur(int radius, Bitmap frame, TextureView textureView) {
        this.radius = radius;
        this.textureView = textureView;
        if (frame == null && textureView != null && textureView.isAvailable()) {
            // TextureView.getBitmap returns a copy of the current frame at the view's size.
            frame = textureView.getBitmap();
        }
        if (frame == null || frame.getWidth() == 0) {
            return;
        }
        // Keeps the frame's aspect: a 1920 x 1080 frame becomes 160 x 90. The max guards very wide
        // frames; for example, 2000 x 10 gives 0, which is raised to 1.
        int height = Math.max(1, frame.getHeight() * BLUR_WIDTH / frame.getWidth());
        setImageBitmap(BitmapUtils.blur(stackBlur, Bitmap.createScaledBitmap(frame, BLUR_WIDTH, height, true), radius));
    }

    private boolean isPlaying() {
        try {
            return player != null && player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
