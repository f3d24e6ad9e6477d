/*
 * Gathers the app's calls to PremiumHelper and its small help screens behind static methods.
 * Screens use this one place for ads, the premium offer, a premium status dialog, a support dialog
 * and a mail chooser. Nothing is kept between calls; each method builds what it shows when it is
 * called, so the methods can be called in any order.
 */
package app.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zipoapps.premiumhelper.PremiumHelper;

import midetix.com.videocrop.R;

/**
 * The app's calls into the premium/ads helper. The helper here is a stand-in with no ad service,
 * so the ad and rating hooks show nothing.
 */
public class PremiumFacade {

    public static void loadAds() {
    }

    /** An interstitial would follow a finished video after delayMs. */
    public static void onVideoReady(Activity activity, int delayMs) {
    }

    public static void showInterstitialAd(Activity activity) {
    }

    /** The rating prompt would follow after delayMs. */
    public static void showHappyMomentPrompt(Activity activity, int delayMs) {
    }

    public static void openPremium(Activity activity, String source) {
        // The source string is passed to the helper unchanged.
        PremiumHelper.getInstance().showPremiumOffering(activity, source);
    }

    /** The helper's settings: here only whether premium is active. */
    public static void openSettings(Activity activity) {
        // Reads the purchase state once, when the dialog is built; the text does not change while
        // the dialog stays open.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(PremiumHelper.getInstance().hasActivePurchase() ? "Premium: active" : "Premium: not active")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showSupport(FragmentManager fragmentManager) {
        // The tag support names this dialog inside the FragmentManager.
        new SupportDialog().show(fragmentManager, "support");
    }

    /** Opens the user's mail app with a message about the app. */
    public static void contactUs(Activity activity) {
        // The mailto: Uri carries no address, so ACTION_SENDTO matches mail apps and the user
        // fills in the recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The chooser, titled with send_mail, lists the matching apps every time.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_mail)));
    }

    /**
     * Public and static with no constructor arguments, so the FragmentManager can recreate it
     * after a configuration change.
     */
    public static class SupportDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.app_name)
                    .setMessage("Support")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
