/*
 * Stand-in for FFmpegKit's media information (com.arthenica.ffmpegkit): the streams of ffprobe's
 * JSON report.
 */
package com.arthenica.ffmpegkit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MediaInformation {

    private final List<StreamInformation> streams = new ArrayList<>();

    MediaInformation(String json) throws JSONException {
        JSONArray array = new JSONObject(json).optJSONArray("streams");
        for (int i = 0; array != null && i < array.length(); i++) {
            streams.add(new StreamInformation(array.getJSONObject(i)));
        }
    }

    public List<StreamInformation> getStreams() {
        return streams;
    }
}
