/*
 * Acts on the Robolectric shadows so the app sees a working media framework: video metadata read
 * from real files with ffprobe through TestVideos, prepared players and video views, started
 * services, and a bounded wait on the main looper. registerVideo must run before the app opens a
 * path, because the shadow retriever and player know only registered sources. prepare then fires
 * the view's prepared listener with a player built by player.
 */
package midetix.com.videocrop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Plays the device's part for the tests: its media framework, its services, its clock. */
final class Host {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Host() {
    }

    /** Lets the device's retriever and player know this video, as ffprobe describes it. */
    static void registerVideo(String path) throws Exception {
        registerVideo(new File(path), path);
    }

    /** The same for a copy of the video that the app is going to make at path. */
    static void registerVideo(File video, String path) throws Exception {
        // "320x240" splits into the width and height strings passed below.
        String[] size = TestVideos.size(video).split("x");
        // Seconds become milliseconds, e.g. 1.0 gives "1000".
        String duration = String.valueOf((long) (TestVideos.duration(video) * 1000));
        String rotation = TestVideos.rotation(video);
        // Registers the same metadata under both the plain path and its file URI, because the
        // shadows match sources exactly.
        for (DataSource source : new DataSource[]{DataSource.toDataSource(path),
                DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(new File(path)))}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, size[0]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, size[1]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, rotation);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
            // The player gets the same duration and a preparation delay of 0, so prepare completes
            // at once.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(Integer.parseInt(duration), 0));
        }
    }

    /** A prepared player of the video, as the device's decoder would give it. */
    static MediaPlayer player(String path) throws Exception {
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        String[] size = TestVideos.size(new File(path)).split("x");
        // Sets the shadow's videoWidth and videoHeight fields so the player reports the file's
        // real frame size.
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", Integer.parseInt(size[0]));
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", Integer.parseInt(size[1]));
        return player;
    }

    /** The video view's player has prepared the video it was given. */
    static void prepare(VideoView view, String path) throws Exception {
        // The duration is set before the prepared listener runs, so code in it reads the real
        // length.
        shadowOf(view).setDuration((int) (TestVideos.duration(new File(path)) * 1000));
        shadowOf(view).getOnPreparedListener().onPrepared(player(path));
    }

    /** Runs the service that an activity started, with the intent it started it with. */
    static <T extends Service> T runStartedService(Class<T> serviceClass) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Runs create, then onStartCommand with flags 0 and start id 1, on the intent the activity
        // last started.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
    }

    /** Lets the main thread run until the condition holds, for at most a minute. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 1200 tries of 50 ms give the minute; the looper is idled before each check so posted
        // work can change the state.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
