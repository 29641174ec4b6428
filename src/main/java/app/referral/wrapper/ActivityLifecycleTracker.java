/*
 * Watches activity lifecycle events to pass each created activity's intent data to the deep-link
 * handler and to run the SDK's launch setup once per process. onActivityStarted and
 * onActivityStopped keep a count of started minus stopped activities. The first start calls
 * onEnterForeground, which resets the stored first-call flags and then runs runFirstLaunchSetup.
 * The static registerPending guard makes later trackers in the same process skip that setup.
 * Because onActivityCreated runs before onActivityStarted, a launching link is handled before the
 * setup runs.
 */
package app.referral.wrapper;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private final String logTag = "IR-ALCCs";
    private static int activityCount = 0;
    /**
     * Static, so it holds across every tracker in the process; it is cleared on the first
     * foreground entry.
     */
    static boolean registerPending = true;
    private boolean firstStart = true;

    ActivityLifecycleTracker() {
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (registerPending) {
            Log.i(logTag, "SDK Activated on App Open.");
        }
        Uri data = activity.getIntent().getData();
        ReferralApiImpl.getInstance(activity).handleDeepLink(data);

    }

    public void onActivityStarted(Activity activity) {
        if (activityCount == 0 && firstStart) {
            firstStart = false;
            onEnterForeground(activity);
        }
        activityCount++;
    }

    public void onActivityResumed(Activity activity) {

    }

    public void onActivityPaused(Activity activity) {

    }

    public void onActivityStopped(Activity activity) {
        if (--activityCount == 0) {
            onEnterBackground();
        }

    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    public void onActivityDestroyed(Activity activity) {

    }


    private void onEnterBackground() {
        Log.i(logTag, "Now App is in Background");
    }

    private void onEnterForeground(Activity activity) {
        try {
            Log.i(logTag, "Now App is in Foreground");
            if (registerPending) {
                registerPending = false;
                Log.i(logTag, "Going to call register method");
                // Must come first, because runFirstLaunchSetup does nothing unless the stored
                // FirstCall flag is true.
                ReferralApiImpl.getInstance(activity).resetFirstCallFlags();
                ReferralApiImpl.getInstance(activity).runFirstLaunchSetup();
            }
        } catch (Exception e) {
            Log.e(logTag, "Error1 = " + e);
        }
    }

}
