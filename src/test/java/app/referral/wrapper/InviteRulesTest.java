package app.referral.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;

import com.ixvora.ixvora.internal.CampaignManager;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.referral.stub.DeviceApplication;
import tracking.InviteTracker;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the invite jobs rest on. */
public class InviteRulesTest extends InviteTestBase {

    /**
     * Mode 0 opens the file privately and replaces any earlier content, so each call leaves
     * exactly this text. The matching flag is set only after the stream closes, and apply()
     * updates the in-memory preferences at once, so both are in place before the next request.
     */
    private void writeFile(String name, String content, String flag) throws Exception {
        try (FileOutputStream out = app.openFileOutput(name, 0)) {
            out.write(content.getBytes());
        }
        prefs().edit().putBoolean(flag, true).apply();
    }

    /**
     * Returns the first answer as {campaignID from the data or null, status, message}. The list is
     * copy-on-write because the callback may arrive on another thread, and waitFor runs the main
     * looper until it does.
     */
    private String[] requestCampaign(int campaignId, String email, String mobile) throws Exception {
        List<String[]> answers = new CopyOnWriteArrayList<>();
        CampaignManager.create(app).requestCampaign(campaignId, (data, status, message) ->
                answers.add(new String[]{data == null ? null : data.optString("campaignID"), status, message}), email, mobile);
        waitFor(() -> !answers.isEmpty());
        return answers.get(0);
    }

    @Test
    public void campaignManagerAnswersFromCacheOrAsksForTheService() throws Exception {
        // With nothing cached, the manager's only answer is a message pointing to the service.
        assertEquals("TRIGGER USER-CAMPAIGN API", requestCampaign(11, "bob@example.com", "")[2]);
        // The user cache is keyed by campaign id: 11 holds campaign and user data, and 13 holds
        // only an inactive message.
        writeFile("ir_user_1001.txt", "{\"11\":{\"campaign_data\":{\"campaignID\":\"11\",\"login_type\":1},"
                + "\"user_data\":{\"email\":\"bob@example.com\",\"stats\":{\"totalInvites\":2}}},"
                + "\"13\":{\"message\":\"Campaign id is inactive\"}}", "UserFileWritten");
        assertEquals("success", requestCampaign(11, "skip", "skip")[1]); // no widget file: the asked id
        writeFile("ir_widget_1001.txt", "{\"default_campaign\":\"11\",\"widgetSettings\":[]}", "WidgetFileWritten");
        assertEquals("success", requestCampaign(11, null, null)[1]); // no identifier: any cached user
        // Campaign id 0 falls back to the widget file's default_campaign, so the answer carries
        // "11".
        String[] byDefault = requestCampaign(0, "bob@example.com", "");
        assertEquals("11", byDefault[0]);
        assertEquals("success", byDefault[1]);
        // A cached user exists, but this email does not match it, so the request goes to the
        // service again.
        assertEquals("TRIGGER USER-CAMPAIGN API", requestCampaign(11, "eve@example.com", "")[2]);
        assertEquals("success", requestCampaign(11, "skip", "skip")[1]);
        // The cached inactive message for 13 comes back reworded as "Campaign is Inactive.".
        assertEquals("Campaign is Inactive.", requestCampaign(13, "skip", "skip")[2]);
        List<JSONObject> users = new CopyOnWriteArrayList<>();
        CampaignManager.create(app).requestUserData(11, (user, status, message) -> users.add(user));
        waitFor(() -> !users.isEmpty());
        // The callback receives the cached user_data of campaign 11, so totalInvites is the 2
        // written above.
        assertEquals(2, users.get(0).getJSONObject("stats").getInt("totalInvites"));
    }

    /**
     * Backdates referrer_time by ageDays × 86,400,000 ms, for example 40 days = 3,456,000,000 ms.
     * That value is past the int limit, which is why the arithmetic is done in long.
     */
    private void storeReferrer(String referrer, long ageDays) {
        prefs().edit().putString("android_id", DeviceApplication.ANDROID_ID).putString("referrer", referrer)
                .putLong("referrer_time", System.currentTimeMillis() - ageDays * 86_400_000L)
                .putString("ir_referral_params", "{ir_ref=" + referrer + "}").apply();
    }

