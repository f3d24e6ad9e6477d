/*
 * Finishes at once so that the screen below it in the task shows; when it is the task's root, it
 * starts MainActivity first.
 */
package midetix.com.videocrop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tap on a processing notification. It brings the app's task to the front and closes
 * at once, so that the processing screen shows again; with no such task it opens the main screen.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // True when this activity started its task, meaning no other screen of the app lies
        // beneath it.
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
