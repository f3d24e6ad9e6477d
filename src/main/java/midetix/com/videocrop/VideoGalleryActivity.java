package midetix.com.videocrop;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zipoapps.premiumhelper.PremiumHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.reactivex.Single;
import logging.ErrorLogger;
import io.reactivex.android.schedulers.AndroidSchedulers;
import app.media.MediaFileUtils;
import app.media.MimeTypes;
import app.media.PremiumFacade;
import app.resources.BaseCropActivity;
import app.resources.VideoInfo;
import io.reactivex.schedulers.Schedulers;

/**
 * Lists device videos from MediaStore, newest modified first, optionally limited to the folders
 * passed in the "showInDirectoryOnly" extra. Outside that mode a tap picks a video and returns it
 * as this activity's result.
 */
public class VideoGalleryActivity extends BaseCropActivity {

    /**
     * The same list instance is handed to VideoListAdapter, so removing a row there also shrinks
     * this list and positions stay aligned between the two.
     */
    ArrayList<VideoInfo> videos = null;
    private boolean refreshNeeded = false;

    private int playerRequestCode = 123;
    /**
     * Holds wall-clock milliseconds. onResume treats any value above 1000 as a pending tick, shows
     * the prompt once and resets it to 0.
     */
    private long lastTickTime = 0;

