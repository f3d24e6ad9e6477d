/*
 * Runs one video export from start to finish. On a fresh start it reads the extras of its own
 * launch intent and starts a trim, blur or no-crop-with-effects, enhance or crop foreground
 * service; if a file with the same name is already in the movies folder, it first asks whether to
 * overwrite it. Each service reports back through a PendingIntent from createPendingResult.
 * onActivityResult packs every report into the string resultMessage and into serviceState, and
 * onPostResume turns that string into a progress update, the finished screen or an error dialog.
 * Once progress reaches 100, the on* button handlers copy the output to a temp path on a
 * background thread and finish with result code 99 and a VideoInfo that describes the file. Saved
 * instance state keeps serviceState and all intent extras, so a recreated activity can rebuild its
 * finished screen without starting a second job.
 */
package midetix.com.videocrop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zipoapps.premiumhelper.PremiumHelper;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import logging.ErrorLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import app.resources.BaseCropActivity;
import app.resources.VideoInfo;
import exceptions.ConversionException;
import app.media.MediaFileUtils;
import app.media.PremiumFacade;

/**
 * The launch intent is both the input and the intent each service is started with, because the
 * start methods retarget it with setClass. Any extra put on it here, such as overwrite or
 * exportFile, is therefore seen by the service and is also saved by onSaveInstanceState.
 */
@SuppressWarnings("deprecation")
public class VideoProcessingActivity extends BaseCropActivity {
    /**
     * serviceState is 0 before any report, 1 after a service sends conversion_started, and 2 after
     * a success, an error, or progress of 100 or more. The back handler, exitFromDialog,
     * hideAdPlaceholder and the progress branches of onActivityResult all branch on it, and it is
     * saved under the key serviceStarted. shareRequestCode tags the share chooser so that
     * onActivityResult can time how long the chooser stayed open.
     */
    private int serviceState = 0, shareRequestCode = 123;
    /**
     * Posted once, 90 seconds after a fresh start, to lift the keep-screen-on flag. onDestroy
     * removes it so it cannot run against a torn-down window.
     */
    private Handler handler = new Handler();
    private Runnable releaseScreenOnTask = () -> releaseScreenOn();
    /**
     * Either banner can be null when the inflated layout lacks its id, so every use checks for
     * null first.
     */
    private TextView primaryBanner, secondaryBanner;
    /**
     * Assigned on the last line of onCreate, so nothing earlier in onCreate may read it. The
     * button handlers and dialog callbacks that read it only run after creation has finished.
     */
    private SharedPreferences prefs;
    /**
     * Wall-clock milliseconds at which the share chooser was opened. onActivityResult subtracts it
     * from the time the chooser returns.
     */
    private long shareStartTime = 0;
    /**
     * Set by a conversion_started report and consumed by the next onPostResume, which shows the
     * processing frame once and then clears the flag.
     */
    private boolean conversionStarted;
    private TextView premiumLabel;
    /**
     * Passes data from onActivityResult to onPostResume. The stored forms are success@c or
     * success@t followed by the service text, error@ with an optional code@ and then text,
     * errorpostsample@ with an optional code, error@t, a decimal progress such as 42.7, or a
     * status word passed through unchanged, such as conversion_stopped or uplssuccess.
     * onPostResume empties it after handling every form except the upload and stop words.
     */
    private String resultMessage = "";
    private boolean shared = false;
    /**
     * Set only by exitFromDialog. After that, an errorpostsample report no longer opens its dialog
     * over the finishing screen.
     */
    private boolean isExiting = false;
    /**
     * Created lazily by showProgressDialog and reused for every export. It is dismissed in
     * doFinally and again in onDestroy.
     */
    private ProgressDialog pd = null;
    /**
     * Counts progress reports of exactly 0 percent. Every tenth report updates the waiting message
     * with the count divided by 10, so the 30th such report shows 3.
     */
    private int progressFor0Percent = 0;
    /**
     * Set by startAdAnimation so that onPostResume starts the animation at most once per instance.
     * A restored instance calls startAdAnimation from onCreate, which also sets this flag.
     */
    private boolean adShown = false;

    /**
     * The No button of the start-time overwrite question. It starts the crop service without
     * adding the overwrite or overwritefile extras to the intent.
     */
    private void dismissAndCrop(Dialog d, View v) {
        d.dismiss();
        startCropService();
    }

    /**
     * Subscribes to the export copy and, once the copied path arrives on the main thread, finishes
     * with the cropped-video result. A failure goes only to ErrorLogger, so the activity stays
     * open and the user can try again. The overwrite flag is passed into the result intent
     * unchanged.
     */
    private void runCropTask(boolean overwrite) {
        buildExportTask().subscribe(file -> finishWithCropResult(overwrite, file), ErrorLogger::logError);
    }

