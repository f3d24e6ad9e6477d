/*
 * Holds the process-wide application object: onCreate publishes it through the static instance,
 * starts ad loading and routes RxJava errors to the log, while isTrimming is shared with the trim
 * service.
 */
package midetix.com.videocrop;

import android.os.Handler;
import android.util.Log;

import app.media.PremiumFacade;
import io.reactivex.plugins.RxJavaPlugins;

public class VideoCropApplication extends com.zipoapps.premiumhelper.e_2 {
    public static volatile VideoCropApplication instance;
    public boolean isTrimming;
    public Handler mainHandler;

    public boolean isReady = true;

    public VideoCropApplication() {
        super(false);
        this.isTrimming = false;
        this.mainHandler = new Handler();
    }

    public static synchronized VideoCropApplication getInstance() {
        return instance;
    }

    private static void logError(Throwable e) throws Exception {
        Log.e("VideoCrop", e.getMessage(), e);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PremiumFacade.loadAds();
        // Undeliverable RxJava errors are logged under the VideoCrop tag instead of reaching
        // RxJava's default handling.
        RxJavaPlugins.setErrorHandler(e -> logError(e));
    }
}
