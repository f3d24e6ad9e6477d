/*
 * Stand-in for the premium/ads helper's launch hook, which no registry serves: it shows no
 * launch screen or ad, so it does nothing.
 */
package launch.process;

import android.app.Activity;

public class LaunchProcessor {

    public static void process(Activity activity) {
    }
}
