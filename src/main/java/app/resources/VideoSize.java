/*
 * An immutable pixel width and height, as FFmpegHelper.getVideoSize builds it from ffprobe's
 * stream data.
 */
package app.resources;

/**
 * A video's picture size in pixels.
 */
public class VideoSize {

    private final int width;
    private final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