    /**
     * Bound to buttonLog when onCreate rebuilds a finished screen from saved state. finish only
     * schedules the teardown, so the notification cancel and the log deletion after it still run.
     */
    private void exitAndClearLog(View v) {
        VideoProcessingActivity.this.finish();
        NotificationManager notificationManager = (NotificationManager) VideoProcessingActivity.this.getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1234555);
        deleteLogFile();
    }

    /**
     * Same flow as runCropTask, ending in the enhanced-video result.
     */
    private void runEnhanceTask(boolean overwrite) {
        buildExportTask().subscribe(file -> finishWithEnhanceResult(overwrite, file), ErrorLogger::logError);
    }

    private void showExitDialogOnClick(View v) {
        showExitDialog();
    }

    /**
     * Passes the activity's own launch intent, retargeted with setClass, to the service, so the
     * service receives every extra present at this moment. The PendingIntent lets the service
     * report to onActivityResult under EnhanceVideoService.PENDING_EVENT_CODE, which shares a
     * decoding branch with the crop, blur and no-crop services.
     */
    private void startEnhanceService() {
        PendingIntent pendingResult = createPendingResult(EnhanceVideoService.PENDING_EVENT_CODE, new Intent(), 0);
        Intent serviceIntent = getIntent();
        serviceIntent.setClass(getApplicationContext(), EnhanceVideoService.class);
        serviceIntent.putExtra("pending_result", pendingResult);
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    private void closeActivity(View v) {
        VideoProcessingActivity.this.finish();
    }

    /**
     * Same hand-off as startEnhanceService, but reports arrive under
     * InstaNoCropVideoService.UNIQUE_JOB_ID. It is reached only through startBlurService when the
     * nocropwitheffects extra is present.
     */
    private void startInstaNoCropService() {
        PendingIntent pendingResult = createPendingResult(InstaNoCropVideoService.UNIQUE_JOB_ID, new Intent(), 0);
        Intent serviceIntent = getIntent();
        serviceIntent.setClass(getApplicationContext(), InstaNoCropVideoService.class);
        serviceIntent.putExtra("pending_result", pendingResult);
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * The Yes button of the start-time overwrite question. It puts overwrite=true and the absolute
     * path of the same-named file on the launch intent before starting the trim, so the service
     * receives both extras. For example, exportDirectory /x and the selected name clip.mp4 give
     * overwritefile /x/clip.mp4.
     */
    private void overwriteAndTrim(Dialog d, File f, View view) {
        d.dismiss();
        getIntent().putExtra("overwrite", true);
        getIntent().putExtra("overwritefile", f.getAbsolutePath());
        startTrimService();
    }

    /**
     * Same flow as runCropTask, ending in the no-crop result.
     */
    private void runNoCropTask(boolean overwrite) {
        buildExportTask().subscribe(file -> finishWithNoCropResult(overwrite, file), ErrorLogger::logError);
    }

    /**
     * The No button: the trim starts with no overwrite extras on the intent.
     */
    private void dismissAndTrim(Dialog d, View v) {
        d.dismiss();
        startTrimService();
    }

    /**
     * Reports come back under TrimVideoService.PENDING_EVENT_CODE. onActivityResult decodes them
     * with the trim codes (6 means error) and marks a success as success@t, which later selects
     * service 2 in showCompletedState.
     */
    private void startTrimService() {
        PendingIntent pendingResult = createPendingResult(TrimVideoService.PENDING_EVENT_CODE, new Intent(), 0);
        Intent serviceIntent = getIntent();
        serviceIntent.setClass(getApplicationContext(), TrimVideoService.class);
        serviceIntent.putExtra("pending_result", pendingResult);
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * Like overwriteAndTrim, but goes through startBlurService, which may start the
     * no-crop-with-effects service instead of the blur service.
     */
    private void overwriteAndBlur(Dialog d, File f, View view) {
        d.dismiss();
        getIntent().putExtra("overwrite", true);
        getIntent().putExtra("overwritefile", f.getAbsolutePath());
        startBlurService();
    }

    /**
     * Same flow as runCropTask, ending in the trimmed-video result.
     */
    private void runTrimTask(boolean overwrite) {
        buildExportTask().subscribe(file -> finishWithTrimResult(overwrite, file), ErrorLogger::logError);
    }

    /**
     * The No button for the blur path, again without the overwrite extras.
     */
    private void dismissAndBlur(Dialog d, View v) {
        d.dismiss();
        startBlurService();
    }

    /**
     * Shows get_premiun_adlayout when PremiumHelper reports no active purchase and hides it
     * otherwise. It runs on every onPostResume, so a change in purchase state takes effect on the
     * next resume.
     */
    private void updateAdVisibility() {
        if (PremiumHelper.getInstance().hasActivePurchase()) {
            findViewById(R.id.get_premiun_adlayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.get_premiun_adlayout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Yes button for the enhance path: adds the overwrite extras and then starts the enhance
     * service.
     */
    private void overwriteAndEnhance(Dialog d, File f, View view) {
        d.dismiss();
        getIntent().putExtra("overwrite", true);
        getIntent().putExtra("overwritefile", f.getAbsolutePath());
        startEnhanceService();
    }

    /**
     * No button for the enhance path: starts the enhance service with no overwrite extras.
     */
    private void dismissAndEnhance(Dialog d, View v) {
        d.dismiss();
        startEnhanceService();
    }

    /**
     * Yes button for the default crop path: adds the overwrite extras and then starts the crop
     * service.
     */
    private void overwriteAndCrop(Dialog d, File f, View view) {
        d.dismiss();
        getIntent().putExtra("overwrite", true);
        getIntent().putExtra("overwritefile", f.getAbsolutePath());
        startCropService();
    }

    /**
     * The Yes button of the post-export question opened by onCrop. With the checkbox ticked, the
     * reminder is turned off, so later exports skip the dialog and reuse the stored
     * pref_video_overwrite, which is true here. With the box unticked, the reminder keeps its
     * previous value. The export finishes through runTrimTask, whose result carries trimmedVideo.
     */
    private void confirmCropOverwrite(View v, Dialog d, View view) {
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox checkBox = v.findViewById(R.id.check_show);
        if (checkBox.isChecked())
            editor.putBoolean("pref_show_overwrite_reminder", false);
        editor.putBoolean("pref_video_overwrite", true);
        editor.apply();
        d.dismiss();
        runTrimTask(true);
    }

    /**
     * The No counterpart. A ticked box keeps the reminder on, and pref_video_overwrite becomes
     * false. Both edits sit on the same editor, so the single apply at the end commits them
     * together.
     */
    private void declineCropOverwrite(View v, Dialog d, View view) {
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox checkBox = v.findViewById(R.id.check_show);
        if (checkBox.isChecked()) {
            editor.putBoolean("pref_show_overwrite_reminder", true);
        }
        editor.putBoolean("pref_video_overwrite", false).apply();
        d.dismiss();
        runTrimTask(false);
    }

    /**
     * Same preference updates as confirmCropOverwrite, ending in runEnhanceTask(true).
     */
    private void confirmEnhanceOverwrite(View v, Dialog d, View view) {
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox checkBox = v.findViewById(R.id.check_show);
        if (checkBox.isChecked())
            editor.putBoolean("pref_show_overwrite_reminder", false);
        editor.putBoolean("pref_video_overwrite", true).apply();
        d.dismiss();
        runEnhanceTask(true);
    }

    /**
     * Same preference updates as declineCropOverwrite, ending in runEnhanceTask(false).
     */
    private void declineEnhanceOverwrite(View v, Dialog d, View view) {
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox checkBox = v.findViewById(R.id.check_show);
        if (checkBox.isChecked()) {
            editor.putBoolean("pref_show_overwrite_reminder", true);
        }
        editor.putBoolean("pref_video_overwrite", false).apply();
        d.dismiss();
        runEnhanceTask(false);
    }

    /**
     * Same preference updates as confirmCropOverwrite, ending in the no-crop export with overwrite
     * set to true.
     */
    private void confirmNoCropOverwrite(View v, Dialog d, View view) {
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox checkBox = v.findViewById(R.id.check_show);
        if (checkBox.isChecked())
            editor.putBoolean("pref_show_overwrite_reminder", false);
        editor.putBoolean("pref_video_overwrite", true).apply();
        d.dismiss();
        runNoCropTask(true);
    }

    /**
     * Same preference updates as declineCropOverwrite, ending in the no-crop export with overwrite
     * set to false.
     */
    private void declineNoCropOverwrite(View v, Dialog d, View view) {
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox checkBox = v.findViewById(R.id.check_show);
        if (checkBox.isChecked()) {
            editor.putBoolean("pref_show_overwrite_reminder", true);
        }
        editor.putBoolean("pref_video_overwrite", false).apply();
        d.dismiss();
        runNoCropTask(false);
    }

    /**
     * Each closeAfter* handler below is the only button of one error dialog built in onPostResume.
     * Each one sets RESULT_CANCELED and finishes; the dialogs are not cancelable, so this button
     * is the way out.
     */
    private void closeAfterSampleSpaceError(DialogInterface dialog, int which) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void closeAfterSampleCorruptError(DialogInterface dialog, int which) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void closeAfterSampleError(DialogInterface dialog, int which) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void closeAfterTrimError(DialogInterface dialog, int which) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void closeAfterTempError(DialogInterface dialog, int which) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void closeAfterExtensionError(DialogInterface dialog, int which) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void closeAfterPlaybackError(DialogInterface dialog, int which) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void closeAfterSpaceError(DialogInterface dialog, int which) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void closeAfterCorruptError(DialogInterface dialog, int which) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void closeAfterDeviceError(DialogInterface dialog, int which) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void closeAfterAlreadyCroppedError(DialogInterface dialog, int which) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Bound to buttonLog by restoreAfterRetry. It takes the same steps as exitAndClearLog: finish,
     * cancel notification 1234555 and delete the log.
     */
    private void exitAndClearLogOnClick(View v) {
        VideoProcessingActivity.this.finish();
        NotificationManager notificationManager = (NotificationManager) VideoProcessingActivity.this.getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1234555);
        deleteLogFile();
    }

    /**
     * The send button of the generic-error dialog, shown only when a network is available. Instead
     * of closing, it switches to the finished layout and sets serviceState to 2, so back finishes
     * at once when the spinner reads 0 or 100. It then rebinds buttonLog to exit and clear the
     * log, sets RESULT_CANCELED, and opens the mail chooser with the log attached.
     */
    private void restoreAfterRetry(DialogInterface dialog, int which) {
        serviceState = 2;
        findViewById(R.id.framevideotrim).setVisibility(View.GONE);
        findViewById(R.id.buttonLog).setVisibility(View.VISIBLE);
        if (!PremiumHelper.getInstance().hasActivePurchase()) {
            if (premiumLabel != null && premiumLabel.getVisibility() == View.VISIBLE)
                premiumLabel.setVisibility(View.GONE);
            if (secondaryBanner != null)
                secondaryBanner.setVisibility(View.VISIBLE);
            showAdPlaceholderIfNeeded();
        }
        if (!PremiumHelper.getInstance().hasActivePurchase())
            if (primaryBanner != null)
                primaryBanner.setVisibility(View.GONE);
        setResult(Activity.RESULT_CANCELED);
        findViewById(R.id.buttonLog).setOnClickListener(this::exitAndClearLogOnClick);
        sendLogByEmail();
    }

    /**
     * The other button of that dialog. It removes the log so a later session does not attach stale
     * output, then closes with RESULT_CANCELED.
     */
    private void deleteLogAndClose(DialogInterface dialog, int which) {
        File logFile = new File(getExternalFilesDir(null), "video_crop.log");
        if (logFile.exists())
            logFile.delete();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void closeAfterUploadError(DialogInterface dialog, int which) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Used only by onTrim. Unlike the other confirm methods, it stores pref_crop_overwrite, which
     * only onTrim and its decline counterpart read, and it finishes through runCropTask, whose
     * result carries croppedVideo.
     */
    private void confirmTrimCropOverwrite(View v, Dialog d, View view) {
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox checkBox = v.findViewById(R.id.check_show);
        if (checkBox.isChecked())
            editor.putBoolean("pref_show_overwrite_reminder", false);
        editor.putBoolean("pref_crop_overwrite", true).apply();
        d.dismiss();
        runCropTask(true);
    }

    /**
     * The overwrite value is read back right after it is written. SharedPreferences.apply updates
     * the in-memory copy at once, so getBoolean returns the false just stored and
     * runCropTask(false) runs. With the box ticked, apply runs twice on the same editor, once
     * after each put.
     */
    private void declineTrimCropOverwrite(View v, Dialog d, View view) {
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox checkBox = v.findViewById(R.id.check_show);
        if (checkBox.isChecked())
            editor.putBoolean("pref_show_overwrite_reminder", true).apply();

        editor.putBoolean("pref_crop_overwrite", false).apply();
        d.dismiss();
        runCropTask(prefs.getBoolean("pref_crop_overwrite", true));
    }

    /**
     * Bound to buttonLog by showCompletedState once a job has finished.
     */
    private void exitAndClearLogOnDone(View v) {
        VideoProcessingActivity.this.finish();
        NotificationManager notificationManager = (NotificationManager) VideoProcessingActivity.this.getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1234555);
        deleteLogFile();
    }

    /**
     * Builds the result for the calling screen: code 99 with blurredVideo set, and the temp-copy
     * path used as both overwritefile and VideoInfo.name. The duration converts trimDuration from
     * seconds to milliseconds, so 12.5 becomes 12500, and it is 0 when the extra is absent. When a
     * crop box was passed, square is true if width and height differ by at most 2: 720 and 718
     * give true, 720 and 1280 give false. Otherwise square is copied from the incoming VideoInfo.
     */
    private void finishWithBlurResult(boolean overwrite, String file) throws Exception {
        Intent i = new Intent();
        i.putExtra("overwrite", overwrite);
        i.putExtra("overwritefile", file);
        i.putExtra("blurredVideo", true);
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.name = file;
        videoInfo.duration = (long) (getIntent().getFloatExtra("trimDuration", 0) * 1000);
        if (getIntent().hasExtra("CropAreaYPosition")) {
            float cropWidth = getIntent().getFloatExtra("CropAreaWidth", 0);
            float cropHeight = getIntent().getFloatExtra("CropAreaHeight", 0);
            videoInfo.square = (Math.abs(cropWidth - cropHeight) <= 2);
        } else if (getIntent().hasExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO"))
            videoInfo.square = ((VideoInfo) getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).square;
        i.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", videoInfo);
        setResult(99, i);
        finish();
    }

    /**
     * Static accessor that the anonymous back callback uses to read the live field.
     */
    static int getServiceState(VideoProcessingActivity activity) {
        return activity.serviceState;
    }

    /**
     * Unlike the trim, blur and enhance results, duration comes from the incoming VideoInfo rather
     * than from trimDuration. When the extra is missing, previous is null and the catch leaves the
     * duration unset. square follows the same crop-box rule as finishWithBlurResult, and name is
     * set last to the temp-copy path.
     */
    private void finishWithCropResult(boolean overwrite, String file) throws Exception {
        Intent i = new Intent();
        i.putExtra("overwrite", overwrite);
        i.putExtra("croppedVideo", true);
        i.putExtra("overwritefile", file);
        VideoInfo videoInfo = new VideoInfo();
        try {
            VideoInfo previous = (VideoInfo) getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
            videoInfo.setDuration(previous.duration);
        } catch (Exception e) {
            // the duration is optional
        }
        if (getIntent().hasExtra("CropAreaYPosition")) {
            float cropWidth = getIntent().getFloatExtra("CropAreaWidth", 0);
            float cropHeight = getIntent().getFloatExtra("CropAreaHeight", 0);
            videoInfo.square = (Math.abs(cropWidth - cropHeight) <= 2);
        } else if (getIntent().hasExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO"))
            videoInfo.square = ((VideoInfo) getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).square;
        videoInfo.name = file;
        i.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", videoInfo);
        setResult(99, i);
        finish();
    }

    /**
     * Static entry point that lets the back callback open the exit dialog.
     */
    static void showExitDialogFor(VideoProcessingActivity activity) {
        activity.showExitDialog();
    }

    /**
     * Sets only name and a duration derived from trimDuration; this result carries no square value
     * at all.
     */
    private void finishWithEnhanceResult(boolean overwrite, String file) throws Exception {
        Intent i = new Intent();
        i.putExtra("overwrite", overwrite);
        i.putExtra("overwritefile", file);
        i.putExtra("enhanceVideo", true);
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.name = file;
        videoInfo.duration = (long) (getIntent().getFloatExtra("trimDuration", 0) * 1000);
        i.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", videoInfo);
        setResult(99, i);
        finish();
    }

    /**
     * Static entry point that lets the back callback delete the log.
     */
    static void clearLogFor(VideoProcessingActivity activity) {
        activity.deleteLogFile();
    }

    /**
     * Reuses the incoming VideoInfo object instead of building a new one, so its other fields,
     * square included, pass through unchanged. The extra must be present, or the name assignment
     * throws. The duration is replaced only when trimDuration was sent.
     */
    private void finishWithNoCropResult(boolean overwrite, String file) throws Exception {
        Intent i = new Intent();
        i.putExtra("overwrite", overwrite);
        i.putExtra("overwritefile", file);
        i.putExtra("noCropVideo", true);
        VideoInfo videoInfo = (VideoInfo) getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
        videoInfo.name = file;
        if (getIntent().hasExtra("trimDuration"))
            videoInfo.duration = (long) (getIntent().getFloatExtra("trimDuration", 0) * 1000);
        i.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", videoInfo);
        setResult(99, i);
        finish();
    }

    /**
     * Opened by the back handler while a job may still be running, and by a tap on framevideotrim.
     * The button labelled send_btn leaves through exitFromDialog, and the one labelled yes_zero
     * only dismisses the dialog. The checkbox from the shared alert layout is hidden because no
     * preference is stored from this dialog.
     */
    private void showExitDialog() {
        final Dialog dialog = new Dialog(VideoProcessingActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = View.inflate(VideoProcessingActivity.this, R.layout.alert_dialog, null);

        ((TextView) v.findViewById(R.id.alertTitle)).setText(R.string.exit_dialog_title);
        ((TextView) v.findViewById(R.id.dialog_string)).setText(R.string.exit_dialog_string);
        v.findViewById(R.id.check_show).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.dont_save_btn)).setText(R.string.send_btn);
        v.findViewById(R.id.dont_save_btn).setOnClickListener(view -> exitFromDialog(dialog, view));
        v.findViewById(R.id.ok_btn).setOnClickListener(view -> dismissDialog(dialog, view));
        ((TextView) v.findViewById(R.id.ok_btn)).setText(R.string.yes_zero);

        dialog.setCancelable(true);
        dialog.setContentView(v);
        dialog.show();
    }

    /**
     * Here square is only copied from the incoming VideoInfo; no crop box is consulted, so it
     * keeps its default when that extra is absent.
     */
    private void finishWithTrimResult(boolean overwrite, String file) throws Exception {
        Intent i = new Intent();
        i.putExtra("trimmedVideo", true);
        i.putExtra("overwrite", overwrite);
        i.putExtra("overwritefile", file);
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.name = file;
        videoInfo.duration = (long) (getIntent().getFloatExtra("trimDuration", 0) * 1000);
        if (getIntent().hasExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO"))
            videoInfo.square = ((VideoInfo) getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).square;
        i.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", videoInfo);
        setResult(99, i);
        finish();
    }

	/**
	 * Shared by every run*Task method. resolveExportPath runs on the io scheduler and its result
	 * is delivered on the main thread. doOnSubscribe sits below subscribeOn, so showProgressDialog
	 * runs on the thread that calls subscribe, which is the main thread here. doFinally dismisses
	 * the dialog after either success or error. The Single is cold, so each call makes a fresh
	 * copy.
	 */
	private Single<String> buildExportTask() {
		return Single.fromCallable(this::resolveExportPath)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.doOnSubscribe(this::onExportStarted)
			.doFinally(this::dismissProgressDialog);
	}

    /**
     * Switches the screen to its finished state and sets the activity result. Service 1, which
     * comes from a success@c report, returns croppedVideoPath and, for blur jobs, adds one to
     * freeBlurVideos in the appprefrences file. Service 2 returns trimmedVideoPath. The done
     * message is chosen in the same extra order as onCreate uses: trim, then blur, then enhance,
     * and crop otherwise.
     */
    private void showCompletedState(int service) {
        ((ProgressBar) findViewById(R.id.loadingSpinner)).setProgress(100);
        findViewById(R.id.framevideotrim).setVisibility(View.GONE);
        findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonLog).setVisibility(View.VISIBLE);
        showAdPlaceholderIfNeeded();
        if (PremiumHelper.getInstance().hasActivePurchase()) {
            if (premiumLabel.getVisibility() == View.VISIBLE)
                premiumLabel.setVisibility(View.GONE);
            if (secondaryBanner != null)
                secondaryBanner.setVisibility(View.VISIBLE);
        }

        if (!PremiumHelper.getInstance().hasActivePurchase()) {
            if (primaryBanner != null)
                primaryBanner.setVisibility(View.GONE);
            if (secondaryBanner != null)
                secondaryBanner.setVisibility(View.VISIBLE);
            showAdPlaceholderIfNeeded();
        }
        // The service text must contain ||## followed by the output path. For example,
        // success@cok||##/out/a.mp4 splits into two parts, and index 1, /out/a.mp4, becomes
        // exportFile, which play, share and export all read. Text without the separator throws
        // here.
        String file = resultMessage.split("\\|\\|##")[1];
        getIntent().putExtra("exportFile", file);

        Intent i = new Intent();
        if (service == 1) {
            i.putExtra("croppedVideoPath", file);
            if (getIntent().hasExtra("blur")) {
                SharedPreferences prefs = getSharedPreferences("appprefrences", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("freeBlurVideos", prefs.getInt("freeBlurVideos", 0) + 1);
                editor.apply();
            }
        } else {
            i.putExtra("trimmedVideoPath", file);
        }
        // RESULT_OK is set before any export. A later run*Task result replaces it with code 99.
        setResult(Activity.RESULT_OK, i);
        resultMessage = "";
        // Emptying resultMessage stops the next resume from handling this report again. State 2
        // lets back finish at once.
        serviceState = 2;
        String message;
        if (getIntent().hasExtra("trimStartPosition")) {
            message = getString(R.string.done_trimming);
        } else if (getIntent().hasExtra("blur")) {
            message = getString(R.string.saved_as_25);
        } else if (getIntent().hasExtra("enhance")) {
            message = getString(R.string.saved_as_26);
        } else {
            message = getString(R.string.saved_as_24);
        }
        ((TextView) findViewById(R.id.conversionSpeedMessage)).setText(message);
        findViewById(R.id.buttonLog).setOnClickListener(this::exitAndClearLogOnDone);
        // The enhanced count rises once per finished enhance job.
        if (getIntent().hasExtra("enhance")) {
            int videosCount = prefs.getInt("pref_key_enhanced_videos_count", 0);
            saveEnhancedCount(videosCount + 1);
        }
    }

    private void deleteLogFile() {
        // Same log path as sendLogByEmail and deleteLogAndClose: the log the services write.
        File logFile = new File(getExternalFilesDir(null), "video_crop.log");
        if (logFile.exists())
            logFile.delete();
    }

    /**
     * Opens the in-app VideoPlayerActivity on exportFile. The catch covers only the case where no
     * activity resolves the intent, and it shows a plain alert instead.
     */
    private void playExportedVideo() {

        try {
            Intent videoPlayer = new Intent(VideoProcessingActivity.this, VideoPlayerActivity.class);
            videoPlayer.setDataAndType(Uri.parse(getIntent().getStringExtra("exportFile")), "video/*");
            startActivityForResult(videoPlayer, 124);
        } catch (ActivityNotFoundException e) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("");
            alertDialog.setMessage(getString(R.string.no_video_player));
            alertDialog.show();
        }

    }

    /**
     * Called from onStart. For non-purchasers whose job has not finished, it hides the main banner
     * placeholder; showAdPlaceholderIfNeeded brings it back after completion.
     */
    private void hideAdPlaceholder() {
        if (!PremiumHelper.getInstance().hasActivePurchase() && serviceState != 2) {
            if (findViewById(R.id.mainBannerPlaceholder) != null) {
                findViewById(R.id.mainBannerPlaceholder).setVisibility(View.GONE);
                return;
            }
        }
    }

    /**
     * Copies the three keys that identify the output back onto the launch intent. onCreate calls
     * this only when the bundle holds exportFile and the intent does not, which happens when
     * showCompletedState set exportFile after launch.
     */
    private void restoreSavedState(Bundle savedInstanceState) {
        if (savedInstanceState.get("overwrite") != null) {
            getIntent().putExtra("overwrite", savedInstanceState.getBoolean("overwrite"));
        }
        if (savedInstanceState.get("overwritefile") != null) {
            getIntent().putExtra("overwritefile", savedInstanceState.getString("overwritefile"));
        }
        if (savedInstanceState.get("exportFile") != null) {
            getIntent().putExtra("exportFile", savedInstanceState.getString("exportFile"));
        }
    }

	/**
	 * Safe to call when no export has run, because pd stays null until the first export.
	 */
	private void dismissProgressDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	/**
	 * Shares video_crop.log through the FileProvider authority midetix.com.videocrop.provider with
	 * read permission granted, using a chooser limited to message/rfc822 targets. It does nothing
	 * when the log is absent, and it shows a toast when no app can take the intent.
	 */
	private void sendLogByEmail() {
		File logFile = new File(getExternalFilesDir(null), "video_crop.log");
		if (logFile.exists()) {
			Intent mailLogIntent = new Intent(Intent.ACTION_SEND);
			mailLogIntent.setType("message/rfc822");
			mailLogIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@helpdesk.example"});
			mailLogIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.log_mail_subject));
			mailLogIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "midetix.com.videocrop.provider", logFile));
			mailLogIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				startActivity(Intent.createChooser(mailLogIntent, getString(R.string.send_mail)));
			} catch (android.content.ActivityNotFoundException ex) {
				Toast.makeText(VideoProcessingActivity.this, R.string.no_mailapp, Toast.LENGTH_LONG).show();
			}
		}
	}

    /**
     * Before any service has reported (state 0), the log is deleted and the result is cancelled.
     * Otherwise a broadcast asks the running job to stop, and no result is set here. isExiting is
     * set so that a later errorpostsample report does not open a dialog over the finishing screen.
     */
    private void exitFromDialog(Dialog dialog, View view) {
        if (serviceState == 0) {
            deleteLogFile();
            setResult(Activity.RESULT_CANCELED);
        } else {
            sendBroadcast(new Intent("com.fnzstudio.videocrop.exitffmpg"));
        }
        finish();
        isExiting = true;
        dialog.dismiss();
    }

    /**
     * Writes the count as decimal text to .pnomea at the root of external storage, replacing its
     * earlier contents, and also to pref_key_enhanced_videos_count. File failures are printed and
     * ignored, so the preference is updated even when the file write fails.
     */
    private void saveEnhancedCount(int count) {
        try {
            File file = new File(Environment.getExternalStorageDirectory(), ".pnomea");
            if (!file.exists()) {
                file.createNewFile();
            }
            try {
                FileWriter writer = new FileWriter(file, false);
                writer.write(String.valueOf(count));
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        prefs.edit().putInt("pref_key_enhanced_videos_count", count).apply();
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Back finishes at once only when serviceState is 2 and the spinner reads 0 or 100; in that
     * case it cancels notification 1234555 and deletes the log. For example, state 2 with progress
     * 55, or state 1 at any progress, opens the exit dialog instead. addCallback(this, ...) ties
     * the callback to this activity's lifecycle.
     */
    private void registerBackHandler() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (getServiceState(VideoProcessingActivity.this) == 2
                        && (((ProgressBar) VideoProcessingActivity.this.findViewById(R.id.loadingSpinner)).getProgress() >= 100
                        || ((ProgressBar) VideoProcessingActivity.this.findViewById(R.id.loadingSpinner)).getProgress() <= 0)) {
                    NotificationManager notificationManager =
                            (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(1234555);
                    clearLogFor(VideoProcessingActivity.this);
                    finish();
                    return;
                }
                showExitDialogFor(VideoProcessingActivity.this);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

	/**
	 * Runs on the io thread. It copies the video at exportFile into the temp folder and returns
	 * the copy's path, which becomes overwritefile and VideoInfo.name in the result. Any exception
	 * ends the Single in error, so no result is set.
	 */
	private String resolveExportPath() throws Exception {
		return MediaFileUtils.copySelectedVideoToTempFolder(this, Uri.parse(getIntent().getStringExtra("exportFile")));
	}

	/**
	 * Marks the animation as started first, even when nothing gets animated. Only with an active
	 * purchase does it set the adsanim drawable on get_premiun_layout and start it.
	 */
	private void startAdAnimation() {
		adShown = true;
		if (PremiumHelper.getInstance().hasActivePurchase()) {
			findViewById(R.id.get_premiun_layout).setBackgroundResource(R.drawable.adsanim);
			AnimationDrawable anim = (AnimationDrawable) findViewById(R.id.get_premiun_layout).getBackground();
			if (anim != null) {
				anim.start();
			}
		}
	}

	/**
	 * Signature matches doOnSubscribe; the disposable itself is not used.
	 */
	private void onExportStarted(Disposable disposable) throws Exception {
		showProgressDialog();
	}

    /**
     * Acts only for non-purchasers, and only when the placeholder exists and is GONE. A VISIBLE or
     * INVISIBLE placeholder is left as it is.
     */
    private void showAdPlaceholderIfNeeded() {
        if (!PremiumHelper.getInstance().hasActivePurchase()) {
            if (findViewById(R.id.mainBannerPlaceholder) == null || findViewById(R.id.mainBannerPlaceholder).getVisibility() != View.GONE)
                return;
            findViewById(R.id.mainBannerPlaceholder).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears both the layout's keepScreenOn and the window flag added in onCreate, because either
     * one alone would keep the screen on.
     */
    private void releaseScreenOn() {
        findViewById(R.id.processingActivityTrimlayout).setKeepScreenOn(false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Reuses one dialog across exports and skips show when it is already up, so repeated exports
     * do not stack dialogs.
     */
    private void showProgressDialog() {
        if (pd == null) {
            pd = new ProgressDialog(this);
        }

        if (!pd.isShowing())
            pd.show();
    }

    /**
     * Same preference updates as confirmCropOverwrite, ending in the blur export with overwrite
     * set to true.
     */
    private void confirmBlurOverwrite(View v, Dialog d, View view) {
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox checkBox = v.findViewById(R.id.check_show);
        if (checkBox.isChecked())
            editor.putBoolean("pref_show_overwrite_reminder", false);
        editor.putBoolean("pref_video_overwrite", true).apply();
        d.dismiss();
        runBlurTask(true);
    }

    /**
     * Chooses the no-crop-with-effects service when that extra is present and the blur service
     * otherwise. Both report into the same branch of onActivityResult.
     */
    private void startBlurService() {
        if (getIntent().hasExtra("nocropwitheffects")) {
            startInstaNoCropService();
        } else {
            PendingIntent pendingResult = createPendingResult(BlurVideoService.UNIQUE_JOB_ID, new Intent(), 0);
            Intent serviceIntent = getIntent();
            serviceIntent.setClass(getApplicationContext(), BlurVideoService.class);
            serviceIntent.putExtra("pending_result", pendingResult);
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Same preference updates as declineCropOverwrite, ending in the blur export with overwrite
     * set to false.
     */
    private void declineBlurOverwrite(View v, Dialog d, View view) {
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox checkBox = v.findViewById(R.id.check_show);
        if (checkBox.isChecked())
            editor.putBoolean("pref_show_overwrite_reminder", true);
        editor.putBoolean("pref_video_overwrite", false).apply();
        d.dismiss();
        runBlurTask(false);
    }

    /**
     * Same flow as runCropTask, ending in the blurred-video result.
     */
    private void runBlurTask(boolean overwrite) {
        buildExportTask().subscribe(file -> finishWithBlurResult(overwrite, file), ErrorLogger::logError);
    }

    private void closeFromButton(View v) {
        finish();
    }

    /**
     * Reports arrive under CropVideoService.UNIQUE_JOB_ID and are marked success@c on completion.
     */
    private void startCropService() {
        PendingIntent pendingResult = createPendingResult(CropVideoService.UNIQUE_JOB_ID, new Intent(), 0);
        Intent serviceIntent = getIntent();
        serviceIntent.setClass(getApplicationContext(), CropVideoService.class);
        serviceIntent.putExtra("pending_result", pendingResult);
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * Only records what arrived; every UI change waits for the next onPostResume, which reads
     * resultMessage. Codes not listed in a switch are ignored, and request code 124 from the
     * player matches no branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CropVideoService.UNIQUE_JOB_ID || requestCode == BlurVideoService.UNIQUE_JOB_ID || requestCode == InstaNoCropVideoService.UNIQUE_JOB_ID || requestCode == EnhanceVideoService.PENDING_EVENT_CODE) {
			// result codes sent back by the processing services
			switch (resultCode) {
				case 0: // finished
					serviceState = 2;
					// The c after success@ later makes showCompletedState use service 1.
					resultMessage = "success@c" + data.getStringExtra("RESULT");
					break;
				case 1: // error
					resultMessage = "error@";
					// For example, result_code 11 with RESULT io stores error@11@io; without a
					// code the stored text is error@io.
					if (data.hasExtra("result_code")) {
						resultMessage += data.getIntExtra("result_code", 0) + "@";
					}
					resultMessage += data.getStringExtra("RESULT");
					break;
				case 5: // error after the samples were made
					// No RESULT text is kept here: the stored value is errorpostsample@12 with a
					// code, or errorpostsample@ without one.
					resultMessage = "errorpostsample@";
					if (data.hasExtra("result_code")) {
						resultMessage += data.getIntExtra("result_code", 0);
					}
					break;
				case 2: // progress
					// Stored as its decimal text, so 42.7 becomes the string 42.7. Once
					// serviceState is 2, late progress reports are dropped so they cannot
					// overwrite a final result that is still waiting to be handled.
					double progress = data.getDoubleExtra("RESULT", 0);
					if (serviceState != 2)
						resultMessage = String.valueOf((progress));
					break;
				case 3: // conversion starting
					// Status text other than conversion_started, such as conversion_stopped or
					// uplssuccess, is kept unchanged for onPostResume. conversion_started instead
					// moves serviceState to 1 and seeds progress 0.
					resultMessage = data.getStringExtra("RESULT");
					if (resultMessage.equals("conversion_started")) {
						serviceState = 1;
						resultMessage = "0";
						conversionStarted = true;
					}
					break;
			}
		} else if (requestCode == TrimVideoService.PENDING_EVENT_CODE) {
			// trim cases
			switch (resultCode) {
				case 0: // finished
					serviceState = 2;
					// The t after success@ makes showCompletedState use service 2.
					resultMessage = "success@t" + data.getStringExtra("RESULT");
					break;
				case 6: // error
					// Trim errors carry no code or text. onPostResume tests error@t before the
					// plain error prefix, so they get their own dialog.
					resultMessage = "error@t";
					break;
				case 2: // progress
					double progress = data.getDoubleExtra("RESULT", 0);
					if (serviceState != 2)
						resultMessage = String.valueOf((progress));
					break;
				case 3: // conversion starting
					resultMessage = data.getStringExtra("RESULT");
					if (resultMessage.equals("conversion_started")) {
						serviceState = 1;
						resultMessage = "0";
						conversionStarted = true;
					}
					break;
			}
		} else if (requestCode == shareRequestCode) {
			// The interstitial is shown only when the chooser stayed open for more than 45
			// seconds: returning after 50000 ms shows it, and returning after 30000 ms does not.
			if ((System.currentTimeMillis() - shareStartTime) > 45 * 1000)
				PremiumFacade.showInterstitialAd(this);
		}
	}

    /**
     * Export actions require the spinner at 100, so an unfinished job only gets a toast. When
     * pref_show_overwrite_reminder is true (the default), the question dialog decides; otherwise
     * the stored pref_video_overwrite, which defaults to true, is used directly.
     */
    public void onBlur(View view) {
        if (((ProgressBar) findViewById(R.id.loadingSpinner)).getProgress() >= 100) {
            boolean showDialog = prefs.getBoolean("pref_show_overwrite_reminder", true);
            boolean videoOverwrite = prefs.getBoolean("pref_video_overwrite", true);
            if (showDialog) {
                final Dialog dialog = new Dialog(VideoProcessingActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                @SuppressLint("InflateParams")
                View v = View.inflate(VideoProcessingActivity.this, R.layout.alert_dialog, null);

                ((TextView) v.findViewById(R.id.alertTitle)).setText(R.string.exitVideoTitle);
                ((TextView) v.findViewById(R.id.dialog_string)).setText(R.string.crop_question);
                ((TextView) v.findViewById(R.id.dont_save_btn)).setText(R.string.exitVideoTitle);
                v.findViewById(R.id.dont_save_btn).setOnClickListener(button -> confirmBlurOverwrite(v, dialog, button));
                v.findViewById(R.id.ok_btn).setOnClickListener(button -> declineBlurOverwrite(v, dialog, button));
                ((TextView) v.findViewById(R.id.ok_btn)).setText(R.string.no_zero);

                dialog.setCancelable(true);
                dialog.setContentView(v);
                dialog.show();

            } else
                runBlurTask(videoOverwrite);

        } else {
            Toast.makeText(this, getString(R.string.conversion_still_running), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Registered before any view exists; the callback looks up views only when back is
        // pressed.
        registerBackHandler();
        // premiumLabel is only assigned when PremiumHelper.getInstance().hasActivePurchase() is true. showCompletedState and the
        // restore path below dereference it only in that case.
        if (PremiumHelper.getInstance().hasActivePurchase()) {
            setContentView(R.layout.activity_video_trim_no_ads);
            findViewById(R.id.buttonClose)
                    .setOnClickListener(this::closeFromButton);
            premiumLabel = findViewById(R.id.premium_lbl);
        } else {
            setContentView(R.layout.activity_video_trim_admob);
        }
        // Keeps the screen on while processing. On a fresh start, releaseScreenOnTask lifts this
        // after 90 seconds.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String tag = getString(R.string.tag);
        ((TextView) findViewById(R.id.alertTitle)).setText(tag);
        // Taking serviceState from the bundle stops a recreated activity from starting a second
        // service.
        if (savedInstanceState != null)
            serviceState = savedInstanceState.getInt("serviceStarted", 0);
        else
            serviceState = 0;
        findViewById(R.id.buttonClose).setOnClickListener(this::closeActivity);

        primaryBanner = findViewById(R.id.processingActivityBanner);
        secondaryBanner = findViewById(R.id.processingCloseOnlyBanner);
        if (savedInstanceState != null) {
            if (savedInstanceState.get("exportFile") != null && getIntent().hasExtra("exportFile") == false) {
                restoreSavedState(savedInstanceState);
            }
        }

        // framevideotrim is shown on every create and opens the exit dialog; the restored finished
        // state below hides it again.
        findViewById(R.id.framevideotrim).setOnClickListener(this::showExitDialogOnClick);
        findViewById(R.id.framevideotrim).setVisibility(View.VISIBLE);

		// A fresh start (state 0) chooses the job from the launch extras in a fixed order:
		// trimStartPosition, then blur or nocropwitheffects, then enhance, and crop otherwise.
		// Each path starts its service at once unless a same-named file is already in the movies
		// folder and no overwrite extra is present; in that case it asks first.
		if (serviceState == 0) {

			handler.postDelayed(releaseScreenOnTask, 90000);
			String destinationFolder = getIntent().getStringExtra("exportDirectory");
			VideoInfo previous = (VideoInfo) getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
			// Only the file name is kept: /storage/a/clip.mp4 yields clip.mp4, and a name without
			// a slash is used whole because lastIndexOf returns -1.
			String exportFileName = previous.name;
			exportFileName = exportFileName.substring(exportFileName.lastIndexOf("/") + 1);
			// f is the path handed to the service as overwritefile when the user accepts
			// overwriting. exists, by contrast, is checked by name against the movies folder, not
			// against f.
			File f = new File(destinationFolder, exportFileName);
			boolean exists = MediaFileUtils.existsInMoviesFolder(this, exportFileName);

			if (getIntent().hasExtra("trimStartPosition")) {
				// trim
				if (!exists || getIntent().hasExtra("overwrite")) {
					startTrimService();
				} else {
					final Dialog dialog = new Dialog(VideoProcessingActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					@SuppressLint("InflateParams")
					View v = View.inflate(VideoProcessingActivity.this, R.layout.alert_dialog, null);

					((TextView) v.findViewById(R.id.alertTitle)).setText(R.string.exitVideoTitle);
					((TextView) v.findViewById(R.id.dialog_string)).setText(R.string.overwrite_question);
					((TextView) v.findViewById(R.id.dont_save_btn)).setText(R.string.exitVideoTitle);
					// INVISIBLE rather than GONE hides the don't-show-again box while keeping its
					// space in the layout.
					v.findViewById(R.id.check_show).setVisibility(View.INVISIBLE);

					v.findViewById(R.id.dont_save_btn).setOnClickListener(view -> overwriteAndTrim(dialog, f, view));
					v.findViewById(R.id.ok_btn).setOnClickListener(view -> dismissAndTrim(dialog, view));
					((TextView) v.findViewById(R.id.ok_btn)).setText(R.string.no_zero);

					dialog.setCancelable(true);
					dialog.setContentView(v);
					dialog.show();
				}

			} else if (getIntent().hasExtra("blur") || getIntent().hasExtra("nocropwitheffects")) {
				// blur or no-crop with effects
				if (!exists || getIntent().hasExtra("overwrite")) {
					startBlurService();
				} else {
					final Dialog dialog = new Dialog(VideoProcessingActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					@SuppressLint("InflateParams")
					View v = View.inflate(VideoProcessingActivity.this, R.layout.alert_dialog, null);

					((TextView) v.findViewById(R.id.alertTitle)).setText(R.string.exitVideoTitle);
					((TextView) v.findViewById(R.id.dialog_string)).setText(R.string.overwrite_question);
					((TextView) v.findViewById(R.id.dont_save_btn)).setText(R.string.exitVideoTitle);
					v.findViewById(R.id.check_show).setVisibility(View.INVISIBLE);

					v.findViewById(R.id.dont_save_btn).setOnClickListener(view -> overwriteAndBlur(dialog, f, view));
					v.findViewById(R.id.ok_btn).setOnClickListener(view -> dismissAndBlur(dialog, view));
					((TextView) v.findViewById(R.id.ok_btn)).setText(R.string.no_zero);

					dialog.setCancelable(true);
					dialog.setContentView(v);
					dialog.show();
				}

			} else if (getIntent().hasExtra("enhance")) {
				// enhance
				if (!exists || getIntent().hasExtra("overwrite")) {
					startEnhanceService();
				} else {
					final Dialog dialog = new Dialog(VideoProcessingActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					@SuppressLint("InflateParams")
					View v = View.inflate(VideoProcessingActivity.this, R.layout.alert_dialog, null);

					((TextView) v.findViewById(R.id.alertTitle)).setText(R.string.exitVideoTitle);
					((TextView) v.findViewById(R.id.dialog_string)).setText(R.string.overwrite_question);
					((TextView) v.findViewById(R.id.dont_save_btn)).setText(R.string.exitVideoTitle);
					v.findViewById(R.id.check_show).setVisibility(View.INVISIBLE);

					v.findViewById(R.id.dont_save_btn).setOnClickListener(view -> overwriteAndEnhance(dialog, f, view));
					v.findViewById(R.id.ok_btn).setOnClickListener(view -> dismissAndEnhance(dialog, view));
					((TextView) v.findViewById(R.id.ok_btn)).setText(R.string.no_zero);

					dialog.setCancelable(true);
					dialog.setContentView(v);
					dialog.show();
				}
            } else {
                if (!exists || getIntent().hasExtra("overwrite")) {
                    startCropService();
                } else {
                    final Dialog dialog = new Dialog(VideoProcessingActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    @SuppressLint("InflateParams")
                    View v = View.inflate(VideoProcessingActivity.this, R.layout.alert_dialog, null);

                    ((TextView) v.findViewById(R.id.alertTitle)).setText(R.string.exitVideoTitle);
                    ((TextView) v.findViewById(R.id.dialog_string)).setText(R.string.overwrite_question);
                    ((TextView) v.findViewById(R.id.dont_save_btn)).setText(R.string.exitVideoTitle);
                    v.findViewById(R.id.check_show).setVisibility(View.INVISIBLE);

                    v.findViewById(R.id.dont_save_btn).setOnClickListener(view -> overwriteAndCrop(dialog, f, view));
                    v.findViewById(R.id.ok_btn).setOnClickListener(view -> dismissAndCrop(dialog, view));
                    ((TextView) v.findViewById(R.id.ok_btn)).setText(R.string.no_zero);

                    dialog.setCancelable(true);
                    dialog.setContentView(v);
                    dialog.show();
                }
            }
        } else {
            // serviceState is nonzero only when it was read from a bundle, so savedInstanceState
            // is not null here. The finished screen is rebuilt only when the saved layout had
            // adLayout and progress had reached 100. This rebuild uses no resultMessage, which is
            // not saved.
            if (savedInstanceState.getBoolean("showADS", false)) {
                startAdAnimation();
                if (savedInstanceState.getBoolean("videoConverted")) {
                    findViewById(R.id.framevideotrim).setVisibility(View.GONE);
                    findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
                    findViewById(R.id.buttonLog).setVisibility(View.VISIBLE);
                    showAdPlaceholderIfNeeded();
                    if (PremiumHelper.getInstance().hasActivePurchase()) {
                        if (premiumLabel.getVisibility() == View.VISIBLE)
                            premiumLabel.setVisibility(View.GONE);
                        if (secondaryBanner != null)
                            secondaryBanner.setVisibility(View.VISIBLE);
                    }

                    if (!PremiumHelper.getInstance().hasActivePurchase()) {
                        if (primaryBanner != null)
                            primaryBanner.setVisibility(View.GONE);
                        if (secondaryBanner != null)
                            secondaryBanner.setVisibility(View.VISIBLE);
                        showAdPlaceholderIfNeeded();
                    }
                    ((ProgressBar) findViewById(R.id.loadingSpinner)).setProgress(100);
                    String message;
                    if (getIntent().hasExtra("trimStartPosition")) {
                        message = getString(R.string.done_trimming);
                    } else if (getIntent().hasExtra("blur")) {
                        message = getString(R.string.saved_as_25);
                    } else if (getIntent().hasExtra("enhance")) {
                        message = getString(R.string.saved_as_26);
                    } else {
                        message = getString(R.string.saved_as_24);
                    }
                    ((TextView) findViewById(R.id.conversionSpeedMessage)).setText(message);
                    // A restored screen binds the log button to the same exit steps as a live one.
                    findViewById(R.id.buttonLog).setOnClickListener(this::exitAndClearLog);
                }
            }
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Same gate and preferences as onBlur. Both dialog choices and the no-dialog path end in
     * runTrimTask, so the result is marked trimmedVideo.
     */
    public void onCrop(View view) {
        if (((ProgressBar) findViewById(R.id.loadingSpinner)).getProgress() >= 100) {
            boolean showDialog = prefs.getBoolean("pref_show_overwrite_reminder", true);
            boolean videoOverwrite = prefs.getBoolean("pref_video_overwrite", true);
            if (showDialog) {
                final Dialog dialog = new Dialog(VideoProcessingActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                @SuppressLint("InflateParams")
                View v = View.inflate(VideoProcessingActivity.this, R.layout.alert_dialog, null);

                ((TextView) v.findViewById(R.id.alertTitle)).setText(R.string.exitVideoTitle);
                ((TextView) v.findViewById(R.id.dialog_string)).setText(R.string.crop_question);
                ((TextView) v.findViewById(R.id.dont_save_btn)).setText(R.string.exitVideoTitle);
                v.findViewById(R.id.dont_save_btn).setOnClickListener(button -> confirmCropOverwrite(v, dialog, button));
                v.findViewById(R.id.ok_btn).setOnClickListener(button -> declineCropOverwrite(v, dialog, button));
                ((TextView) v.findViewById(R.id.ok_btn)).setText(R.string.no_zero);

                dialog.setCancelable(true);
                dialog.setContentView(v);
                dialog.show();

            } else
                runTrimTask(videoOverwrite);

        } else {
            Toast.makeText(this, getString(R.string.conversion_still_running), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog's window from outliving the activity, and so does
        // dropping the 90-second screen-on release.
        dismissProgressDialog();
        handler.removeCallbacks(releaseScreenOnTask);
    }

    /**
     * Same gate and dialog as onBlur, ending in the enhance export. The purchase check runs only
     * after progress reaches 100, so an unfinished job still gets the toast.
     */
    public void onEnhance(View view) {
        if (((ProgressBar) findViewById(R.id.loadingSpinner)).getProgress() >= 100) {
			// When PremiumHelper.getInstance().hasActivePurchase() is false the enhance export does not run; showPremiumOffering is called
			// with this screen's tag instead.
			if (!PremiumHelper.getInstance().hasActivePurchase()) {
				PremiumHelper.getInstance().showPremiumOffering(this, "video_procesing_activity");
				return;
			}

            boolean showDialog = prefs.getBoolean("pref_show_overwrite_reminder", true);
            boolean videoOverwrite = prefs.getBoolean("pref_video_overwrite", true);
            if (showDialog) {
                final Dialog dialog = new Dialog(VideoProcessingActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                @SuppressLint("InflateParams")
                View v = View.inflate(VideoProcessingActivity.this, R.layout.alert_dialog, null);

                ((TextView) v.findViewById(R.id.alertTitle)).setText(R.string.exitVideoTitle);
                ((TextView) v.findViewById(R.id.dialog_string)).setText(R.string.crop_question);
                ((TextView) v.findViewById(R.id.dont_save_btn)).setText(R.string.exitVideoTitle);
                v.findViewById(R.id.dont_save_btn).setOnClickListener(button -> confirmEnhanceOverwrite(v, dialog, button));
                v.findViewById(R.id.ok_btn).setOnClickListener(button -> declineEnhanceOverwrite(v, dialog, button));
                ((TextView) v.findViewById(R.id.ok_btn)).setText(R.string.no_zero);

                dialog.setCancelable(true);
                dialog.setContentView(v);
                dialog.show();

            } else
                runEnhanceTask(videoOverwrite);

        } else {
            Toast.makeText(this, getString(R.string.conversion_still_running), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same gate and dialog as onBlur. The no-crop result reuses the incoming VideoInfo.
     */
    public void onNoCropVideo(View view) {
        if (((ProgressBar) findViewById(R.id.loadingSpinner)).getProgress() >= 100) {
            boolean showDialog = prefs.getBoolean("pref_show_overwrite_reminder", true);
            boolean videoOverwrite = prefs.getBoolean("pref_video_overwrite", true);
            if (showDialog) {
                final Dialog dialog = new Dialog(VideoProcessingActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                @SuppressLint("InflateParams")
                View v = View.inflate(VideoProcessingActivity.this, R.layout.alert_dialog, null);

                ((TextView) v.findViewById(R.id.alertTitle)).setText(R.string.exitVideoTitle);
                ((TextView) v.findViewById(R.id.dialog_string)).setText(R.string.crop_question);
                ((TextView) v.findViewById(R.id.dont_save_btn)).setText(R.string.exitVideoTitle);
                v.findViewById(R.id.dont_save_btn).setOnClickListener(button -> confirmNoCropOverwrite(v, dialog, button));
                v.findViewById(R.id.ok_btn).setOnClickListener(button -> declineNoCropOverwrite(v, dialog, button));
                ((TextView) v.findViewById(R.id.ok_btn)).setText(R.string.no_zero);

                dialog.setCancelable(true);
                dialog.setContentView(v);
                dialog.show();

            } else
                runNoCropTask(videoOverwrite);

        } else {
            Toast.makeText(this, getString(R.string.conversion_still_running), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Playback waits for 100 percent, because exportFile is set only when showCompletedState runs.
     */
    public void onPlay(View view) {
        if (((ProgressBar) findViewById(R.id.loadingSpinner)).getProgress() >= 100)
            playExportedVideo();
        else
            Toast.makeText(this, getString(R.string.conversion_still_running), Toast.LENGTH_LONG).show();
    }

    /**
     * Sends the log only after the job finishes; restoreAfterRetry is the other caller.
     */
    public void onPostLog(View v) {
        if (((ProgressBar) findViewById(R.id.loadingSpinner)).getProgress() >= 100)
            sendLogByEmail();
        else
            Toast.makeText(this, getString(R.string.conversion_still_running), Toast.LENGTH_LONG).show();
    }

    /**
     * Turns resultMessage, written by onActivityResult, into UI. Prefix order matters:
     * errorpostsample and error@t are tested before the plain error prefix, which would also match
     * them.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Shows the processing frame once per conversion_started, and starts the ad animation if
        // no earlier call has.
        if (conversionStarted) {
            conversionStarted = false;
            findViewById(R.id.framevideotrim).setVisibility(View.VISIBLE);
            if (!adShown) {
                startAdAnimation();
            }
        }
        // Ad layout visibility is reapplied on every resume from PremiumHelper.getInstance().hasActivePurchase().
        updateAdVisibility();
        if (resultMessage != null) {
            if (resultMessage.startsWith("success@")) {
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                // Notification 698320 (the progress) is cleared on every final result.
                notificationManager.cancel(698320);
                // success@c selects service 1, and any other success@ form selects service 2.
                showCompletedState(resultMessage.startsWith("success@c") ? 1 : 2);
            } else if (resultMessage.startsWith("errorpostsample")) {
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(698320);
                // errorpostsample@11 splits into two parts and gives code 11. errorpostsample@
                // splits into a single part, because split drops the trailing empty string, so the
                // code is 0 and the generic sample dialog is shown.
                int errorCode = (resultMessage.split("@").length > 1) ? Integer.parseInt(resultMessage.split("@")[1].trim()) : 0;
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                if (errorCode == 11) {
                    alertDialog.setTitle(R.string.tempDeviceSpaceErrorTitle).setMessage(R.string.tempDeviceSpaceErrorMessage).setCancelable(false).setPositiveButton(R.string.ok, this::closeAfterSampleSpaceError);
                    FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Device ran out of space."));
                } else if (errorCode == 12) {
                    alertDialog.setTitle("").setMessage(R.string.videoErrorCorrupted).setCancelable(false).setPositiveButton(R.string.ok, this::closeAfterSampleCorruptError);
                    FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Video seems to be corrupted."));
                } else {
                    alertDialog.setTitle("").setMessage(R.string.videoErrorEncodingSample).setCancelable(false).setPositiveButton(R.string.ok, this::closeAfterSampleError);
                    FirebaseCrashlytics.getInstance().recordException(new RuntimeException("video creating problem during conversion."));
                }
                // Skipped once the user has left through the exit dialog, since the screen is
                // already finishing.
                if (!isExiting)
                    alertDialog.create().show();
                resultMessage = "";
                serviceState = 2;
            } else if (resultMessage.startsWith("error@t")) {
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(698320);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("");
                alertDialog.setMessage(R.string.videoErrorEditing).setCancelable(false).setPositiveButton(R.string.ok, this::closeAfterTrimError);
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Trim error."));
                alertDialog.create().show();
                resultMessage = "";
                serviceState = 2;
            } else if (resultMessage.startsWith("error")) {
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(698320);
                int errorCode = (resultMessage.split("@").length > 1) ? Integer.parseInt(resultMessage.split("@")[1].trim()) : 0;
                // When a code is present, the message is the third part, so error@11@x gives code
                // 11 and message x; otherwise the message is the second part.
                String message = (resultMessage.split("@").length > 2) ? resultMessage.split("@")[2] : resultMessage.split("@")[1];
                message = message.trim();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("");
                // The message text is tested before the code, so error@9@io shows the temp-file
                // dialog, not the one for code 9.
                if (message.equals("fnf") || message.equals("io")) {
                    alertDialog.setMessage(R.string.videoErrorTempFiles).setCancelable(false).setPositiveButton(R.string.ok, this::closeAfterTempError);
                    FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Cropping temporary error."));
                } else if (errorCode == 9) {
                    alertDialog.setMessage(R.string.videoErrorEncoding).setCancelable(false).setPositiveButton(R.string.ok, this::closeAfterExtensionError);
                    FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Cropping extension error."));
                } else if (errorCode == 4) {
                    alertDialog.setMessage(R.string.videoErrorEncoding2).setCancelable(false).setPositiveButton(R.string.ok, this::closeAfterPlaybackError);
                    FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Please try to play the original video with your Video Player to check if it works."));
                } else if (errorCode == 11) {
                    alertDialog.setTitle(R.string.tempDeviceSpaceErrorTitle).setMessage(R.string.tempDeviceSpaceErrorMessage).setCancelable(false).setPositiveButton(R.string.ok, this::closeAfterSpaceError);
                    FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Device ran out of space."));
                } else if (errorCode == 12) {
                    alertDialog.setTitle("").setMessage(R.string.videoErrorCorrupted).setCancelable(false).setPositiveButton(R.string.ok, this::closeAfterCorruptError);
                    FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Video seems to be corrupted."));

                } else if (errorCode == 13) {
                    alertDialog.setTitle(R.string.phone_not_supported_dialog_title).setMessage(R.string.phone_not_supported_message).setCancelable(false).setPositiveButton(R.string.ok, this::closeAfterDeviceError);
                } else if (errorCode == 15) {
                    alertDialog.setTitle("Please choose different video").setMessage("Video can be cropped only once, please use the original video.").setCancelable(false).setPositiveButton(R.string.ok, this::closeAfterAlreadyCroppedError);
                } else {
                    // Any other code is recorded as a ConversionException. With a network, the
                    // dialog offers to send the log through restoreAfterRetry or to close with the
                    // log deleted; without one, it only offers to close.
                    FirebaseCrashlytics.getInstance().recordException(new ConversionException());
                    if (MediaFileUtils.isNetworkAvailable(this)) {
                        alertDialog.setMessage(R.string.gather_info_maybe_wrong).setCancelable(false).setPositiveButton(R.string.send_btn, this::restoreAfterRetry).setNegativeButton(R.string.yes_zero, this::deleteLogAndClose);
                    } else {
                        alertDialog.setMessage(R.string.internet_not_connected).setCancelable(false).setPositiveButton(R.string.ok, this::closeAfterUploadError);
                    }
                }
                alertDialog.create().show();
                resultMessage = "";
                serviceState = 2;
            } else if (resultMessage.equals("uplssuccess") || resultMessage.equals("uplserror")) {
				if (pd != null)
					pd.dismiss();
				if (!resultMessage.equals("uplssuccess")) {
					FirebaseCrashlytics.getInstance().recordException(new RuntimeException("ffmpg log did not upload."));
				}
            } else if (resultMessage.equals("conversion_stopped")) {
                // A stop report cancels the result and closes the screen without a dialog.
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else if (resultMessage.length() > 0) {
                // The progress text is truncated, so 42.7 becomes 42. A value of 0 counts toward
                // the waiting message. Values from 1 to 99 move the spinner and show the full
                // decimal in the speed message. 100 or more only marks the job finished; the
                // spinner is set to 100 later by showCompletedState.
                int progress = (int) Double.parseDouble(resultMessage);
                if (progress == 0) {
                    progressFor0Percent++;
                    if (progressFor0Percent % 10 == 0)
                        ((TextView) findViewById(R.id.conversionSpeedMessage)).setText(String.format(getString(R.string.processing_0_percent_message), (progressFor0Percent / 10)));
                    else if (progressFor0Percent == 0)
                        ((TextView) findViewById(R.id.conversionSpeedMessage)).setText(String.format(getString(R.string.processing_0_percent_message), 0));
                } else if (progress < 100) {
                    ((ProgressBar) findViewById(R.id.loadingSpinner)).setProgress(progress);
                    ((TextView) findViewById(R.id.conversionSpeedMessage)).setText(String.format(getString(R.string.conversion_speed_message), Double.parseDouble(resultMessage)));
                } else {
                    serviceState = 2;
                }
                resultMessage = "";
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // showADS records whether the inflated layout contains adLayout. putAll copies every
        // launch extra, including overwrite and exportFile added at runtime, so restoreSavedState
        // can find them. videoConverted is true once the spinner has reached 100.
        outState.putInt("serviceStarted", serviceState);
        outState.putBoolean("showADS", findViewById(R.id.adLayout) != null);
        outState.putAll(getIntent().getExtras());
        outState.putBoolean("videoConverted", ((ProgressBar) findViewById(R.id.loadingSpinner)).getProgress() >= 100);
        super.onSaveInstanceState(outState);
    }

    /**
     * The tapped view's tag selects the target, and only the tag other acts: it opens a chooser
     * for exportFile under shareRequestCode. shareStartTime is recorded right after the chooser
     * starts, for the 45-second check in onActivityResult.
     */
    public void onShare(View view) {
        if (((ProgressBar) findViewById(R.id.loadingSpinner)).getProgress() >= 100) {
            String cls = view.getTag().toString().trim();
            PackageManager pm = getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(cls);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(getIntent().getStringExtra("exportFile")));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (cls.equals("other")) {
                startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.shareVideo)), shareRequestCode);
                shareStartTime = System.currentTimeMillis();
            }
        } else
            Toast.makeText(this, getString(R.string.conversion_still_running), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including the return from the share chooser or the player.
        hideAdPlaceholder();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Reads pref_crop_overwrite rather than pref_video_overwrite and ends in runCropTask, so its
     * result is marked croppedVideo and keeps the crop-box square rule.
     */
    public void onTrim(View view) {
        if (((ProgressBar) findViewById(R.id.loadingSpinner)).getProgress() >= 100) {
            boolean showDialog = prefs.getBoolean("pref_show_overwrite_reminder", true);
            boolean videoOverwrite = prefs.getBoolean("pref_crop_overwrite", true);
            if (showDialog) {
                final Dialog dialog = new Dialog(VideoProcessingActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                @SuppressLint("InflateParams")
                View v = View.inflate(VideoProcessingActivity.this, R.layout.alert_dialog, null);

                ((TextView) v.findViewById(R.id.alertTitle)).setText(R.string.exitVideoTitle);
                ((TextView) v.findViewById(R.id.dialog_string)).setText(R.string.crop_question);
                ((TextView) v.findViewById(R.id.dont_save_btn)).setText(R.string.exitVideoTitle);
                v.findViewById(R.id.dont_save_btn).setOnClickListener(button -> confirmTrimCropOverwrite(v, dialog, button));
                v.findViewById(R.id.ok_btn).setOnClickListener(button -> declineTrimCropOverwrite(v, dialog, button));
                ((TextView) v.findViewById(R.id.ok_btn)).setText(R.string.no_zero);

                dialog.setCancelable(true);
                dialog.setContentView(v);
                dialog.show();

            } else
                runCropTask(videoOverwrite);

        } else
            Toast.makeText(this, getString(R.string.conversion_still_running), Toast.LENGTH_LONG).show();
    }
}
