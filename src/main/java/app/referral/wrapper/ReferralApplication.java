/*
 * Starts the Play install-referrer lookup when no referrer URL is stored yet, then registers
 * ActivityLifecycleTracker. The static initialize can also be called from any Application's
 * onCreate.
 */
package app.referral.wrapper;

import android.app.Application;
import android.util.Log;

public class ReferralApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        initialize(this);
    }

    public static void initialize(Application application) {
        try {
            ReferrerFetcher referrerFetcher = ReferrerFetcher.getInstance(application.getApplicationContext());
            if (!referrerFetcher.hasStoredReferrer()) {
                referrerFetcher.connectToPlayStore();
            }
        } catch (Exception e) {
            Log.e("IR-A", "Error1 = " + e);
        }
        // Registered even when the referrer step throws. Each initialize call adds another
        // tracker.
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
    }
}
