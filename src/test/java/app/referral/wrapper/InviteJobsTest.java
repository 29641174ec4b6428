package app.referral.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.ixvora.ixvora.internal.BitmapLoadTask;
import com.ixvora.ixvora.internal.CampaignManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import app.referral.stub.DeviceApplication;
import app.referral.stub.PlayInstallReferrerStandIn;
import app.referral.stub.ReferralServiceStub;
import app.referral.util.AppChecker;
import app.referral.util.ResourceReader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** One test for each job of the invite SDK, from the app's call to its result. */
public class InviteJobsTest extends InviteTestBase {

    private void openApp(String link) {
        Intent intent = link == null ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Robolectric.buildActivity(Activity.class, intent).create().start();
    }

    private ReferralServiceStub.User stubUser(String email) {
        return stub.users.stream().filter(user -> user.email.equals(email)).findFirst().orElse(null);
    }

    @Test
    public void firstLaunchCachesSettingsStoresDeviceAndFetchesThankYouMessage() throws Exception {
        String referrer = stub.recordBrowserClick(11, 1, DeviceApplication.ANDROID_ID);
        openApp(null);
        waitFor(() -> prefs().contains("thankYouMessage"));
        assertEquals("11", new AppChecker(app).readJsonFile("ir_widget_1001.txt").getString("default_campaign"));
        assertEquals(DeviceApplication.ANDROID_ID, prefs().getString("android_id", null));
        assertEquals(1, prefs().getInt("app_launches", 0));
        assertEquals(referrer, prefs().getString("referrer", null));
        assertEquals("<p>Welcome! Alice invited you to Summer Friends.</p>", prefs().getString("thankYouMessage", null));
    }

    @Test
    public void playReferrerBecomesReferrerAndReplaysDeferredInstall() throws Exception {
        PlayInstallReferrerStandIn.referrerUrl = stub.handOutPlayReferrer(11, 1);
        openApp(null);
        api.tracking(event("install", null, 0), null);
        assertEquals("10", errorType(events.get(0)));
        waitFor(() -> events.size() == 2);
        assertEquals("success", events.get(1).getJSONObject("conversion_details").getString("conversion"));
        assertEquals("1001-1-11-1", prefs().getString("referrer", null));
        assertEquals("ALICE1", prefs().getString("referrer_code", null));
        assertEquals("google-play", stub.conversions.get(0).getString("referrerSource"));
    }

    @Test
    public void deepLinksStoreReferrerForReferringParamsAndCode() throws Exception {
        openApp("https://www.ref-r.com/c/i/11/1?utm_source=whatsapp");
        waitFor(() -> prefs().contains("referrer"));
        assertEquals("1001-1-11-1", prefs().getString("referrer", null));
        assertEquals("whatsapp", api.getReferringParams().getString("utm_source"));
        AtomicReference<String> code = new AtomicReference<>();
        api.getReferrerCode(code::set);
        waitFor(() -> code.get() != null);
        assertEquals("ALICE1", code.get());

        openApp("shop://open?ir_ref=1001-2-12-5&ir_code=CAROL2");
        assertEquals("1001-2-12-5", prefs().getString("referrer", null));
        assertEquals("deep-link", prefs().getString("ir_ref_source", null));
        assertEquals("CAROL2", api.getReferringParams().getString("ir_code"));
    }

    @Test
    public void trackingRecordsInstallOnceAndPurchaseWithOrderId() throws Exception {
        openApp("https://www.ref-r.com/c/i/11/1");
        waitFor(() -> prefs().contains("referrer"));
        api.tracking(event("install", null, 0), user("Dan", "dan@example.com", ""));
        waitFor(() -> events.size() == 1);
        api.tracking(event("install", null, 0), null);
        waitFor(() -> events.size() == 2);
        api.tracking(event("purchase", "ORD-7", 250), user("Dan", "dan@example.com", ""));
        waitFor(() -> events.size() == 3);
        assertEquals("install", events.get(0).getJSONObject("conversion_details").getString("event"));
        assertEquals("9", errorType(events.get(1)));
        JSONObject purchase = events.get(2).getJSONObject("conversion_details");
        assertEquals("ORD-7", purchase.getString("orderID"));
        assertEquals(250, purchase.getInt("purchaseValue"));
        assertEquals(2, stub.users.get(0).converts);
    }

    @Test
    public void trackInviteCountsInviteAsFirstSdkCall() throws Exception {
        getShareData(11, "bob@example.com");
        // A new process: trackInvite is the app's first SDK call.
        Field context = CampaignManager.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, null);
        api.trackInvite("whatsapp_share_text", 11);
        waitFor(() -> prefs().contains("invite_thanks"));
        assertEquals(Integer.valueOf(1), stubUser("bob@example.com").invites.get("watsapp"));
        assertTrue(new AppChecker(app).getStatsHtml(11).contains("Invites: 1"));
    }

    /** The app is open (its settings cached) when it asks for share data. */
    private JSONObject getShareData(int campaignId, String email) throws Exception {
        if (!prefs().getBoolean("WidgetFileWritten", false)) {
            openApp(null);
            waitFor(() -> prefs().getBoolean("WidgetFileWritten", false));
        }
        List<JSONObject> shareData = new CopyOnWriteArrayList<>();
        api.getSharingDetails(shareData::add, user("Bob", email, ""), campaign(campaignId));
        waitFor(() -> !shareData.isEmpty());
        return shareData.get(0);
    }

    @Test
    public void sharingDetailsRegisterNewUserThenAnswerKnownUserAndFailBadCampaign() throws Exception {
        JSONObject registered = getShareData(11, "bob@example.com");
        ReferralServiceStub.User bob = stubUser("bob@example.com");
        assertEquals(bob.referralLink(), registered.getString("referral_link"));
        assertEquals("Bob", registered.getString("CustomerName"));
        assertEquals("0", registered.getJSONObject("stats").getString("totalInvites"));
        int requests = stub.requests.size();
        JSONObject known = getShareData(11, "bob@example.com");
        assertEquals(bob.referralCode, known.getString("referral_code"));
        assertEquals(requests, stub.requests.size());
        JSONObject inactive = getShareData(13, "bob@example.com");
        assertEquals("fail", inactive.getString("Authentication"));
        assertEquals("3", inactive.getString("ErrorType"));
    }

    @Test
    public void localeUserDetailsUpdateFlagAndBitmapLoading() throws Exception {
        assertEquals("Close", new ResourceReader(app).getString("ir_alert_close_text", "?"));
        api.setLocale("fr");
        assertEquals("Fermer", new ResourceReader(app).getString("ir_alert_close_text", "?"));

        getShareData(11, "bob@example.com");
        api.clearUserDetails();
        assertFalse(prefs().getBoolean("UserFileWritten", true));
        assertFalse(new File(app.getFilesDir(), "ir_user_1001.txt").exists());

        openApp("shop://open?ir_ref=1001-1-11-1");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        waitFor(() -> prefs().getBoolean("IsUpdated", false));
        api.tracking(event("install", null, 0), null);
        waitFor(() -> !events.isEmpty());
        assertEquals("9", errorType(events.get(0)));

        File png = File.createTempFile("banner", ".png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        AtomicReference<Bitmap> bitmap = new AtomicReference<>();
        new BitmapLoadTask(bitmap::set).execute(png.toURI().toString());
        waitFor(() -> bitmap.get() != null);
        assertNotNull(bitmap.get());
        assertEquals(4, bitmap.get().getWidth());
    }
}
