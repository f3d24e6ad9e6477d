/*
 * Provides an in-test media store for video rows, backed by an in-memory SQLite table and a
 * temporary folder of real files. install registers it for the MediaStore authority, so the app's
 * resolver calls on media URIs reach query, insert, update, delete, getType, call and openFile.
 * insert stores a row and derives its title and file path. add then moves a test video to that
 * path. file, savedVideo, delete and openFile all find a row's file through its _data column, and
 * where lets a numeric last URI segment pick one row by id.
 */
package midetix.com.videocrop;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The device's media store for tests (Robolectric has none): video rows in SQLite, each with a
 * real file under a temporary folder, found by relative path and display name as on a device.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * _id is autoincrement, so every insert gets a fresh id, and insert puts that id into the URI
     * it returns; _data holds the absolute path of the row's file.
     */
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, title TEXT, "
            + "relative_path TEXT, mime_type TEXT, _data TEXT, duration INTEGER, _size INTEGER, resolution TEXT, "
            + "date_modified INTEGER";

    private SQLiteDatabase db;
    private File root;

    /**
     * Robolectric creates the provider and runs onCreate, so the table and folder exist before any
     * test inserts.
     */
    static FakeMediaStore install() {
        return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so rows vanish with the provider and each test
        // starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (" + COLUMNS + ")");
        try {
            root = java.nio.file.Files.createTempDirectory("media").toFile();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Works on a copy so the caller's values are not changed by the normalising below.
        ContentValues row = new ContentValues(values);
        String path = row.getAsString("relative_path");
        // Adds a trailing slash so "DCIM" and "DCIM/" store the same path, and savedVideo's exact
        // match on "Movies/Video Crop/" holds.
        if (path != null && !path.endsWith("/")) {
            row.put("relative_path", path + "/");
        }
        String name = row.getAsString("_display_name");
        // The title is the display name up to its last dot, so "second.mp4" gets "second"; a name
        // with no dot is kept whole, and an explicit title wins.
        if (!row.containsKey("title") && name != null) {
            row.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        }
        // The file path is root + relative_path + name, e.g. <root>/DCIM/first.mp4; the file
        // itself is not created here.
        row.put("_data", new File(root, row.getAsString("relative_path") + name).getAbsolutePath());
        row.put("date_modified", System.currentTimeMillis() / 1000);
        // Always answers with an external video URI carrying the new id, whatever URI was passed
        // in.
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, db.insert("video", null, row));
    }

    /** Adds a video file as the device's scanner would. */
    Uri add(File video, String relativePath, String resolution, long durationMs) {
        // The row must be inserted before the file moves, because the target path only exists once
        // insert has derived _data.
        ContentValues values = new ContentValues();
        values.put("_display_name", video.getName());
        values.put("relative_path", relativePath);
        values.put("mime_type", "video/mp4");
        values.put("resolution", resolution);
        values.put("duration", durationMs);
        values.put("_size", video.length());
        Uri uri = insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        File file = file(uri);
        file.getParentFile().mkdirs();
        // Moves the video rather than copying it, so the passed File no longer exists at its old
        // place.
        video.renameTo(file);
        return uri;
    }

    /** The video that the app saved in Movies/<app name>, or null. */
    File savedVideo() {
        // Only the first matching row is returned when several lie in that folder.
        try (Cursor cursor = db.query("video", new String[]{"_data"}, "relative_path = ?",
                new String[]{"Movies/Video Crop/"}, null, null, null)) {
            return cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
        }
    }

    /** The file behind a row, or null. */
    File file(Uri uri) {
        // Goes through query, so an id in the URI selects that row; a URI without one matches
        // every row and the first is taken.
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            return cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
        }
    }

    /**
     * Example: ".../media/5" with selection "title = ?" gives "_id = 5 AND (title = ?)"; a last
     * segment like "media" is not numeric, so the selection passes through unchanged.
     */
    private String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        String byId = last != null && last.matches("\\d+") ? "_id = " + last : null;
        return byId == null ? selection : selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("video", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("video", values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The file is looked up from the URI alone, before the row is removed, since afterwards
        // its path would be gone.
        File file = file(uri);
        if (file != null) {
            file.delete();
        }
        return db.delete("video", where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The write request of MediaStore.createWriteRequest: a consent screen to open. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, new Intent("consent"), PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A URI with no row fails here with FileNotFoundException instead of opening a path.
        File file = file(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // Creates the parent folders so opening in a write mode can create a file whose folder
        // does not exist yet.
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
