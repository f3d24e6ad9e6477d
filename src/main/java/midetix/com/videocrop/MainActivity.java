/*
 * Runs the home screen of a video editor: a list of edit options, a navigation drawer, a toolbar
 * menu and a compression settings dialog. Choosing an option stores it in pendingActionId, checks
 * media permissions, and opens a video picker under a request code that names the edit.
 * onActivityResult drives the rest. A picked video is checked for a supported type and loaded into
 * a VideoInfo off the main thread, then opened in a selection screen. That screen's result goes to
 * VideoProcessingActivity under 176, and some results start a follow-up edit. On every resume,
 * purchase state hides the ad entries and unlocks an option.
 */
package midetix.com.videocrop;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zipoapps.premiumhelper.PremiumHelper;

import java.util.Date;

import io.reactivex.Single;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.disposables.Disposable;

import io.reactivex.schedulers.Schedulers;

import app.media.MediaFileUtils;
import app.media.MediaUriResolver;
import app.media.MimeTypes;
import app.media.PremiumFacade;

import app.resources.CropConstants;
import app.resources.CrashReporter;
import app.resources.VideoInfo;

import startup.init.StartupInitializer;

import launch.process.LaunchProcessor;

import permissions.PermissionHelper;

/**
 * Implements OptionAdapter.OnOptionSelectedListener, so taps in the option list arrive in
 * onOptionSelected.
 */
