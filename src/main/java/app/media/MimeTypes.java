/*
 * Maps video file extensions to MIME types. That table decides whether a Uri is a video the editor
 * can open and which extension an output should take. The same singleton wraps the ContentResolver
 * calls that delete or rename one MediaStore video. It also makes the write request whose answer
 * arrives in the calling activity's onActivityResult under REQUEST_WRITE_ACCESS. getMimeType gets
 * its ContentResolver from the application instance, so it resolves content Uris only once that
 * instance exists.
 */
package app.media;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentSender;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import logging.ErrorLogger;
import midetix.com.videocrop.VideoCropApplication;

/**
 * The video types the editor takes, and the MediaStore work on one video: delete, rename and the
 * write request that renaming needs from API 30.
 */
public class MimeTypes {

    /**
     * The only instance: the constructor is private and fills the table once.
     */
    public static final MimeTypes INSTANCE = new MimeTypes();

    /** Request code of the write request; VideoGalleryActivity gets its answer. */
    public static final int REQUEST_WRITE_ACCESS = 6892;

    /**
     * Keyed by lower-case extension. mpg and mpeg share video/mpeg, so that type has two keys.
     */
    private final Map<String, String> videoTypes = new HashMap<>();

    private MimeTypes() {
        videoTypes.put("mp4", "video/mp4");
        videoTypes.put("m4v", "video/x-m4v");
        videoTypes.put("3gp", "video/3gpp");
        videoTypes.put("3g2", "video/3gpp2");
        videoTypes.put("mkv", "video/x-matroska");
        videoTypes.put("webm", "video/webm");
        videoTypes.put("mov", "video/quicktime");
        videoTypes.put("avi", "video/x-msvideo");
        videoTypes.put("ts", "video/mp2t");
        videoTypes.put("mpg", "video/mpeg");
        videoTypes.put("mpeg", "video/mpeg");
        videoTypes.put("flv", "video/x-flv");
        videoTypes.put("wmv", "video/x-ms-wmv");
    }

    public Uri uriFromPath(String path) {
        // Gives a file-scheme Uri, for which getMimeType goes by the path's extension alone.
        return Uri.fromFile(new File(path));
    }

    public boolean isSupported(Uri uri) {
        String mimeType = getMimeType(uri);
        // The type must equal one of the table's values exactly. A provider reporting video/mp4
        // passes, while an image type, or a video type missing from the table, fails.
        return mimeType != null && videoTypes.containsValue(mimeType);
    }

    /**
     * The type that a content provider gives, else the type of the file name's extension; null
     * when neither is known.
     */
    public String getMimeType(Uri uri) {
        if (uri == null) {
            return null;
        }
        String name = uri.getLastPathSegment();
        // Without the application instance, a content Uri is judged by its last path segment.
        Context context = VideoCropApplication.getInstance();
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && context != null) {
            String type = context.getContentResolver().getType(uri);
            if (type != null) {
                return type;
            }
            // The provider gave no type, so the display name's extension is tried instead; the
            // name may be null.
            name = FileNameUtils.getFileName(context, uri);
        }
        if (name == null || name.lastIndexOf('.') < 0) {
            return null;
        }
        // Takes the text after the last dot, lower-cased with a fixed locale. Clip.MP4 gives mp4
        // and so video/mp4, while notes.txt gives null.
        return videoTypes.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
    }

    /** The file extension that fits the Uri's type, "mp4" when the type is unknown. */
    public String getExtension(Uri uri) {
        String mimeType = getMimeType(uri);
        // A reverse lookup over the table, in which a null type matches nothing. For video/mpeg
        // either mpg or mpeg may come back, because HashMap iteration order is not defined.
        for (Map.Entry<String, String> entry : videoTypes.entrySet()) {
            if (entry.getValue().equals(mimeType)) {
                return entry.getKey();
            }
        }
        return "mp4";
    }

    public void deleteMedia(Activity activity, Uri uri) {
        activity.getContentResolver().delete(uri, null, null);
    }

    public void renameMedia(Context context, Uri uri, String displayNameWithExt, String title) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, displayNameWithExt);
        values.put(MediaStore.Video.Media.TITLE, title);
        // The display name and the title change in one update call.
        context.getContentResolver().update(uri, values, null, null);
    }

    /** Asks the user to let the app change the video; the answer comes back as 6892. */
    public void requestWriteAccess(Activity activity, Uri uri) {
        // MediaStore.createWriteRequest exists only from API 30, so callers must check the SDK
        // level before calling this.
        PendingIntent request = MediaStore.createWriteRequest(activity.getContentResolver(), Collections.singletonList(uri));
        try {
            // The request code lets the activity's onActivityResult tell this answer apart from
            // others. A failure to launch is only logged.
            activity.startIntentSenderForResult(request.getIntentSender(), REQUEST_WRITE_ACCESS, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            ErrorLogger.error(e);
        }
    }
}
