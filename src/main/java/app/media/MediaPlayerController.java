/*
 * Wraps one MediaPlayer with flags that let callers seek or play before preparation finishes. The
 * owner must set the player and call setPrepared(true) itself. It then reads getPosition and
 * isPendingStart to carry out what was asked earlier, because this class never applies them on its
 * own.
 */
package app.media;

import android.media.MediaPlayer;

/**
 * Holds a MediaPlayer with its prepared state: a seek or start asked for before the player is
 * prepared is kept and carried out once it is.
 */
public class MediaPlayerController {

    private MediaPlayer mediaPlayer;
    private boolean prepared;
    /**
     * Written only while the player is unprepared. Once it is prepared, seekTo goes straight to
     * the player and leaves this value unchanged.
     */
    private int position;
    private boolean pendingStart;

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isPendingStart() {
        return pendingStart;
    }

    public void setPendingStart(boolean pendingStart) {
        this.pendingStart = pendingStart;
    }

    /** Starts and at once pauses a prepared player, so that its first frame shows. */
    public void playAndPause() {
        if (mediaPlayer != null && prepared) {
            // Starting then pausing makes the player render a frame but leaves it paused. On an
            // unprepared player nothing happens, and no pending start is recorded.
            mediaPlayer.start();
            mediaPlayer.pause();
        }
    }

    /** Seeks a prepared player; before that the position is kept for later. */
    public void seekTo(int position) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(position);
        } else {
            this.position = position;
        }
    }

    /** Starts a prepared player; before that the start is kept for later. */
    public void play() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
            // Cleared here so that a start kept from before preparation is not carried out again
            // later.
            pendingStart = false;
        } else {
            pendingStart = true;
        }
    }
}
