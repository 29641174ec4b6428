/*
 * Shared fixture that gives each test the running DeviceApplication, a freshly started
 * ReferralServiceStub, the SDK's reset static state, and an IxvoRaApi whose tracking answers
 * collect in events. It also provides builders for events, users and campaigns, errorType for
 * reading tracking failures, and waitFor, which runs the main looper while background requests
 * finish.
 */
package app.referral.wrapper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ixvora.ixvora.IxvoRaApi;
import com.ixvora.ixvora.internal.IRCampaignData;
import com.ixvora.ixvora.internal.IREventData;
import com.ixvora.ixvora.internal.IRUserData;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.referral.stub.DeviceApplication;
import app.referral.stub.PlayInstallReferrerStandIn;
import app.referral.stub.ReferralServiceStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The host app (DeviceApplication) with a fresh stand-in service for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApplication.class)
public abstract class InviteTestBase {
    ReferralServiceStub stub;
    Application app;
    IxvoRaApi api;
    /**
     * Copy-on-write because tracking answers may arrive off the test thread.
     */
    final List<JSONObject> events = new CopyOnWriteArrayList<>();

    @Before
    public void startService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stub = ReferralServiceStub.start();
        // An empty referrer URL by default, so a test that wants a Play referrer sets one before
        // launching.
        PlayInstallReferrerStandIn.referrerUrl = "";
        // The SDK keeps per-process state in statics; each test is a new process.
        ActivityLifecycleTracker.registerPending = true;
        // activityCount has no public setter, so reflection resets it to 0.
        Field activityCount = ActivityLifecycleTracker.class.getDeclaredField("activityCount");
        activityCount.setAccessible(true);
        activityCount.set(null, 0);
        ReferralApiImpl.hasPendingEvent = false;
        ReferralApiImpl.pendingEvent = null;
        ReferralApiImpl.userId = 0;
        // The instance is fetched only after the statics are reset, and the listener is attached
        // before any tracking call.
        api = IxvoRaApi.getInstance(app);
        api.onEventTrack(events::add);
    }

    @After
    public void stopService() {
        // Null when start() failed in setup.
        if (stub != null) {
            stub.stop();
        }
    }

    SharedPreferences prefs() {
        // Mode 0 is private, the same store the SDK reads.
        return app.getSharedPreferences("IxvoRa", 0);
    }

    /** Runs the main looper, its clock keeping pace with real time, while requests finish. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds, each moving looper time 50 ms and sleeping 50 ms, for roughly 20 s in
        // total. This stops early once the condition holds.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Checks once more so that a timeout fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    static IREventData.Builder event(String name, String orderId, int value) {
        IREventData.Builder builder = new IREventData.Builder();
        builder.setEventName(name);
        builder.setOrderID(orderId);
        builder.setPurchaseValue(value);
        return builder;
    }

    static IRUserData.Builder user(String name, String email, String mobile) {
        IRUserData.Builder builder = new IRUserData.Builder();
        builder.setUserName(name);
        builder.setUserEmail(email);
        builder.setUserMobile(mobile);
        return builder;
    }

    static IRCampaignData.Builder campaign(int campaignId) {
        IRCampaignData.Builder builder = new IRCampaignData.Builder();
        builder.setCampaignID(campaignId);
        return builder;
    }

    static String errorType(JSONObject event) {
        // The event must carry response.conversion_details. A missing ErrorType reads as an empty
        // string.
        return event.optJSONObject("response").optJSONObject("conversion_details").optString("ErrorType");
    }
}