    @Test
    public void referrerExpiresAfterTheCampaignsTrackingPeriod() throws Exception {
        writeFile("ir_widget_1001.txt", "{\"default_campaign\":\"11\"}", "WidgetFileWritten");
        writeFile("ir_user_1001.txt", "{\"11\":{\"campaign_data\":{\"campaignID\":\"11\",\"login_type\":1,\"tracking_period\":\"30\"}}}", "UserFileWritten");
        storeReferrer("1001-1-11-1", 20);
        api.tracking(event("purchase", "ORD-1", 10), user("Dan", "dan@example.com", ""));
        waitFor(() -> events.size() == 1);
        assertEquals("1001-1-11-1", prefs().getString("referrer", null));

        storeReferrer("1001-1-11-1", 40);
        api.tracking(event("purchase", "ORD-2", 10), user("Dan", "dan@example.com", ""));
        // Waits for both the event and the removed referrer, because removal may land after the
        // callback.
        waitFor(() -> events.size() == 2 && !prefs().contains("referrer"));
        assertNull(api.getReferringParams());
        api.tracking(event("purchase", "ORD-3", 10), user("Dan", "dan@example.com", ""));
        // With the referrer gone, the next purchase fails with the same "10" that a missing
        // referrer gives in the next test.
        assertEquals("10", errorType(events.get(2)));
    }

    private String trackingCode(String event, String orderId) throws Exception {
        // Clearing first makes index 0 this call's answer. The user is null, so only the event and
        // the stored preferences decide the code.
        events.clear();
        api.tracking(event(event, orderId, 0), null);
        waitFor(() -> !events.isEmpty());
        return errorType(events.get(0));
    }

    @Test
    public void trackingFailuresReachTheCallbackWithTheirCodes() throws Exception {
        assertEquals("10", trackingCode("purchase", "ORD-1"));
        prefs().edit().putString("referrer", "1001-1-11-1").apply();
        assertEquals("5", trackingCode("purchase", "ORD-1"));
        prefs().edit().putString("android_id", DeviceApplication.ANDROID_ID).apply();
        assertEquals("7", trackingCode("", "ORD-1"));
        assertEquals("9", trackingCode("purchase", ""));
        // A Play referrer with an empty ir_ref stores an empty referrer.
        prefs().edit().putString("referrer", "").apply();
        assertEquals("6", trackingCode("purchase", "ORD-1"));
        prefs().edit().putString("referrer", "1001-1-11-1").apply();
        // Clears the app's manifest meta-data through Robolectric's package shadow.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        assertEquals("5", trackingCode("purchase", "ORD-1")); // an app without the SDK's meta-data
        // Every case failed before reaching the tracking endpoint.
        assertFalse(stub.requests.contains("/campaign/mobile_app/tracking"));
    }

    @Test
    public void inviteTrackerSendsTheServicesSourceNames() throws Exception {
        // Seven sources yield six counted keys, each renamed for the service, and "carrier-pigeon"
        // adds no key. The test waits for six requests, one for each counted key.
        for (String source : new String[]{"whatsapp_share_text", "Gmail", "messenger", "google+", "native_app", "fbShare", "carrier-pigeon"}) {
            Bundle invite = new Bundle();
            invite.putString("source", source);
            invite.putInt("userID", 1);
            invite.putInt("campaignID", 11);
            new InviteTracker(app, invite).startTrackInvite();
        }
        // The map is live, so taking it before the wait still sees the later counts. Copying it
        // into a TreeMap sorts the keys, which keeps the string comparison stable.
        Map<String, Integer> invites = stub.users.get(0).invites;
        waitFor(() -> stub.requests.size() == 6);
        assertEquals("{Native App=1, email=1, fbMessage=1, fbShare=1, gShare=1, watsapp=1}", new TreeMap<>(invites).toString());
    }

    @Test
    public void referralLinkIsNewOnlyWhenBothIdsDiffer() throws Exception {
        ReferralApiImpl sdk = ReferralApiImpl.getInstance(app);
        sdk.handleDeepLink(Uri.parse("https://ref-r.com/c/i/11/1"));
        // The first link must be stored before the repeat, or the repeat would count as new.
        waitFor(() -> prefs().contains("referer_id"));
        sdk.handleDeepLink(Uri.parse("https://ref-r.com/c/i/11/1"));
        sdk.handleDeepLink(Uri.parse("https://www.ref-r.com/c/i/12/1"));
        sdk.handleDeepLink(Uri.parse("https://www.ref-r.com/c/i/12/2"));
        waitFor(() -> "1001-2-12-2".equals(prefs().getString("referrer", null)));
        assertEquals("2", prefs().getString("referer_id", null));
        assertEquals(2, stub.clicks.size());
    }
}
