/*
 * Reads ffmpeg-kit state without running a new command: the outcome of the last session, and a
 * video's pixel size from an ffprobe run. Both calls are static and keep nothing. The services can
 * call them at any time, but getVideoSize blocks while ffprobe reads the file.
 */
package app.media;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.MediaInformation;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.StreamInformation;

import app.resources.VideoSize;

/**
 * What the services and the crop screen ask of ffmpeg beside running a command.
 */
public class FFmpegHelper {

    /**
     * True when the last ffmpeg run ended with success; probes do not count, and a run that is
     * still going, was cancelled or failed gives false.
     */
    public static boolean isLastSessionSuccessful() {
        FFmpegSession session = FFmpegKitConfig.getLastSession();
        return session != null && ReturnCode.isSuccess(session.getReturnCode());
    }

    /**
     * The size of the first video stream as ffprobe reports it, or null when the file can't be
     * probed or has no video.
     */
    public static VideoSize getVideoSize(String path) {
        // When ffprobe can't read the file, the session's media information is null.
        MediaInformation information = FFprobeKit.getMediaInformation(path).getMediaInformation();
        if (information == null) {
            return null;
        }
        for (StreamInformation stream : information.getStreams()) {
            // Audio streams report no width or height and are skipped. The first stream that has
            // both is used, so a file with two such streams gives the size of the earlier one.
            if (stream.getWidth() != null && stream.getHeight() != null) {
                return new VideoSize(stream.getWidth().intValue(), stream.getHeight().intValue());
            }
        }
        return null;
    }
}
