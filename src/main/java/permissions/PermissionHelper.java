/*
 * Wraps the androidx result API to ask for a fixed array of runtime permissions and reduce the
 * answer to GRANTED or DENIED. The constructor registers the launcher at once. hasPermissions
 * reads the current grants without asking, and requestPermissions shows the system prompt for the
 * whole array. A caller normally checks hasPermissions first and only asks when it returns false.
 */
package permissions;

import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.Map;

/**
 * Asks for a set of runtime permissions and tells the callback whether all were granted. Built
 * in onCreate, as the result launcher must be registered before the activity starts.
 */
public class PermissionHelper {

    public enum Result { GRANTED, DENIED }

    public interface Callback {
        void onResult(Result result);
    }

    private final ComponentActivity activity;
    private final String[] permissions;
    private final ActivityResultLauncher<String[]> launcher;

    public PermissionHelper(ComponentActivity activity, String[] permissions, Callback callback) {
        this.activity = activity;
        this.permissions = permissions;
        // One false value in the map makes the answer DENIED. An empty map, as from a dismissed
        // request, also counts as DENIED.
        this.launcher = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> granted) -> callback.onResult(granted.isEmpty() || granted.containsValue(false) ? Result.DENIED : Result.GRANTED));
    }

    /**
     * Stops at the first permission not granted. An empty array returns true.
     */
    public boolean hasPermissions() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissions() {
        // Passes the whole array, including any permissions already granted.
        launcher.launch(permissions);
    }
}
