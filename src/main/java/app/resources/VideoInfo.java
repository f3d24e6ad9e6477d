/*
 * A serializable record of one video's path, name, duration, size and resolution. The setters turn
 * raw milliseconds and bytes into display text. Orientation and squareness are derived by parsing
 * a "WxH" resolution string. The uri is transient and is lost on serialization.
 */
package app.resources;

import android.graphics.Point;
import android.net.Uri;

import java.io.Serializable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VideoInfo implements Serializable {

    public long size, duration = 0, startTime = 0;

    public String path,durationText,name,sizeText;

    public String title, resolution;
    /**
     * Because it is transient, this field is null after deserialization.
     */
    public transient Uri uri;

    public int orientation;

    public boolean portrait;

    public boolean square;

    public boolean large = false;


    /**
     * The copy leaves uri, title, orientation and large at their defaults.
     */
    public VideoInfo copy() {
        VideoInfo res = new VideoInfo();
        res.size = this.size;
        res.path = this.path;
        res.name = this.name;
        res.startTime = this.startTime;
        res.durationText = this.durationText;
        res.duration = this.duration;
        res.sizeText = this.sizeText;
        res.resolution = this.resolution;
        res.portrait = this.portrait;
        res.square = this.square;
        return res;
    }

    public Point getResolutionPoint() {
        // Splits on 'x' first and falls back to '×'. For example, "1920×1080" has no 'x', so the
        // else branch returns (1920, 1080). A null or malformed string throws.
        if (resolution.split("x").length > 1) {
          int width = Integer.parseInt(resolution.split("x")[0]);
            int height = Integer.parseInt(resolution.split("x")[1]);
            return new Point(width, height);
        } else {
            int width = Integer.parseInt(resolution.split("\u00d7")[0]);
            int height = Integer.parseInt(resolution.split("\u00d7")[1]);
            return new Point(width, height);
        }


    }

    public void setDuration(long d) {
        this.duration = d;
        // Example: 3725000 ms gives hours 1, minutes 62 − 60 = 2 and seconds 3725 − 3720 = 5, so
        // the text is "01:02:05". Hours are not capped, so 100 or more hours prints three digits.
        this.durationText = String.format(Locale.US, "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(d),
                TimeUnit.MILLISECONDS.toMinutes(d) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(d)),
                TimeUnit.MILLISECONDS.toSeconds(d) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(d)));
    }

    /**
     * The input is in bytes, and integer division truncates. For example, 52428800 bytes becomes
     * 51200 Kb, then 50 Mb, so large becomes true. 1048575 bytes stays at "1023 Kb".
     */
    public void setFileSize(long s) {
        long size = s / 1024;
        if (size >= 1024) {
            size /= 1024;
            sizeText = size + " Mb";
            this.large = size >= 50;
        } else {
            sizeText = size + " Kb";
        }
    }

    public void updatePortrait(String resolution) {
        try {
            // Parses the resolution field. Any failure leaves portrait unchanged.
            Point res = getResolutionPoint();
            portrait = res.y > res.x;
        } catch (Exception ignored) {}
    }


    public void updateSquare(String resolution) {
        try {
            // Only 'x' is accepted as the separator, and sides within 2 pixels of each other count
            // as square. For example, 1080x1082 gives diff 2, so square becomes true. A '×' string
            // throws, leaving square unchanged.
            int width = Integer.parseInt(resolution.split("x")[0]);
            int height = Integer.parseInt(resolution.split("x")[1]);
            int diff = Math.abs(width - height);
            square =  diff <= 2;
        } catch (Exception ignored) {}
    }

}
