/*
 * Builds a bottom bar with a play/pause button and a seek bar, then drives a PlayerControl from
 * it. setMediaPlayer and setAnchorView come before show(). show() makes the bar visible, restarts
 * a 3 s hide timer and starts a 500 ms loop that copies the duration and position into the seek
 * bar. User drags seek the player, taps toggle playback, and the player is told through
 * onControlsHidden when the bar hides. All timing goes through the view's own message queue, so
 * every callback runs on the UI thread.
 */
package controller;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import midetix.com.videocrop.R;

/**
 * Play/pause and seek controls laid over the bottom of an anchor view. show() brings them up,
 * and they hide again after a few seconds.
 */
public class VideoController extends FrameLayout {

    /**
     * Idle time before the bar hides. Every show() and the end of every seek-bar drag restart it.
     */
    private static final int SHOW_MILLIS = 3000;

    /**
     * Calls the bar makes into the player: state queries for the button and seek bar, seeks and
     * start/pause from the user, and onControlsHidden when the bar goes away.
     */
    public interface PlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        void onControlsHidden();
    }

    private PlayerControl player;
    private final ImageButton playPauseButton;
    private final SeekBar seekBar;

    /**
     * Kept in one field so that removeCallbacks can cancel exactly this pending hide.
     */
    private final Runnable hider = this::hide;

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once the bar is hidden or no player is set, because it
            // reposts only from this branch.
            if (player != null && getVisibility() == VISIBLE) {
                // A negative duration is clamped to 0 so that the bar's maximum stays valid.
                seekBar.setMax(Math.max(0, player.getDuration()));
                seekBar.setProgress(player.getCurrentPosition());
                postDelayed(this, 500);
            }
        }
    };

    public VideoController(Context context) {
        super(context);
        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(0x99000000);
        playPauseButton = new ImageButton(context);
        playPauseButton.setOnClickListener(v -> togglePlay());
        bar.addView(playPauseButton);
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out the update loop's own setProgress calls. A seek needs both
                // directions allowed, because a drag can go either way.
                if (fromUser && player != null && player.canSeekForward() && player.canSeekBackward()) {
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Keeps the bar from hiding in the middle of a drag.
                removeCallbacks(hider);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The hide timer counts from the end of the drag.
                postDelayed(hider, SHOW_MILLIS);
            }
        });
        bar.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Hidden until the first show().
        setVisibility(GONE);
    }

    public void setMediaPlayer(PlayerControl player) {
        this.player = player;
        updatePlayPause();
    }

    /** Puts the controls over the bottom of anchor. */
    public void setAnchorView(ViewGroup anchor) {
        // A view can have only one parent, and addView throws if it already has one, so the bar
        // leaves any earlier anchor first.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // Fills the anchor, while the bar itself sits at the bottom through its Gravity.BOTTOM
        // layout params.
        anchor.addView(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void show() {
        setVisibility(VISIBLE);
        updatePlayPause();
        // Cancelling the pending hide first means repeated shows move the hide to 3 s after the
        // latest show, not the first.
        removeCallbacks(hider);
        postDelayed(hider, SHOW_MILLIS);
        post(progressUpdater);
    }

    private void hide() {
        setVisibility(GONE);
        if (player != null) {
            player.onControlsHidden();
        }
    }

    private void togglePlay() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            // A player that can't pause keeps playing, and the icon update below still runs.
            if (player.canPause()) {
                player.pause();
            }
        } else {
            player.start();
        }
        updatePlayPause();
        // A tap counts as activity: it brings the bar back if needed and restarts its hide timer.
        show();
    }

    private void updatePlayPause() {
        playPauseButton.setImageResource(player != null && player.isPlaying()
                ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp);
    }
}
