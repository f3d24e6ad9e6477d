/*
 * Stand-in for the premium/ads helper's start-up hook, which no registry serves: there is no ad
 * or consent service to start, so it does nothing.
 */
package startup.init;

import android.app.Activity;

public class StartupInitializer {

    public static void initialize(Activity activity) {
    }
}
