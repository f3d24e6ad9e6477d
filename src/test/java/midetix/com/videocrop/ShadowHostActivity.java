/*
 * A Robolectric shadow of Activity, in effect only where a Robolectric config names it. Each
 * createPendingResult call registers a new receiver on the real activity for an action unique to
 * that activity and request code. It returns a broadcast PendingIntent for that action, so sending
 * it calls the activity's onActivityResult by reflection with the original request code.
 */
package midetix.com.videocrop;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Does what the device does with Activity.createPendingResult, which Robolectric leaves null: a
 * result sent through the PendingIntent reaches the activity's onActivityResult with its code.
 */
@Implements(Activity.class)
public class ShadowHostActivity extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
        // The action is unique per activity instance and request code. For example, request code
        // 168 gives "host.result.<identity hash>.168", so two pending results for different codes
        // never reach each other's receiver.
        String action = "host.result." + System.identityHashCode(activity) + "." + requestCode;
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app, which is enough
        // because the PendingIntent below targets this package.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // onActivityResult is protected, hence the reflective call. The result code is the
                // broadcast's result code as set when the PendingIntent is sent, and the received
                // broadcast intent is passed on as the result data.
                ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onActivityResult",
                        ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, getResultCode()),
                        ClassParameter.from(Intent.class, intent));
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        // The data and flags arguments are not used: the intent carries only the action and this
        // package, and the PendingIntent is always FLAG_MUTABLE. The request code also serves as
        // the PendingIntent's request code, so each code gets its own PendingIntent.
        return PendingIntent.getBroadcast(activity, requestCode, new Intent(action).setPackage(activity.getPackageName()),
                PendingIntent.FLAG_MUTABLE);
    }
}
