package midetix.com.videocrop;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.OnBackPressedCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

import controller.VideoController;
import app.resources.BaseCropActivity;
import app.resources.VideoInfo;

/**
 * Plays either a VideoInfo file path or the intent's data URI. It finishes with RESULT_OK on
 * completion or back, and with 5 on a playback error.
 */
public class VideoPlayerActivity extends BaseCropActivity implements VideoController.PlayerControl {

    private int positionBeforeResume;
    private boolean wasPlayingBeforeResume;
    private VideoController mediaController;
    private ProgressDialog loadingDialog;
    private VideoView videoView;

    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The VideoInfo extra wins over intent data, and its name must be a file path. With neither,
     * null is returned and onCreate shows a toast instead of playing.
     */
    private Uri getVideoUri() {
        if (getIntent().hasExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")) {
            return Uri.fromFile(new File(((VideoInfo) getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).name));
        } else if (getIntent().getData() != null) {
            return getIntent().getData();
        }
        return null;
    }

    /**
     * The controller is attached only once prepared, when duration and position can be read. The
     * view size is set from the player only if none is known yet.
     */
    private void onPrepared(MediaPlayer mp) {
        loadingDialog.dismiss();
        if (!((FullScreenVideoView) findViewById(R.id.video_videoplayer)).hasVideoSize()) {
            ((FullScreenVideoView) findViewById(R.id.video_videoplayer)).setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
        }
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView((FrameLayout) findViewById(R.id.videoSurfaceContainer));
        ((FullScreenVideoView) findViewById(R.id.video_videoplayer)).start();
    }

    private void onCompletion(MediaPlayer mp) {
        finishWithResult();
    }

    /**
     * Returning true stops VideoView from showing its own error dialog and from calling the
     * completion listener. Result code 5 marks the failure to the caller.
     */
    private boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            loadingDialog.dismiss();
            mp.stop();
        } catch (Exception e) {
            Throwable t = new RuntimeException("Error occurred while playing Video:" + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(t);
        }
        setResult(5);
        finish();
        return true;
    }

    /**
     * Back leaves with RESULT_OK, the same as reaching the end of the video.
     */
    private void registerBackCallback() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishWithResult();
            }
        };

        getOnBackPressedDispatcher().addCallback(this,callback);
    }

    @Override
    public void onControlsHidden() {
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return videoView.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_player);

        registerBackCallback();

        videoView = findViewById(R.id.video_videoplayer);

        if (savedInstanceState != null) {
            wasPlayingBeforeResume = savedInstanceState.getBoolean("wasPlayingBeforeResume");
            positionBeforeResume = savedInstanceState.getInt("videoPositionBeforeResume");
        }

        mediaController = new VideoController(this);

        Uri videoUri = getVideoUri();
        getVideoCropApp();
        if (videoUri != null) {
            videoView.setVideoURI(videoUri);
            // The loading dialog cannot be cancelled; only onPrepared or onError dismiss it.
            loadingDialog = ProgressDialog.show(VideoPlayerActivity.this, "", getString(R.string.loading), true, false);
	        videoView.setOnPreparedListener(mp -> onPrepared(mp));
	        videoView.setOnCompletionListener(mp -> onCompletion(mp));
	        videoView.setOnErrorListener((mp, what, extra) -> onError(mp, what, extra));
        } else {
            Toast.makeText(this, R.string.no_video_to_display, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves position and playing state before pausing, because isPlaying is false after pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        positionBeforeResume = videoView.getCurrentPosition();
        wasPlayingBeforeResume = videoView.isPlaying();
        videoView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh start (not playing, position 0) skips the seek, so playback begins from
        // onPrepared.
        if (wasPlayingBeforeResume || positionBeforeResume > 0) {
            videoView.seekTo(positionBeforeResume);
            if (wasPlayingBeforeResume) {
                videoView.start();
            }
        }
    }

    /**
     * A loading dialog still up when the screen goes is dismissed with it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Carries position and playing state across recreation; onCreate reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("videoPositionBeforeResume", positionBeforeResume);
        outState.putBoolean("wasPlayingBeforeResume", wasPlayingBeforeResume);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mediaController.show();
        // Returning false leaves the touch unconsumed after showing the controls.
        return false;
    }

    @Override
    public void pause() {
        videoView.pause();
    }

    @Override
    public void seekTo(int pos) {
        videoView.seekTo(pos);
    }

    @Override
    public void start() {
        videoView.start();
    }
}