public class MainActivity extends AppCompatActivity
        implements OptionAdapter.OnOptionSelectedListener {

    /**
     * Used by openDrawer to open the drawer and by onNavItemSelected to close it.
     */
    private DrawerLayout drawerLayout;

    /**
     * Built in onCreate with the permission set from requiredPermissions. The outcome of each
     * request comes back through onPermissionResult, which replays pendingActionId.
     */
    public PermissionHelper permissionHelper;

    /**
     * Created on the first showProgress call and reused after that, so this activity instance
     * holds at most one progress dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Holds the subscription of each video load started in onActivityResult, so that onDestroy can
     * dispose all of them together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The edit most recently chosen from the list. After a permission prompt grants access,
     * onPermissionResult runs it again. It starts as crop.
     */
    private int pendingActionId = R.string.crop;

    /**
     * Shows the progress dialog while the Single is built, before anyone subscribes, so a caller
     * that never subscribes leaves the dialog up. resolveVideo runs on the io scheduler. Its
     * success or error is delivered on the main thread, where the dialog is closed before the
     * caller's own handler runs.
     */
    private Single<VideoInfo> loadSelectedVideo(Intent intent) {
        showProgress();
        return Single.fromCallable(() -> resolveVideo(intent))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::handleLoaded)
                // A load that fails closes the dialog too.
                .doOnError(e -> dismissProgress());
    }

    private NavigationView navigationView;
    /**
     * Feeds CropOption.options to the list. updatePremiumMenu notifies it when an entry unlocks.
     */
    private OptionAdapter adapter;
    /**
     * Also serves as the action bar. updatePremiumMenu removes the remove-ads item from its menu.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both startup calls run before super.onCreate, ahead of the activity's own setup.
        LaunchProcessor.process(this);
        StartupInitializer.initialize(this);
        super.onCreate(savedInstanceState);
        // Hide the window title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must come after requestWindowFeature, because Android rejects window features requested
        // once a content view is set.
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.mainToolbar);
        setSupportActionBar(toolbar);
        // The toolbar's navigation icon opens the drawer from the start edge.
        toolbar.setNavigationOnClickListener(this::openDrawer);
        drawerLayout = findViewById(R.id.drawerLayout);
        navigationView = findViewById(R.id.navigationView);
        // Needs navigationView assigned on the line above, since it reads the drawer's first
        // header view.
        updateVersionText();
        RecyclerView recyclerView = findViewById(R.id.optionsRecyclerView);
        adapter = new OptionAdapter(this);
        recyclerView.setAdapter(adapter);
        // The list shows the shared static CropOption.options, so lock changes made in
        // updatePremiumMenu appear here after a notify.
        adapter.setOptions(CropOption.options);
        setupNavigation(navigationView);

        // Requests temp file cleanup on every create. onActivityResult requests it again whenever
        // a child screen is cancelled.
        MediaFileUtils.clearTempFilesAsync(this);

        // The callback receives the outcome of the requestPermissions calls made by the pickVideo
        // methods.
        permissionHelper = new PermissionHelper(this, requiredPermissions(), this::onPermissionResult);
    }

    /**
     * Only GRANTED continues, and any other result leaves the pending action unrun. The enhance
     * action goes to the premium offering instead when there is no active purchase.
     */
    private void onPermissionResult(PermissionHelper.Result result) {
        if (result.equals(PermissionHelper.Result.GRANTED)) {
            if (!PremiumHelper.getInstance().hasActivePurchase() && pendingActionId == R.string.enhance) {
                PremiumHelper.getInstance().showPremiumOffering(this, getString(pendingActionId));
            } else {
                // handleAction calls the pick method again. If hasPermissions now reports true,
                // that method launches the picker instead of asking again.
                handleAction(pendingActionId);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The toolbar remove-ads item visibility uses the same purchase check as updatePremiumMenu.
        getMenuInflater().inflate(R.menu.menu_main_activity, menu);
        MenuItem removeAds = menu.findItem(R.id.action_remove_ads);
        removeAds.setVisible(!PremiumHelper.getInstance().hasActivePurchase());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing the loads means a load finishing after destroy neither opens a screen nor
        // shows the error gallery.
        disposables.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items still fall through to the superclass, and its result is returned
        // unchanged.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            showSettingsDialog();
        } else if (id == R.id.action_remove_ads) {
            PremiumHelper.getInstance().showPremiumOffering(this, "main");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the compression settings dialog from stored preferences. The stored preset text
     * chooses which radio button starts checked, and the stored CRF sets the seek bar and its
     * label. Nothing is written until OK is pressed, when onQualitySaved reads the controls back.
     * Cancel just closes the dialog.
     */
    private void showSettingsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        final View dialogView = View.inflate(this, R.layout.dialog_compression_option, null);

        // With no stored preset the default is Fast, so the first opening shows the fast button
        // checked.
        String preset = PreferenceManager.getDefaultSharedPreferences(this).
                getString(getString(R.string.preset_key), "Fast");
        RadioButton radioButton;
        switch (preset) {
            case "Slow": {
                radioButton = dialogView.findViewById(R.id.slowCheckBox);
                radioButton.setChecked(true);
                break;
            }
            case "Fast": {
                radioButton = dialogView.findViewById(R.id.fastCheckBox);
                radioButton.setChecked(true);
                break;
            }
            case "Default": {
                radioButton = dialogView.findViewById(R.id.defaultCheckBox);
                radioButton.setChecked(true);
                break;
            }

            // Any other stored text, including Medium, checks the medium button.
            default:
                radioButton = dialogView.findViewById(R.id.mediumCheckBox);
                radioButton.setChecked(true);
                break;
        }
        // The CRF defaults to 20 when nothing is stored, so the bar opens at 20 and the label
        // reads 20.
        int crf = PreferenceManager.getDefaultSharedPreferences(this).
                getInt(getString(R.string.crf_key), 20);

        ((SeekBar) dialogView.findViewById(R.id.crfSeekBar)).setProgress(crf);
        ((SeekBar) dialogView.findViewById(R.id.crfSeekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user update the label. setProgress above ran before this
                // listener was attached, which is why the starting value is written to the label
                // separately below.
                if (fromUser) {
                    ((TextView) dialogView.findViewById(R.id.crfTextView)).setText(String.valueOf(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ((TextView) dialogView.findViewById(R.id.crfTextView)).setText(String.valueOf(crf));
        // OK goes through onQualitySaved. The dialog view is captured so the handler can read its
        // controls after the user closes it.
        alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> onQualitySaved(dialogView, dialog, which));
        alertDialog.setNegativeButton(R.string.cancel, (dialog, which) -> dismissDialog(dialog, which));
        alertDialog.setView(dialogView);
        AlertDialog alert = alertDialog.create();
        alert.show();

    }

    /**
     * Reverses the mapping in showSettingsDialog: the checked radio becomes preset text and the
     * seek bar position becomes the CRF. Radios are tested in the order default, fast, slow, and
     * Medium is used when none of those three is checked. The stored text is therefore always one
     * of the four values the dialog reads back.
     */
    private void onQualitySaved(View dialogView, DialogInterface dialog, int which) {
        int crf = ((SeekBar) dialogView.findViewById(R.id.crfSeekBar)).getProgress();

        String preset;

        if (((RadioButton) dialogView.findViewById(R.id.defaultCheckBox)).isChecked()) {
            preset = "Default";
        } else if (((RadioButton) dialogView.findViewById(R.id.fastCheckBox)).isChecked()) {
            preset = "Fast";
        } else if (((RadioButton) dialogView.findViewById(R.id.slowCheckBox)).isChecked()) {
            preset = "Slow";
        } else {
            preset = "Medium";
        }

        // Both values go in one edit with apply, which updates the in-memory preferences at once
        // and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(this).
                edit().putString(getString(R.string.preset_key), preset).
                putInt(getString(R.string.crf_key), crf).
                apply();

        dialog.dismiss();

    }

    /**
     * Cancel closes the dialog without saving, so the preferences keep their earlier values.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Runs on every onResume. options is a shared static list, so an entry unlocked here stays
     * unlocked for the life of the process.
     */
    private void updatePremiumMenu() {
        Menu navMenu = navigationView.getMenu();
        MenuItem removeAdsArtifacts = navMenu.findItem(R.id.nav_pro);
        if (PremiumHelper.getInstance().hasActivePurchase()) {
            removeAdsArtifacts.setVisible(false);
            // removeItem drops the toolbar item from the current menu. onCreateOptionsMenu also
            // hides it whenever the menu is built again.
            toolbar.getMenu().removeItem(R.id.action_remove_ads);
            // Assumes options holds at least five entries. The adapter is refreshed only when the
            // lock state actually changes.
            boolean v = CropOption.options.get(4).isLocked();
            if (v) {
                CropOption.options.get(4).setLocked(false);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Finds the video's Uri in one of two ways. An in-app gallery result carries a serialized
     * VideoInfo under the EXTRA_SELECTED_VIDEO key, and its name is turned into a Uri. A system
     * picker result carries the Uri as data. An unsupported type shows an alert and returns false,
     * and each caller in onActivityResult then stops without loading.
     */
    private boolean isSupportedVideo(Intent intent) {
        Uri uri = intent.hasExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")
                ? MimeTypes.INSTANCE.uriFromPath(((VideoInfo) intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).name) :
                intent.getData();

        MimeTypes mimeTypes = MimeTypes.INSTANCE;

        boolean result = mimeTypes.isSupported(uri);

        // The MIME type is read only for the log lines below.
        String mimeType = mimeTypes.getMimeType(uri);

        if (result) {
            Log.d("MainActivity", "Mime type " + mimeType + " is supported");
        } else {
            Log.w("MainActivity", "Picked unsupported mime type: " + mimeType);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.unsupported_video_format)
                    .setMessage(R.string.unsupported_video_format_message)
                    .setNeutralButton(android.R.string.ok, (dialog, which) -> cancelDialog(dialog, which))
                    .
                            create().show();
        }

        return result;
    }

    private void openDrawer(View view) {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Runs the item's action, marks it checked and closes the drawer. Returning true tells
     * NavigationView the selection was handled.
     */
    private boolean onNavItemSelected(MenuItem item) {
        handleMenuItem(item);
        item.setChecked(true);
        drawerLayout.closeDrawers();
        return true;
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Picks the permission set by platform level. API 33 (TIRAMISU) and up asks for video media
     * plus notifications, API 30 (R) to 32 asks only for storage read, and older levels ask for
     * storage write plus read. A device on API 31, for example, gets a one-element array.
     */
    private String[] requiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        } else {
            return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        }
    }

    /**
     * Writes a fixed version string into the first header view of navigationView, using the
     * R.string.version format.
     */
    private void updateVersionText() {
        String version = "3.4.14";
        TextView versionTextView = navigationView.getHeaderView(0).findViewById(R.id.nav_app_version);
        versionTextView.setText(getString(R.string.version, version));
    }

    private void setupNavigation(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(this::onNavItemSelected);
    }

    /**
     * Does nothing when no dialog was created or it is already closed, so both the success path
     * and the error path of a load can call it.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Reuses one dialog and skips show when it is already visible, so overlapping loads do not
     * stack dialogs.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Runs on an io thread. A gallery result already holds a VideoInfo in the extra; otherwise
     * MediaUriResolver builds one from the picked Uri, and any exception it throws becomes the
     * Single's error.
     */
    private VideoInfo resolveVideo(Intent intent) throws Exception {
        VideoInfo video = intent.hasExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")
                ? (VideoInfo) intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")
                : MediaUriResolver.resolve(this, intent.getData());
        // An empty or missing path returns null. RxJava 2's fromCallable turns null into an error,
        // so such a video goes to the caller's error handler, not its success handler.
        if (video.path == null || video.path.length() == 0) {
            return null;
        }
        return video;
    }

    /**
     * Routes each child result by result code first and request code second. RESULT_CANCELED only
     * clears temp files. For RESULT_OK, picker codes 180, 167, 168, 169 and 170 load the video and
     * open the matching selection screen. Selection codes 172 to 175 and 181 pass the result on
     * toward VideoProcessingActivity under 176, and 176 itself reports the finished video. The
     * remaining branches handle leaving the effects screen, premium prompts, a follow-up edit
     * after processing, and the rating screens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Checked before any request code, so a cancel from any screen ends with cleanup and no
        // further navigation.
        if (resultCode == Activity.RESULT_CANCELED) {
            MediaFileUtils.clearTempFilesAsync(this);
        } else if (resultCode == RESULT_OK) {
            // Each picker branch checks the type before loading and adds the load to disposables.
            // Each pairs a success target with an error handler that reopens the in-app gallery.
            // No-crop path: aspect ratio screen (171), then effects (181), then processing (176).
            if (requestCode == 180) {
                // Video picked, start no-crop activity
                if (!isSupportedVideo(intent))
                    return;
                Disposable task = loadSelectedVideo(intent)
                        .subscribe(
                                this::openNoCropActivity,
                                e -> handleNoCropError(requestCode, intent, e)
                        );
                disposables.add(task);

            } else if (requestCode == 167) {

                // Video picked, start crop activity
                if (!isSupportedVideo(intent)) {
                    return;
                }

                // Crop path: the loaded video goes to area selection (173), then to processing
                // (176).
                Disposable task = loadSelectedVideo(intent)
                        .subscribe(
                                this::openCropActivity,
                                e -> handleCropError(intent, e)
                        );
                disposables.add(task);

            } else if (requestCode == 168) {

                // Video picked, start trim activity
                if (!isSupportedVideo(intent)) {
                    return;
                }

                // Trim path: duration selection (174), then processing (176).
                Disposable task = loadSelectedVideo(intent)
                        .subscribe(
                                this::openTrimActivity,
                                e -> handleTrimError(intent, e)
                        );
                disposables.add(task);

            } else if (requestCode == 169) {

                // Video picked, start blur activity
                if (!isSupportedVideo(intent)) {
                    return;
                }
                // Blur path: blur area selection, which shares 173 with crop, then processing
                // (176).
                Disposable task = loadSelectedVideo(intent)
                        .subscribe(
                                this::openBlurActivity,
                                e -> handleBlurError(requestCode, intent, e)
                        );
                disposables.add(task);

            } else if (requestCode == 170) {
                //EnhanceVideoActivity
                if (!isSupportedVideo(intent)) {
                    return;
                }
                // Enhance path: the enhance screen (175), then processing with the enhance flag
                // set.
                Disposable task = loadSelectedVideo(intent)
                        .subscribe(
                                this::openEnhanceActivity,
                                e -> handleEnhanceError(requestCode, intent, e)
                        );
                disposables.add(task);

            } else if (requestCode == 176) {
                //Video ready
                PremiumFacade.onVideoReady(this, 500);
            } else if (requestCode == 172) {
                //manual enhancement parameters picked from Directory
                if (intent != null && intent.getExtras() != null) {
                    // Only a result carrying brightness is passed on. Without it the folder pick
                    // ends here and nothing opens. The returned intent is reused and sent to
                    // processing with the enhance flag and the app's files folder as export
                    // directory.
                    if (intent.getExtras().containsKey("brightness")) {
                        intent.putExtra("enhance", true);
                        intent.putExtra("exportDirectory", MediaFileUtils.getFilesFolderPath(this));
                        intent.putExtra("overwritefile", intent.getSerializableExtra("overwritefile"));
                        // Rewritten only when present, so a missing flag stays missing instead of
                        // becoming true.
                        if (intent.hasExtra("overwrite"))
                            intent.putExtra("overwrite", intent.getBooleanExtra("overwrite", true));
                        intent.setClass(this, VideoProcessingActivity.class);
                        startActivityForResult(intent, 176);
                    }
                }
            } else if (requestCode == 175) {
                //enhance from enhancement activity
                intent.putExtra("enhance", true);
                // Reuses the returned intent with whatever extras it carries, adding only the
                // enhance flag.
                intent.setClass(this, VideoProcessingActivity.class);
                startActivityForResult(intent, 176);
            } else if (requestCode == 171) {
                //aspect ratio chosen, continue to the effects screen
                intent.putExtra("exportDirectory", MediaFileUtils.getFilesFolderPath(this));
                // Adds the export directory at this step, because openNoCropActivity opens the
                // aspect ratio screen without one. The effects screen then answers under 181.
                intent.setClass(this, NoCropWithEffectActivity.class);
                startActivityForResult(intent, 181);
            } else if (requestCode == 181) {
                //effects chosen, proceed to processing
                intent.setClass(this, VideoProcessingActivity.class);
                // Reuses the returned intent unchanged for processing, whose result comes back
                // here as 176.
                startActivityForResult(intent, 176);
            } else if (requestCode == 173 || requestCode == 174) {
                //area or duration selected, proceed to processing
                intent.setClass(this, VideoProcessingActivity.class);
                // Both selection screens hand their intent straight to processing.
                startActivityForResult(intent, 176);
            }
        } else if (requestCode == 181) {
            //returned from the effects screen without a result, go back to aspect ratio
            if (intent != null) {
                // Sends the same intent back to the aspect ratio screen, so leaving effects
                // without OK reopens the previous step. This check comes before the premium result
                // codes, so a 181 result carrying either premium code also lands here. A null
                // intent leaves the user on the home screen.
                intent.setClass(this, NoCropAspectRatio.class);
                startActivityForResult(intent, 171);
            }
        } else if (resultCode == CropConstants.RESULT_PREMIUM) {
            // Both premium result codes open the same offering with the main label.
            PremiumHelper.getInstance().showPremiumOffering(this, "main");
        } else if (resultCode == CropConstants.RESULT_UPGRADE) {
            PremiumHelper.getInstance().showPremiumOffering(this, "main");
        } else if (requestCode == 176 && (resultCode == 0 || resultCode == 99)) {
            // A 99 from processing asks for a second edit on the same video. The first matching
            // extra, tested in the order below, picks the next screen. Every next screen gets the
            // video, the export folder and the overwrite target copied from the result.
            if (resultCode == 99) {
                if (intent.hasExtra("trimmedVideo")) {
                    //continue next operation. which is cropping
                    Intent cropSelectionIntent = new Intent(this, CropAreaSelectionWithPreviewActivity.class);
                    cropSelectionIntent.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO"));
                    cropSelectionIntent.putExtra("exportDirectory", MediaFileUtils.getFilesFolderPath(this));
                    cropSelectionIntent.putExtra("overwritefile", intent.getSerializableExtra("overwritefile"));
                    cropSelectionIntent.putExtra("trimmedVideo", true);
                    if (intent.hasExtra("overwrite"))
                        cropSelectionIntent.putExtra("overwrite", intent.getBooleanExtra("overwrite", true));
                    // 173 goes back through the selection branch to processing, so the chain ends
                    // after this crop unless processing returns 99 again.
                    startActivityForResult(cropSelectionIntent, 173);
                } else if (intent.hasExtra("croppedVideo")) {
                    //continue next operation. which is trimming
                    Intent chopSelectionIntent = new Intent(this, TrimDurationTimelineSelectionActivity.class);
                    chopSelectionIntent.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO"));
                    chopSelectionIntent.putExtra("exportDirectory", MediaFileUtils.getFilesFolderPath(this));
                    chopSelectionIntent.putExtra("overwritefile", intent.getSerializableExtra("overwritefile"));
                    chopSelectionIntent.putExtra("croppedVideo", true);
                    if (intent.hasExtra("overwrite"))
                        chopSelectionIntent.putExtra("overwrite", intent.getBooleanExtra("overwrite", true));
                    // 174 goes back through the trim branch to processing.
                    startActivityForResult(chopSelectionIntent, 174);
                } else if (intent.hasExtra("blurredVideo")) {
                    //continue blurring
                    Intent cropSelectionIntent = new Intent(this, BlurAreaSelectionWithPreviewActivity.class);
                    cropSelectionIntent.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO"));
                    cropSelectionIntent.putExtra("exportDirectory", MediaFileUtils.getFilesFolderPath(this));
                    cropSelectionIntent.putExtra("overwritefile", intent.getSerializableExtra("overwritefile"));
                    if (intent.hasExtra("overwrite"))
                        cropSelectionIntent.putExtra("overwrite", intent.getBooleanExtra("overwrite", true));
                    // Uses 173, the code shared with crop selection, because both hand off to
                    // processing the same way.
                    startActivityForResult(cropSelectionIntent, 173);
                } else if (intent.hasExtra("enhanceVideo")) {
                    //continue enhancing
                    Intent noCropSelectionIntent = new Intent(this, EnhanceVideoActivity.class);
                    noCropSelectionIntent.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO"));
                    noCropSelectionIntent.putExtra("exportDirectory", MediaFileUtils.getFilesFolderPath(this));
                    noCropSelectionIntent.putExtra("overwritefile", intent.getSerializableExtra("overwritefile"));
                    if (intent.hasExtra("overwrite"))
                        noCropSelectionIntent.putExtra("overwrite", intent.getBooleanExtra("overwrite", true));
                    // 175 goes back through the enhance branch, which sets the enhance flag before
                    // processing.
                    startActivityForResult(noCropSelectionIntent, 175);
                } else if (intent.hasExtra("noCropVideo")) {
                    //continue with the aspect ratio screen
                    Intent noCropSelectionIntent = new Intent(this, NoCropAspectRatio.class);
                    noCropSelectionIntent.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO"));
                    noCropSelectionIntent.putExtra("exportDirectory", MediaFileUtils.getFilesFolderPath(this));
                    noCropSelectionIntent.putExtra("overwritefile", intent.getSerializableExtra("overwritefile"));
                    if (intent.hasExtra("overwrite"))
                        noCropSelectionIntent.putExtra("overwrite", intent.getBooleanExtra("overwrite", true));
                    // 171 restarts the no-crop sequence: aspect ratio, then effects, then
                    // processing.
                    startActivityForResult(noCropSelectionIntent, 171);
                }
            }
        } else {
            //results of the rating, feedback and localization screens
            try {
                // Every branch in this block returns early. The premium offering call at the end is reached
                // only when requestCode is 173 and resultCode is 6229, and any exception skips it.
                if (requestCode == 619222) {
                    // A start time of 0 means none was stored, and nothing is marked. With a start
                    // of 1,000,000 ms and a return at 1,025,000 ms, the gap is 25,000 ms, above
                    // the 20,000 limit, so dontshowagain is stored.
                    long startTime = getSharedPreferences("apprater", MODE_PRIVATE).getLong("app_rater_activity_start_time", 0);
                    if (startTime > 0) {
                        long endTime = new Date().getTime();
                        long diffTime = (endTime - startTime);
                        if (diffTime > (1000L * 20)) {
                            //user stayed in the activity for more than 20 secs
                            getSharedPreferences("apprater", MODE_PRIVATE).edit().putBoolean("dontshowagain", true).apply();
                        }
                    }
                    return;
                } else if (requestCode == 178) {
                    // Same timing check as above, but it records feedback.
                    long startTime = getSharedPreferences("apprater", MODE_PRIVATE).getLong("app_rater_activity_start_time", 0);
                    if (startTime > 0) {
                        long endTime = new Date().getTime();
                        long diffTime = (endTime - startTime);
                        if (diffTime > (1000L * 20)) {
                            //user stayed in the activity for more than 20 secs
                            getSharedPreferences("apprater", MODE_PRIVATE).edit().putBoolean("feedback", true).apply();
                        }
                    }
                    return;
                } else if (requestCode == 179) {
                    // Same timing check again, recording localize.
                    long startTime = getSharedPreferences("apprater", MODE_PRIVATE).getLong("app_rater_activity_start_time", 0);

                    if (startTime > 0) {
                        long endTime = new Date().getTime();
                        long diffTime = (endTime - startTime);
                        if (diffTime > (1000L * 20)) {
                            //user stayed in the activity for more than 20 secs
                            getSharedPreferences("apprater", MODE_PRIVATE).edit().putBoolean("localize", true).apply();
                        }
                    }
                    return;
                } else if (requestCode != 173 || resultCode != 6229) {
                    return;
                }
            } catch (Exception ignored) {
                return;
            }
            PremiumHelper.getInstance().showPremiumOffering(this, "main");
        }
    }

    /**
     * Opens the picker under 167, which leads to the crop area screen. Without permissions it only
     * requests them, and the pick resumes through onPermissionResult replaying pendingActionId.
     */
    public void pickVideoForNoCropTrim() {
        if (!permissionHelper.hasPermissions()) {
            permissionHelper.requestPermissions();
        } else {
            launchVideoPicker(167);
        }
    }

    /**
     * Opens the picker under 168, which leads to trim duration selection. It uses the same
     * permission gate as the other pick methods.
     */
    public void pickVideoForTrim() {
        if (!permissionHelper.hasPermissions()) {
            permissionHelper.requestPermissions();
        } else {
            launchVideoPicker(168);
        }
    }

    /**
     * Opens the picker under 169, which leads to blur area selection.
     */
    public void pickVideoForBlur() {
        if (!permissionHelper.hasPermissions()) {
            permissionHelper.requestPermissions();
        } else {
            launchVideoPicker(169);
        }
    }

    /**
     * Opens the picker under 180, which leads to the no-crop aspect ratio screen.
     */
    public void pickVideoForNoCrop() {
        if (!permissionHelper.hasPermissions()) {
            permissionHelper.requestPermissions();
        } else {
            launchVideoPicker(180);
        }
    }

    /**
     * Opens the picker under 170, which leads to the enhance screen.
     */
    public void pickVideoForEnhance() {
        if (!permissionHelper.hasPermissions()) {
            permissionHelper.requestPermissions();
        } else {
            launchVideoPicker(170);
        }
    }

    /**
     * Uses the in-app gallery limited to the app's files folder instead of the system picker.
     */
    public void pickVideoFromFolder() {
        if (!permissionHelper.hasPermissions()) {
            permissionHelper.requestPermissions();
        } else {
            openDirectoryPicker();
        }
    }

    /**
     * showInDirectoryOnly takes an array of folder paths, here only the app's files folder. The
     * result arrives as 172.
     */
    private void openDirectoryPicker() {
        Intent directoryIntent = new Intent(MainActivity.this, VideoGalleryActivity.class);
        directoryIntent.putExtra("showInDirectoryOnly", new String[]{MediaFileUtils.getFilesFolderPath(this)});
        startActivityForResult(directoryIntent, 172);
    }

    /**
     * Chooses the play button label by request code. 167 uses crop, 169 and 180 use blur video,
     * 170 uses enhance, and any other code, which among these callers is only 168, uses trim. The
     * request code is also handed to showAppChooser, and onActivityResult routes on it.
     */
    private void launchVideoPicker(int requestCode) {
        Intent pickerIntent = new Intent();
        pickerIntent.putExtra("playButtonActionText",
                requestCode == 167 ? getString(R.string.crop) :
                        ((requestCode == 169 || requestCode == 180) ? getString(R.string.blur_video) :
                                (requestCode == 170 ? getString(R.string.enhance) : getString(R.string.trim))));

        // EXTRA_LOCAL_ONLY asks pickers to offer only content stored on the device.
        pickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        MediaFileUtils.showAppChooser(this, Intent.ACTION_PICK, null,
                "video/*", "Select Video Using", requestCode, null, getString(R.string.choose_video), pickerIntent);
    }

    /**
     * Premium options go straight to the premium offering and do not touch pendingActionId.
     */
    @Override
    public void onOptionSelected(int actionId, boolean premium) {
        if (premium) {
            PremiumHelper.getInstance().showPremiumOffering(this, getString(actionId));
        } else {
            // Stored before handleAction so that a permission prompt started inside it can replay
            // the same action.
            pendingActionId = actionId;
            handleAction(pendingActionId);
        }
    }

    /**
     * Maps an option's string id to its pick method. Ids not listed here have no effect.
     */
    private void handleAction(int id) {
        if (id == R.string.crop) {
            pickVideoForNoCropTrim();
        } else if (id == R.string.no_crop_edit) {
            pickVideoForNoCrop();
        } else if (id == R.string.trim) {
            pickVideoForTrim();
        } else if (id == R.string.edit_video) {
            pickVideoForBlur();
        } else if (id == R.string.enhance_video) {
            pickVideoForEnhance();
        } else if (id == R.string.enhance_using_your_own_values) {
            pickVideoFromFolder();
        }
    }

    /**
     * Handles navigation drawer item clicks.
     * @param item the selected item
     */
    public void handleMenuItem(MenuItem item) {
        int id = item.getItemId();

        // Ids not listed do nothing, and onNavItemSelected still checks the item and closes the
        // drawer.
        if (id == R.id.nav_pro) {
            PremiumFacade.openPremium(this, "goPro");
        } else if (id == R.id.nav_settings) {
            PremiumFacade.openSettings(this);
        } else if (id == R.id.nav_support) {
            PremiumFacade.showSupport(getSupportFragmentManager());
        } else if (id == R.id.nav_contact_us) {
            PremiumFacade.contactUs(this);
        }
    }

    // Install the crash handler once
    @Override
    protected void onStart() {
        super.onStart();

        // The instanceof test stops repeated onStart calls, such as after returning from each edit
        // screen, from replacing a CrashReporter. A handler of any other type is replaced.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(getApplicationContext()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //hide premium entries once purchased
        updatePremiumMenu();
    }

    /**
     * Shows a toast and reopens the in-app gallery, excluding the app's files folder, under the
     * same request code. A choice made there comes back to the enhance branch of onActivityResult.
     * The failing Uri is then recorded to Crashlytics, and a null Uri is written as the text null.
     */
    private void handleEnhanceError(int requestCode, Intent intent, Throwable e) throws Exception {
        Toast.makeText(this, R.string.unable_to_open_image, Toast.LENGTH_LONG).show();
        Intent galleryIntent = new Intent(MainActivity.this, VideoGalleryActivity.class);
        galleryIntent.putExtra("notInDirectoryOnly", MediaFileUtils.getFilesFolderPath(this));
        galleryIntent.putExtra("headerTitle", getString(R.string.choose_image));
        startActivityForResult(galleryIntent, requestCode);
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Android native gallery app video selection error:URI=" + intent.getData()));
    }

    /**
     * Success target of the enhance load. 175 returns to the branch that adds the enhance flag and
     * sends the intent to processing.
     */
    private void openEnhanceActivity(VideoInfo videoInfo) throws Exception {
        Intent videoActionIntent = new Intent(this, EnhanceVideoActivity.class);
        videoActionIntent.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", videoInfo);
        videoActionIntent.putExtra("exportDirectory", MediaFileUtils.getFilesFolderPath(this));
        startActivityForResult(videoActionIntent, 175);
    }

    private void openNoCropActivity(VideoInfo videoInfo) throws Exception {
        // Probes the file for details only when the resolution is empty. This runs on the main
        // thread, because the load's result is observed there.
        VideoInfo detailedVideoInfo = (videoInfo.resolution == null || videoInfo.resolution.length() == 0) ? MediaFileUtils.probeVideoInfo(videoInfo) : videoInfo;
        Intent videoActionIntent = new Intent(this, NoCropAspectRatio.class);
        videoActionIntent.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", detailedVideoInfo);
        startActivityForResult(videoActionIntent, 171);
    }

    /**
     * Same recovery as handleEnhanceError, with the gallery result routed back to the no-crop
     * branch under 180.
     */
    private void handleNoCropError(int requestCode, Intent intent, Throwable e) throws Exception {
        Toast.makeText(this, R.string.unable_to_open_image, Toast.LENGTH_LONG).show();
        Intent galleryIntent = new Intent(MainActivity.this, VideoGalleryActivity.class);
        galleryIntent.putExtra("notInDirectoryOnly", MediaFileUtils.getFilesFolderPath(this));
        galleryIntent.putExtra("headerTitle", getString(R.string.choose_image));
        startActivityForResult(galleryIntent, requestCode);
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Android native gallery app video selection error:URI=" + intent.getData()));
    }

    /**
     * Same gallery recovery under 169. The Uri is recorded only when the picked intent has one.
     */
    private void handleBlurError(int requestCode, Intent intent, Throwable e) throws Exception {
        Toast.makeText(this, R.string.unable_to_open_image, Toast.LENGTH_LONG).show();
        Intent galleryIntent = new Intent(MainActivity.this, VideoGalleryActivity.class);
        galleryIntent.putExtra("notInDirectoryOnly", MediaFileUtils.getFilesFolderPath(this));
        galleryIntent.putExtra("headerTitle", getString(R.string.choose_image));
        startActivityForResult(galleryIntent, requestCode);
        if (intent.getData() != null) {
            FirebaseCrashlytics.getInstance().recordException(
                    new RuntimeException(
                            "Android native gallery app video selection error:URI="
                                    + intent.getData().toString()));
        }
    }

    /**
     * Blur shares 173 with crop, so after selection both go to processing through the same branch.
     */
    private void openBlurActivity(VideoInfo videoInfo) throws Exception {

        Intent videoActionIntent = new Intent(this, BlurAreaSelectionWithPreviewActivity.class);
        videoActionIntent.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", videoInfo);
        videoActionIntent.putExtra("exportDirectory", MediaFileUtils.getFilesFolderPath(this));
        startActivityForResult(videoActionIntent, 173);
    }

    /**
     * Unlike the other handlers, labels the gallery's play button with trim, excludes no folder,
     * and always reopens under 168.
     */
    private void handleTrimError(Intent intent, Throwable e) throws Exception {
        Toast.makeText(this, R.string.unable_to_open_image, Toast.LENGTH_LONG).show();
        Intent galleryIntent = new Intent(this, VideoGalleryActivity.class);
        galleryIntent.putExtra("playButtonActionText", getString(R.string.trim));
        galleryIntent.putExtra("headerTitle", getString(R.string.choose_image));
        startActivityForResult(galleryIntent, 168);

        // A null Uri throws inside this block and the exception is swallowed, so nothing is
        // recorded in that case.
        try {
            FirebaseCrashlytics.getInstance().recordException(
                    new RuntimeException(
                            "Android native gallery app video selection error:URI="
                                    + intent.getData().toString()));

        } catch (Exception ignored) {
        }
    }

    /**
     * Reopens the gallery under the fixed code 167, so a choice there goes back to crop area
     * selection. It records only when a Uri is present.
     */
    private void handleCropError(Intent intent, Throwable e) throws Exception {
        Toast.makeText(this, R.string.unable_to_open_image, Toast.LENGTH_LONG).show();
        Intent galleryIntent = new Intent(this, VideoGalleryActivity.class);
        galleryIntent.putExtra("notInDirectoryOnly", MediaFileUtils.getFilesFolderPath(this));
        galleryIntent.putExtra("headerTitle", getString(R.string.choose_image));
        startActivityForResult(galleryIntent, 167);

        if (intent.getData() != null) {
            FirebaseCrashlytics.getInstance().recordException(
                    new RuntimeException(
                            "Android native gallery app video selection error:URI="
                                    + intent.getData().toString()));

        }
    }

    /**
     * 174 leads from trim selection to processing.
     */
    private void openTrimActivity(VideoInfo videoInfo) throws Exception {
        Intent videoActionIntent = new Intent(this, TrimDurationTimelineSelectionActivity.class);
        videoActionIntent.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", videoInfo);
        videoActionIntent.putExtra("exportDirectory", MediaFileUtils.getFilesFolderPath(this));
        startActivityForResult(videoActionIntent, 174);
    }

    /**
     * Runs through doOnSuccess before the caller's success target, so the progress dialog is
     * closed before the next screen starts.
     */
    private void handleLoaded(VideoInfo videoInfo) throws Exception {
        dismissProgress();
    }

    /**
     * 173 leads from crop area selection to processing.
     */
    private void openCropActivity(VideoInfo videoInfo) throws Exception {
        Intent videoActionIntent = new Intent(this, CropAreaSelectionWithPreviewActivity.class);
        videoActionIntent.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", videoInfo);
        videoActionIntent.putExtra("exportDirectory", MediaFileUtils.getFilesFolderPath(this));
        startActivityForResult(videoActionIntent, 173);
    }
}
