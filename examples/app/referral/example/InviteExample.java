/*
 * Drives the referral SDK as a host app would, against ReferralServiceStub. ShopActivity opens
 * from the first user's referral link with UTM parameters. Once the SDK has stored the referrer in
 * the "IxvoRa" preferences, the test calls tracking, getReferrerCode, getReferringParams,
 * getSharingDetails, trackInvite, setLocale and clearUserDetails in turn. Every asynchronous
 * callback appends to one shared list, and each step waits for the list to reach its next size, so
 * the calls run strictly one after another. The stub is stopped in finally even when a step
 * throws.
 */
package app.referral.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.ixvora.ixvora.IxvoRaApi;
import com.ixvora.ixvora.internal.IRCampaignData;
import com.ixvora.ixvora.internal.IREventData;
import com.ixvora.ixvora.internal.IRUserData;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.referral.stub.DeviceApplication;
import app.referral.stub.ReferralServiceStub;
import app.referral.util.ResourceReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The host app's part, run against the stand-in referral service: an app whose application class
 * is ReferralApplication (with the SDK's meta-data), opened from a friend's referral link, then
 * the SDK's calls as an app makes them. Prints every result and what the service recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApplication.class)
public class InviteExample {

    /** The app's one activity, opened from the referral link. */
    public static class ShopActivity extends Activity {
    }

    /**
     * Polls at most 400 rounds of about 50 ms each, roughly 20 seconds. If the condition never
     * holds, it returns without failing, and the following print shows whatever state exists then.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            // Advancing the main looper's clock runs the SDK's posted and delayed main-thread
            // work, and the real sleep gives its background threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void print(String call, Object result) {
        System.out.println("== " + call + "\n" + result);
    }

    @Test
    public void run() throws Exception {
        ReferralServiceStub service = ReferralServiceStub.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            SharedPreferences prefs = app.getSharedPreferences("IxvoRa", 0);
            IxvoRaApi api = IxvoRaApi.getInstance(app);
            // Callbacks may add entries from other threads while waitFor reads the size, so the
            // list needs to tolerate concurrent use.
            List<Object> results = new CopyOnWriteArrayList<>();

            String link = service.users.get(0).referralLink() + "?utm_source=whatsapp&utm_campaign=summer";
            Activity activity = Robolectric.buildActivity(ShopActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                    .create().start().resume().get();
            // Both keys must be present before the SDK calls below, because they depend on the
            // referrer and the widget file being in place.
            waitFor(() -> prefs.contains("referrer") && prefs.getBoolean("WidgetFileWritten", false));
            print("opened from " + link + ": stored referrer", prefs.getString("referrer", null));

            api.onEventTrack(result -> {
                results.add(result);
                print("onEventTrack", result);
            });
            IRUserData.Builder frank = new IRUserData.Builder();
            frank.setUserName("Frank");
            frank.setUserEmail("frank@example.com");
            IREventData.Builder install = new IREventData.Builder();
            install.setEventName("install");
            api.tracking(install, frank);
            // Each callback adds exactly one entry, so the count marks progress: 1 after install,
            // 2 after purchase, 3 after the referrer code, 4 after the share data.
            waitFor(() -> results.size() == 1);
            IREventData.Builder purchase = new IREventData.Builder();
            purchase.setEventName("purchase");
            purchase.setOrderID("ORD-1001");
            purchase.setPurchaseValue(499);
            api.tracking(purchase, frank);
            waitFor(() -> results.size() == 2);

            api.getReferrerCode(code -> {
                results.add(code);
                print("getReferrerCode", code);
            });
            waitFor(() -> results.size() == 3);
            // getReferringParams returns its value directly rather than through a callback, so no
            // wait is needed.
            print("getReferringParams", api.getReferringParams());

            IRCampaignData.Builder campaign = new IRCampaignData.Builder();
            campaign.setCampaignID(11);
            api.getSharingDetails(shareData -> {
                results.add(shareData);
                print("getSharingDetails", shareData);
            }, frank, campaign);
            waitFor(() -> results.size() == 4);

            api.trackInvite("whatsapp_share_text", 11);
            // trackInvite takes no callback, so the wait is on the "invite_thanks" key the SDK
            // writes.
            waitFor(() -> prefs.contains("invite_thanks"));
            print("trackInvite: the service's message", prefs.getString("invite_thanks", null));

            api.setLocale("fr");
            // The string is read through the activity, and "Close" is printed when no
            // ir_alert_close_text resource is found.
            print("setLocale(\"fr\"): ir_alert_close_text", new ResourceReader(activity).getString("ir_alert_close_text", "Close"));

            api.clearUserDetails();
            // Shows the UserFileWritten flag next to the app's remaining private files, so both
            // effects of clearing can be compared.
            print("clearUserDetails: UserFileWritten, files left", prefs.getBoolean("UserFileWritten", false) + ", " + String.join(",", app.fileList()));

            // The service's record is printed with an indent of two for reading.
            print("the service recorded", service.recorded().toString(2));
        } finally {
            service.stop();
        }
    }
}
