/*
 * Stand-in for FFmpegKit's stream information (com.arthenica.ffmpegkit): one stream of ffprobe's
 * report.
 */
package com.arthenica.ffmpegkit;

import org.json.JSONObject;

public class StreamInformation {

    private final JSONObject stream;

    StreamInformation(JSONObject stream) {
        this.stream = stream;
    }

    /** The picture width of a video stream, or null for other streams. */
    public Long getWidth() {
        return stream.has("width") ? stream.optLong("width") : null;
    }

    /** The picture height of a video stream, or null for other streams. */
    public Long getHeight() {
        return stream.has("height") ? stream.optLong("height") : null;
    }

    /** The stream's bit rate in bit/s, or null when ffprobe gave none. */
    public String getBitrate() {
        return stream.has("bit_rate") ? stream.optString("bit_rate") : null;
    }
}
