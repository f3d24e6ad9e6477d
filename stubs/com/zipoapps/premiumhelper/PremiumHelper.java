/*
 * Stand-in for the premium/ads helper (com.zipoapps.premiumhelper), a billing and ads service
 * that no registry serves: it answers unpaid, and its offering is a plain dialog that grants
 * nothing. Only a test's own call to setActivePurchase sets it paid.
 */
package com.zipoapps.premiumhelper;

import android.app.Activity;
import android.app.AlertDialog;

public class PremiumHelper {

    private static final PremiumHelper INSTANCE = new PremiumHelper();

    private boolean activePurchase;

    public static PremiumHelper getInstance() {
        return INSTANCE;
    }

    public boolean hasActivePurchase() {
        return activePurchase;
    }

    /** For tests only. */
    public void setActivePurchase(boolean activePurchase) {
        this.activePurchase = activePurchase;
    }

    /** Shows the offering, naming where it was asked for. */
    public void showPremiumOffering(Activity activity, String source) {
        new AlertDialog.Builder(activity)
                .setTitle("Premium")
                .setMessage("Premium offering: " + source)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Called before another app is opened, so that coming back shows no app-open ad; this
     * stand-in shows none at all.
     */
    public void ignoreNextAppStart() {
    }
}
