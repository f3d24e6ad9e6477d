/*
 * Stand-in for the premium/ads helper's base Application (com.zipoapps.premiumhelper), which no
 * registry serves: a plain Application.
 */
package com.zipoapps.premiumhelper;

import android.app.Application;

public class e_2 extends Application {

    public e_2(boolean debug) {
    }
}
