/*
 * Finds a name to show for a picked file by asking the content provider first and falling back to
 * the Uri itself.
 */
package app.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * Names of picked files.
 */
public class FileNameUtils {

    /**
     * The display name of a content Uri, or the last path segment of any other Uri; null when
     * neither is known.
     */
    public static String getFileName(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // Only the display name column is requested, so it is column 0 below.
            // Try-with-resources closes the cursor and skips it when it is null.
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (Exception ignored) {
                // Providers that can't be queried fall back to the path.
            }
        }
        return uri.getLastPathSegment();
    }
}