    private Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            lastTickTime = new Date().getTime();
        }
    };
    /**
     * Request codes must stay distinct from 123, 6891 and 6892 so onActivityResult can tell the
     * results apart.
     */
    private final int shareRequestCode = 6890;
    private VideoListAdapter adapter;
    private final int enhanceRequestCode = 6891;

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            showOptionsDialog(position);
            return true;
        }
    };

    /**
     * Builds one VideoInfo per MediaStore row. Field use: size holds the row _ID, path holds
     * TITLE, title holds DISPLAY_NAME (with extension), and startTime holds DATE_MODIFIED in
     * seconds. A null cursor yields an empty list.
     */
    @SuppressLint("Range")
    private ArrayList<VideoInfo> queryVideos() {
        ArrayList<VideoInfo> videos = new ArrayList<>();
        String whereClause = null;
        // With no directory filter the selection is null and there are no arguments.
        String[] whereArgs = {};
        if (getIntent().hasExtra("showInDirectoryOnly")) {
            Pair<String, String[]> clause = buildDirectoryFilter();
            whereClause = clause.first;
            whereArgs = clause.second;
        }
        String[] projections = {MediaStore.Video.Media._ID, MediaStore.Video.Media.RESOLUTION, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.DISPLAY_NAME};
        String orderBy = MediaStore.Video.Media.DATE_MODIFIED + " DESC";
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projections, whereClause, whereArgs, orderBy);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    VideoInfo vid = new VideoInfo();
                    vid.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                    // The content URI is built from the _ID kept in size, and the adapter also
                    // uses that value as the item id.
                    vid.uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, vid.size);
                    vid.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                    vid.startTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                    vid.setDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
                    vid.resolution = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION));
                    vid.updatePortrait(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION)));
                    vid.updateSquare(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION)));
                    vid.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                    if (cursor.getColumnIndex(MediaStore.Video.Media.SIZE) != -1) {
                        vid.setFileSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
                    }
                    // Only rows with a size above 0 are listed, so zero-byte entries are dropped.
                    if (cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)) > 0) {
                        videos.add(vid);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return videos;
    }

    /**
     * Produces one "like ?" term per directory and column, all joined with OR, and exactly one
     * argument per placeholder. Only the folder's last name segment is matched. For example,
     * {"/sdcard/Movies/Crops"} with scoped storage gives "RELATIVE_PATH like ? or DATA like ?"
     * with "%/Crops/%" twice, so any folder named Crops matches.
     */
    private Pair<String, String[]> buildDirectoryFilter() {
        String[] directories = getIntent().getStringArrayExtra("showInDirectoryOnly");
        String[] filters;
        if (MediaFileUtils.isScopedStorageAvailable()) {
            filters = new String[]{MediaStore.Video.Media.RELATIVE_PATH, MediaStore.Video.Media.DATA};
        } else {
            filters = new String[]{MediaStore.Video.Media.DATA};
        }
        List<String> selectionTerms = new ArrayList<>();
        List<String> selectionArgs = new ArrayList<>();
        for (String directory : directories) {
            File folder = new File(directory);
            for (int j = 0; j < filters.length; j++) {
                selectionTerms.add(filters[j] + " like ?");
                selectionArgs.add("%" + File.separator + folder.getName() + File.separator + "%");
            }
        }
        String whereClause = TextUtils.join(" or ", selectionTerms);
        return new Pair<>(whereClause, selectionArgs.toArray(new String[0]));
    }

    private ProgressDialog progressDialog;

    /**
     * Does nothing when the dialog was never created or is already hidden. It runs from each
     * background task's doFinally and from onDestroy.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void handleItemMenu(final int position) {
        showOptionsDialog(position);
    }

    /**
     * Copies the video into a temp folder and returns that path. Callers run it on the IO
     * scheduler.
     */
    private String getVideoPath(VideoInfo vid) throws Exception {
        return MediaFileUtils.copySelectedVideoToTempFolder(this, vid.uri);
    }

    /**
     * Works on vid.copy() so the listed entry's name is not replaced by the temp path.
     */
    private void openEnhancedCopy(VideoInfo vid, String path) throws Exception {
        VideoInfo copy = vid.copy();
        copy.name = path;
        startEnhance(copy);
    }

    private String getVideoPathAt(int position) throws Exception {
        VideoInfo vid = videos.get(position);
        return MediaFileUtils.copySelectedVideoToTempFolder(this, vid.uri);
    }

    /**
     * Mutates the listed entry in place: uri is cleared and name becomes the temp file path.
     * Receivers read the file from name, as VideoPlayerActivity does.
     */
    private void returnSelectedVideo(int position, String path) throws Exception {
        videos.get(position).uri = null;
        videos.get(position).name = path;
        Intent i = new Intent();
        i.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", videos.get(position));
        setResult(RESULT_OK, i);
        finish();
    }

    private static void dismissDialog(DialogInterface dialogInterface, int j) {
        dialogInterface.dismiss();
    }

    /**
     * A failed delete is only logged; the row is removed from the list either way.
     */
    private void deleteVideo(VideoInfo video, int position, DialogInterface dialog, int i) {
        try {
            MimeTypes.INSTANCE.deleteMedia(this, video.uri);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        refreshNeeded = true;
        ListView list = findViewById(R.id.list);
        VideoListAdapter adapter = (VideoListAdapter) list.getAdapter();
        adapter.removeItem(position);
        dialog.dismiss();
    }

    /**
     * titleInputText is the new display name with extension, and inputText is the bare title. On
     * API 30+ the media is renamed in place, which relies on write access granted earlier. Below
     * 30 the video is copied into the Movies folder under the new name, the original is deleted
     * and uri is switched. A null copy result returns null and leaves the original untouched.
     */
    private VideoInfo renameVideo(VideoInfo video, String titleInputText, String inputText) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            MimeTypes.INSTANCE.renameMedia(this, video.uri, titleInputText, inputText);
        } else {
            Uri copyUri = MediaFileUtils.copyFileToMoviesFolder(this, video.uri, titleInputText);
            if (copyUri == null) {
                return null;
            }
            getContentResolver().delete(video.uri, null, null);
            video.uri = copyUri;
        }

        video.path = inputText;
        video.title = titleInputText;
        return video;
    }

    /**
     * renameVideo mutates the same VideoInfo that sits in videos, so a redraw is enough to show
     * the new name.
     */
    private void onVideoUpdated(VideoInfo vid) throws Exception {
        refreshNeeded = true;
        ListView list = findViewById(R.id.list);
        VideoListAdapter adapter = (VideoListAdapter) list.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Matches the tapped entry by its label text, so the delete and rename labels must differ.
     */
    private void onOptionSelected(ArrayAdapter<String> arrayAdapter, int position, DialogInterface dialog, int which) {
        String option = arrayAdapter.getItem(which);
        if (option != null) {
            if (option.equals(getString(R.string.options_delete))) {
                confirmDelete(position);
            } else if (option.equals(getString(R.string.options_rename))) {
                selectedVideo = videos.get(position);
                // On API 30+ the rename dialog opens only after write access comes back granted in
                // onActivityResult (request 6892).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    MimeTypes.INSTANCE.requestWriteAccess(this, selectedVideo.uri);
                } else {
                    showRenameDialog();
                }
            }
        }
    }

    private static void cancelDialog(DialogInterface dialog, int i) {
        dialog.cancel();
    }

    /**
     * Appends the current extension, taken from the last '.' in selectedVideo.title, which
     * therefore must contain one. For example, "clip.mp4" with input "holiday" becomes
     * "holiday.mp4".
     */
    private void confirmRename(EditText inputText, AlertDialog dialog, View v) {
        String titleInputText = inputText.getText().toString();
        String ext = selectedVideo.title.substring(selectedVideo.title.lastIndexOf("."));
        titleInputText += ext;

        // Returning here keeps the dialog open with the error shown; it is dismissed only on
        // success.
        if (MediaFileUtils.existsInMoviesFolder(this, titleInputText)) {
            inputText.setError(getString(R.string.rename_error));
            return;
        }

        refreshNeeded = true;
        renameInBackground(selectedVideo, inputText.getText().toString(), titleInputText);
        dialog.dismiss();
    }

    /**
     * Setting the listener on the shown button replaces the default one that always dismisses, so
     * a rejected name keeps the dialog open.
     */
    private void setupRenameButton(AlertDialog dialog, EditText inputText, DialogInterface di) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> confirmRename(inputText, dialog, v));
    }

    /**
     * When no videos are found, the adapter stays null (onResume checks for that) and the empty
     * card and ad banner are shown instead. The play button label defaults to set_as_avatar.
     */
    private void setupList() {
        videos = queryVideos();
        if (videos.size() > 0) {
            adapter = new VideoListAdapter(this, videos, this::handleItemMenu, getIntent().hasExtra("playButtonActionText") ? getIntent().getStringExtra("playButtonActionText") : getString(R.string.set_as_avatar));
            ((ListView) findViewById(R.id.list)).setAdapter(adapter);

            ((ListView) findViewById(R.id.list)).setFastScrollEnabled(false);
        } else {
            findViewById(R.id.list).setVisibility(View.GONE);
            findViewById(R.id.empty_list_textview).setVisibility(View.GONE);
            findViewById(R.id.no_video_card).setVisibility(View.VISIBLE);
            findViewById(R.id.ad_banner).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Captures the VideoInfo now; position is reused on confirm to remove the row.
     */
    private void confirmDelete(int position) {
        VideoInfo videoInfo = videos.get(position);
        AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
        alert_box.setTitle(R.string.options_delete);
        alert_box.setMessage(String.format(getString(R.string.delete_confirmation), videoInfo.path));
        alert_box.setPositiveButton(R.string.delete_question_yes, (dialog, which) -> deleteVideo(videoInfo, position, dialog, which));

        alert_box.setNegativeButton(R.string.delete_question_no, (dialog, which) -> dismissDialog(dialog, which));
        alert_box.show();
    }

    @SuppressLint("CheckResult")
    private void renameInBackground(VideoInfo vid, String inputText, String titleInputText) {
        showProgress();
        Single.fromCallable(() -> renameVideo(vid, titleInputText, inputText)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doFinally(this::dismissProgress).subscribe(this::onVideoUpdated, ErrorLogger::logError);
    }

    private void showOptionsDialog(int position) {
        AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item);
        arrayAdapter.add(getString(R.string.options_delete));
        arrayAdapter.add(getString(R.string.options_rename));

        alert_box.setAdapter(arrayAdapter, (dialog, which) -> onOptionSelected(arrayAdapter, position, dialog, which));
        alert_box.show();
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * The field is prefilled with the current title and fully selected, so typing replaces it. The
     * OK handler is attached in setupRenameButton.
     */
    private void showRenameDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.options_rename);
        dialogBuilder.setMessage(R.string.rename_new_name);
        final EditText inputText = new EditText(this);
        inputText.setInputType(InputType.TYPE_CLASS_TEXT);
        inputText.setText(selectedVideo.path);
        inputText.selectAll();
        dialogBuilder.setView(inputText);
        dialogBuilder.setPositiveButton(R.string.alert_ok, null);
        dialogBuilder.setNegativeButton(R.string.alert_cancel, (dialog, which) -> cancelDialog(dialog, which));
        final AlertDialog dialog = dialogBuilder.create();
        // getButton returns null until the dialog is shown, hence the wiring in the show listener.
        dialog.setOnShowListener(shownDialog -> setupRenameButton(dialog, inputText, shownDialog));
        dialog.show();
    }

    /**
     * A RESULT_OK from the enhance screen is forwarded as this activity's result in
     * onActivityResult.
     */
    private void startEnhance(VideoInfo vid) {
        Intent enhanceIntent = new Intent(this, EnhanceVideoActivity.class);
        enhanceIntent.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", vid);
        startActivityForResult(enhanceIntent, enhanceRequestCode);
    }

    private VideoInfo selectedVideo;

    /**
     * Non-purchasers get the premium offer instead. For purchasers a copy failure is only printed
     * and nothing opens.
     */
    @SuppressLint("CheckResult")
    public void onEnhanceClicked(int position) {
        if (PremiumHelper.getInstance().hasActivePurchase()) {
            VideoInfo vid = videos.get(position);
            showProgress();
            Single.fromCallable(() -> getVideoPath(vid)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doFinally(this::dismissProgress).subscribe(path -> openEnhancedCopy(vid, path), Throwable::printStackTrace);
        } else {
            PremiumHelper.getInstance().showPremiumOffering(this, "video_gallery_activity");
        }
    }

    /**
     * Shares the content URI. Whatever the share result, onActivityResult shows an interstitial
     * afterwards.
     */
    public void shareVideo(int position) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        try {
            shareIntent.putExtra(Intent.EXTRA_STREAM, videos.get(position).uri);
            startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.share_video)), shareRequestCode);
        } catch (IllegalArgumentException e) {
            Toast.makeText(this, R.string.share_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * In directory mode the tap opens the internal player on the content URI. Otherwise it acts as
     * a pick: the video is copied to a temp file, returned, and the activity finishes.
     */
    @SuppressLint("CheckResult")
    public void playVideo(int position) {
        if (getIntent().hasExtra("showInDirectoryOnly")) {
            try {
                Intent playIntent = new Intent(this, VideoPlayerActivity.class);
                playIntent.setDataAndType(videos.get(position).uri, "video/*");
                startActivityForResult(playIntent, playerRequestCode);
            } catch (ActivityNotFoundException e) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("");
                alertDialog.setMessage(getString(R.string.no_player_found));
                alertDialog.show();
            }
        } else {
            showProgress();
            Single.fromCallable(() -> getVideoPathAt(position)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doFinally(this::dismissProgress).subscribe(path -> returnSelectedVideo(position, path), ErrorLogger::logError);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 6892: write access to the selected video was granted, continue with renaming
        if (requestCode == MimeTypes.REQUEST_WRITE_ACCESS && resultCode == RESULT_OK) {
            showRenameDialog();
        } else if (requestCode == shareRequestCode) {
            PremiumFacade.showInterstitialAd(this);
        } else if (requestCode == enhanceRequestCode && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * The list is built only when external storage is mounted. Otherwise a non-cancelable dialog
     * finishes the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // requestWindowFeature must run before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_gallery);

            setupList();

            findViewById(R.id.refreshImageView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            if (getIntent() != null && getIntent().hasExtra("headerTitle")) {
                ((TextView) this.findViewById(R.id.header_title_textview)).setText(getIntent().getStringExtra("headerTitle"));
                ((TextView) this.findViewById(R.id.empty_list_textview)).setText(getString(R.string.set_as_avatar_description));
            }
            // Re-shows the prompt after recreation when saved state records it as shown.
            if (savedInstanceState != null && savedInstanceState.containsKey("APP_RATER_SHOWN_DIALOG")) {
                if (savedInstanceState.getBoolean("APP_RATER_SHOWN_DIALOG")) {
                    PremiumFacade.showHappyMomentPrompt(this, 500);
                }
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.no_gallery);
            builder.setMessage(R.string.usb_host_msg).setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(lastTickTime > 1000L) {
            lastTickTime = 0L;
            PremiumFacade.showHappyMomentPrompt(this, 500);
        }
        // Purchasers get the premium label hidden; the adapter redraws only if this changes.
        if (adapter != null) {
            adapter.setActionsHidden(PremiumHelper.getInstance().hasActivePurchase());
        }
    }
}
