/*
 * Drives MainActivity through its launcher intent: options list, drawer and toolbar, permission
 * flow, settings dialog, picked-video results and crash handler. launch and awaitStartedActivity
 * are shared with the job tests. awaitStartedActivity polls because the screen starts the next
 * activity only after background work. The numbers 167, 168 and 169 are the request codes whose
 * results each test feeds to onActivityResult. Each ties one result to the screen it must open, or
 * to the dialog it must show.
 */
package midetix.com.videocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import app.media.MediaFileUtils;
import app.resources.VideoInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static MainActivity launch() {
        // The package-scoped launcher intent mirrors a tap on the launcher icon; setup runs the
        // lifecycle to resumed.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("midetix.com.videocrop");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private static View optionRow(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.optionsRecyclerView);
        // RecyclerView gives a holder only for rows already laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits for work handed to a background thread to come back and start the next screen. */
    static ShadowActivity.IntentForResult awaitStartedActivity(MainActivity activity) throws InterruptedException {
        // Up to 600 polls of 50 ms, about 30 seconds; returns null on timeout, and a found intent
        // is taken off the queue.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void mainScreenShowsToolbarDrawerAndSixOptionsWithTheFifthLocked() {
        MainActivity activity = launch();
        assertTrue(activity.getApplication() instanceof VideoCropApplication);
        assertNotNull(((Toolbar) activity.findViewById(R.id.mainToolbar)).getMenu().findItem(R.id.action_remove_ads));
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        assertEquals("Version 3.4.14", ((TextView) navigation.getHeaderView(0).findViewById(R.id.nav_app_version)).getText().toString());
        int[] titles = {R.string.crop, R.string.no_crop_edit, R.string.trim, R.string.edit_video, R.string.enhance_video,
                R.string.enhance_using_your_own_values};
        for (int i = 0; i < titles.length; i++) {
            View row = optionRow(activity, i);
            assertEquals(activity.getString(titles[i]), ((TextView) row.findViewById(R.id.title)).getText().toString());
            // Only the fifth option, index 4, shows the lock.
            assertEquals(i == 4 ? View.VISIBLE : View.GONE, row.findViewById(R.id.lock_icon).getVisibility());
        }
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).openDrawer(navigation);
    }

    @Test
    public void unlockedOptionAsksForPermissionsThenOffersTheAppsOwnGalleryFirst() {
        MainActivity activity = launch();
        optionRow(activity, 0).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        // The shadow grant comes first so a later permission check in the activity sees the
        // permissions held.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission reads as granted.
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter apps = chooser.getListView().getAdapter();
        // The app's own gallery must be item 0 of the chooser.
        assertEquals(activity.getString(R.string.share_video_crop_editor), apps.getItem(0).toString());
        chooser.getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("video/*", picker.intent.getType());
        assertEquals(VideoGalleryActivity.class.getName(), picker.intent.getComponent().getClassName());
        // 167 is the request code of the first option's pick; the same code later routes a result
        // to the crop editor.
        assertEquals(167, picker.requestCode);
    }

    @Test
    public void emptyPermissionResultStartsNothingAndAsksNoMore() {
        MainActivity activity = launch();
        optionRow(activity, 0).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        // Empty arrays are what Android delivers when the request is cut short.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);

        // The same request object means no second permission request was made.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void lockedOptionOpensThePremiumOfferingAndAsksNoPermission() {
        MainActivity activity = launch();
        optionRow(activity, 4).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(activity.getString(R.string.enhance_video)));
        // A locked option shows its offer before any permission is asked.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void settingsDialogSavesPresetAndCrfWhereTheServicesReadThem() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(R.id.slowCheckBox)).setChecked(true);
        ((SeekBar) dialog.findViewById(R.id.crfSeekBar)).setProgress(30);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // One save writes the preset under five keys and the CRF under five more, so every service
        // reading its own key gets "Slow" and 30.
        for (int key : new int[]{R.string.pref_crop_preset, R.string.pref_key_quality, R.string.pref_cpuspeed_key,
                R.string.pref_preset_key, R.string.preset}) {
            assertEquals("Slow", prefs.getString(activity.getString(key), null));
        }
        for (int key : new int[]{R.string.pref_crop_crf, R.string.pref_key_compression, R.string.pref_imagequality_key,
                R.string.quality_key, R.string.quality}) {
            assertEquals(30, prefs.getInt(activity.getString(key), 0));
        }
    }

    @Test
    public void drawerAndToolbarItemsReachTheirScreens() {
        MainActivity activity = launch();
        NavigationView navigation = activity.findViewById(R.id.navigationView);

        // The menu handler is called directly with the drawer items; the dialogs' messages must
        // name "goPro" and, for remove ads, "main".
        activity.handleMenuItem(navigation.getMenu().findItem(R.id.nav_pro));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("goPro"));

        activity.handleMenuItem(navigation.getMenu().findItem(R.id.nav_contact_us));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        // Contact wraps a SENDTO intent in a chooser.
        assertEquals(Intent.ACTION_SENDTO, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        activity.handleMenuItem(navigation.getMenu().findItem(R.id.nav_support));
        // Idling lets the fragment transaction commit before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("support"));

        shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("main"));
    }

    @Test
    public void pickedVideoIsCopiedAndOpensTheOptionsEditor() throws Exception {
        MainActivity activity = launch();
        File video = TestVideos.make(folder.newFile("picked.mp4"), 320, 240, 1);
        // A file URI from code 167 must start the crop editor on a copy in the app's temp folder
        // with the same byte length.
        activity.onActivityResult(167, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));

        Intent editor = awaitStartedActivity(activity).intent;
        assertEquals(CropAreaSelectionWithPreviewActivity.class.getName(), editor.getComponent().getClassName());
        VideoInfo info = (VideoInfo) editor.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
        assertTrue(info.name.startsWith(MediaFileUtils.getTempFolderPath(activity)));
        assertEquals(video.length(), new File(info.name).length());
    }

    @Test
    public void galleryVideoIsCheckedByItsFileAndOpensTheTrimEditor() throws Exception {
        MainActivity activity = launch();
        VideoInfo info = new VideoInfo();
        info.name = TestVideos.make(folder.newFile("gallery.mp4"), 320, 240, 1).getAbsolutePath();
        // Gallery results use path for the title and name for the file, and the file is what gets
        // checked.
        info.path = "My holiday";
        activity.onActivityResult(168, android.app.Activity.RESULT_OK,
                new Intent().putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", info));

        Intent editor = awaitStartedActivity(activity).intent;
        assertEquals(TrimDurationTimelineSelectionActivity.class.getName(), editor.getComponent().getClassName());
    }

    @Test
    public void unsupportedTypeShowsTheDialogAndOpensNothing() throws Exception {
        MainActivity activity = launch();
        File text = folder.newFile("notes.txt");
        // A text file from code 169 shows the unsupported-format dialog; after idling no screen
        // has been started.
        activity.onActivityResult(169, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals(activity.getString(R.string.unsupported_video_format),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void uncaughtExceptionWritesTheCrashLogAndReachesThePreviousHandler() throws Exception {
        AtomicReference<Throwable> reached = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = (thread, e) -> reached.set(e);
        // The previous handler is set before launch so the handler the app installs can pass the
        // crash on to it.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        MainActivity activity = launch();
        RuntimeException crash = new RuntimeException("boom");

        // Calls whatever default handler is current after launch, so the app's handler is the one
        // tested.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, reached.get());
        File log = new File(activity.getExternalFilesDir(null), "video_crop_crash_log.file");
        // The log in the app's external files folder must hold the exception's class and message.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("java.lang.RuntimeException: boom"));
    }
}
