/*
 * Base activity that hands subclasses the application object cast to VideoCropApplication.
 */
package app.resources;

import androidx.appcompat.app.AppCompatActivity;

import midetix.com.videocrop.VideoCropApplication;

public class BaseCropActivity extends AppCompatActivity {




    protected VideoCropApplication getVideoCropApp() {
        // Returns null only when no application is attached yet.
        return getApplication() == null ? null : (VideoCropApplication) getApplication();
    }

}
