/*
 * Builds a VideoInfo from a picked Uri by first copying the video to a local temp file, which the
 * metadata retriever then reads by path. The duration comes from MediaMetadataRetriever and the
 * other fields from MediaFileUtils.probeVideoInfo. After that, updateSquare is given the
 * resolution.
 */
package app.media;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;

import app.resources.VideoInfo;

/**
 * Turns a video picked in another app into a VideoInfo that the editors can work on.
 */
public class MediaUriResolver {

    /**
     * Copies the video into the temp folder: name is that copy, path its title. Size, duration and
     * resolution are read from the copy. Returns an empty VideoInfo when the copy fails.
     */
    public static VideoInfo resolve(Context context, Uri uri) {
        VideoInfo videoInfo = new VideoInfo();
        String copy = MediaFileUtils.copySelectedVideoToTempFolder(context, uri);
        // A null copy path means the copy failed, and the caller gets a VideoInfo with nothing
        // set.
        if (copy == null) {
            return videoInfo;
        }
        File file = new File(copy);
        videoInfo.name = copy;
        videoInfo.path = file.getName();
        videoInfo.title = file.getName();
        videoInfo.uri = uri;
        videoInfo.size = file.length();
        videoInfo.setFileSize(file.length());
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(copy);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                // The retriever gives the duration as a decimal string of milliseconds; for
                // example, 12345 is about 12 s.
                videoInfo.setDuration(Long.parseLong(duration));
            }
            retriever.release();
        } catch (Exception ignored) {
            // The duration stays unknown; the editors read it from their players.
        }
        // Runs only after the fields above are set, because it works on this same VideoInfo.
        // updateSquare then reads whatever resolution the object holds after the probe.
        MediaFileUtils.probeVideoInfo(videoInfo);
        videoInfo.updateSquare(videoInfo.resolution);
        return videoInfo;
    }
}
