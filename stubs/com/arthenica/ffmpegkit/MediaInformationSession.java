/*
 * Stand-in for FFmpegKit's probe session (com.arthenica.ffmpegkit).
 */
package com.arthenica.ffmpegkit;

public class MediaInformationSession {

    private final MediaInformation mediaInformation;

    MediaInformationSession(MediaInformation mediaInformation) {
        this.mediaInformation = mediaInformation;
    }

    /** What ffprobe reported, or null when it failed. */
    public MediaInformation getMediaInformation() {
        return mediaInformation;
    }
}
