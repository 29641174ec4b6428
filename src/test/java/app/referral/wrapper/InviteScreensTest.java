/*
 * Drives the SDK's screens under Robolectric, as the host app would. launchApp installs the share
 * apps, builds a host activity and waits for the widget rules to be cached. openCampaign calls
 * IxvoRaApi.campaign and opens the activity the SDK started, and ScreenDriver finds, fills and
 * taps its views. Campaign callbacks collect in results, while the stub's requests, users and
 * invite counts show what reached the service. The job tests come first, followed by form
 * validation, popup frequency and welcome-message rules.
 */
package app.referral.wrapper;

import static app.referral.wrapper.ScreenDriver.awaitDialog;
import static app.referral.wrapper.ScreenDriver.openStarted;
import static app.referral.wrapper.ScreenDriver.settle;
import static app.referral.wrapper.ScreenDriver.shareButtons;
import static app.referral.wrapper.ScreenDriver.tap;
import static app.referral.wrapper.ScreenDriver.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvora.ixvora.IxvoRaApi;
import com.ixvora.ixvora.internal.IRCampaignData;
import com.ixvora.ixvora.ui.IRCampaignScreen;
import com.ixvora.ixvora.ui.IRInActiveCampaign;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.referral.stub.PhoneApps;
import app.referral.ui.FriendInvitePage;
import app.referral.stub.PlayInstallReferrerStandIn;
import app.referral.stub.ReferralServiceStub;
import app.referral.stub.WebViewStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The invite SDK's screens, opened from the app's calls: one test a job, then the rules they rest on. */
@Config(shadows = WebViewStandIn.class)
public class InviteScreensTest extends InviteTestBase {
    /**
     * Copy-on-write because campaign callbacks may come from the SDK's threads.
     */
    private final List<JSONObject> results = new CopyOnWriteArrayList<>();
    /**
     * Stays null until launchApp runs, so every test that uses it calls launchApp first.
     */
    private Activity host;

    /** The app's first launch on a phone with the share apps: the service's widget rules are cached. */
    private void launchApp() throws Exception {
        PhoneApps.install(app);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The test continues only once the SDK has stored the widget file's flag.
        waitFor(() -> prefs().getBoolean("WidgetFileWritten", false));
    }

    /**
     * A null email passes no user, which leads to the login form. Template 0 shows the full share
     * page, and template 1 shows a panel with no text fields. The screen class is whichever
     * activity the SDK is expected to start.
     */
    private Activity openCampaign(String email, int campaignId, int templateId, Class<? extends Activity> screen) throws Exception {
        IRCampaignData.Builder campaign = campaign(campaignId);
        campaign.setTemplateID(templateId);
        IxvoRaApi.getInstance(host).campaign(email == null ? null : user("", email, ""), campaign, results::add);
        return openStarted(screen);
    }

    private String lastResultType() {
        // Throws if no result has arrived yet, and returns an empty string when the result has no
        // type.
        return results.get(results.size() - 1).optString("type");
    }

    private ReferralServiceStub.User stubUser(String identifier) {
        // Matches either the email or the mobile number and returns null when neither matches, so
        // callers must ask only for a user the stub has registered.
        return stub.users.stream().filter(user -> identifier.equals(user.email) || identifier.equals(user.mobile)).findFirst().orElse(null);
    }

    @Test
    public void campaignShowsKnownUsersSharePageWhoseButtonsShareAndCountInvites() throws Exception {
        launchApp();
        Activity page = openCampaign("alice@example.com", 11, 0, IRCampaignScreen.class);
        assertEquals("SHARE_SCREEN_LOADED", lastResultType());
        // the share texts are filled with the user's details, which the page looks up
        waitFor(() -> stub.requests.contains("/campaign/mobile_app/userDetails"));
        // A fixed wait of 300 ms lets the details lookup answer fill the share texts before any
        // button is tapped.
        settle(() -> false, 300);
        // The first image-only button is the first share channel. Its intent is wrapped as
        // EXTRA_INTENT in the started chooser, which is read back below.
        shareButtons(page).get(0).performClick();
        waitFor(() -> stubUser("alice@example.com").invites.containsKey("watsapp"));
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("Hi! Alice invites you to Summer Friends: https://www.ref-r.com/c/i/11/1?source=wa",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // The third share button uses a different template, which includes the user's code.
        shareButtons(page).get(2).performClick();
        waitFor(() -> stubUser("alice@example.com").invites.containsKey("fbMessage"));
        assertEquals("Join me on Summer Friends: https://www.ref-r.com/c/i/11/1?source=fb (code ALICE1)",
                ((Intent) shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        tap(page, "Terms And Conditions");
        Dialog terms = ShadowDialog.getLatestDialog();
        // The terms open in a dialog whose WebView receives the terms HTML as data.
        assertTrue((shadowOf(views(terms.getWindow().getDecorView(), android.webkit.WebView.class).get(0)))
                .getLastLoadDataWithBaseURL().data.contains("one reward per friend"));
        // a page built from a bundle without a share subject takes the user's details too
        Bundle noSubject = new Bundle();
        noSubject.putInt("campaignID", 11);
        noSubject.putString("shareBtnList", "[1]");
        // The lookups are counted before building the page, so the wait below detects a new lookup
        // rather than the earlier one.
        int lookups = Collections.frequency(stub.requests, "/campaign/mobile_app/userDetails");
        new FriendInvitePage(page).loadAndBuild(noSubject, new LinearLayout(page));
        waitFor(() -> Collections.frequency(stub.requests, "/campaign/mobile_app/userDetails") > lookups);
        settle(() -> false, 300);

        // Template 1 gives the panel, which has no form fields.
        Activity panel = openCampaign("alice@example.com", 11, 1, IRCampaignScreen.class);
        assertEquals(views(panel.getWindow().getDecorView(), EditText.class).size(), 0);
        // Campaign 13 opens the inactive screen and reports CAMPAIGN_INACTIVE.
        IxvoRaApi.getInstance(app).campaign(user("", "alice@example.com", ""), campaign(13), results::add);
        openStarted(IRInActiveCampaign.class);
        assertEquals("CAMPAIGN_INACTIVE", lastResultType());
    }

    @Test
    public void campaignRegistersUnknownUserThroughLoginFormThenShowsSharePage() throws Exception {
        launchApp();
        // An unknown user on campaign 12 gets the login form, whose third field asks for a
        // 10-digit mobile number.
        Activity login = openCampaign(null, 12, 0, IRCampaignScreen.class);
        assertEquals("LOGIN_SCREEN_LOADED", lastResultType());
        List<EditText> fields = views(login.getWindow().getDecorView(), EditText.class);
        assertEquals("Enter 10 digit Mobile Number", fields.get(2).getHint().toString());
        fields.get(2).setText("9012345678");
        // The stub delays its answer by 1 s, so the form has to wait for it.
        stub.answerDelayMillis = 1000;
        views(login.getWindow().getDecorView(), Button.class).get(0).performClick();
        // the form waits for the service's answer, however long it takes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor(() -> !shareButtons(login).isEmpty());
        // The mobile number entered on the form is how the stub registered the new user.
        assertEquals("9012345678", stubUser("9012345678").mobile);
    }

    @Test
    public void sharePanelsLinkRowCountsTheCopiedLinkWhileItIsShown() throws Exception {
        launchApp();
        // At xhdpi density one dp is 2 px, so the 16 dp margin checked below reads as 32 px.
        RuntimeEnvironment.setQualifiers("+xhdpi");
        Activity panel = openCampaign("alice@example.com", 11, 1, IRCampaignScreen.class);
        // The link row is identified by its weightSum of 1.405, and its first child holds the link
        // text.
        LinearLayout row = views(panel.getWindow().getDecorView(), LinearLayout.class).stream()
                .filter(layout -> layout.getWeightSum() == 1.405f).findFirst().get();
        assertEquals(32, ((ViewGroup.MarginLayoutParams) row.getLayoutParams()).leftMargin); // 16 dp
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // Clearing the clipboard first means the copy below is a change that the page notices.
        clipboard.clearPrimaryClip(); // no text on the clipboard: nothing to count
        ClipData link = ClipData.newPlainText("", ((TextView) row.getChildAt(0)).getText());
        clipboard.setPrimaryClip(link);
        // Copying the shown link counts one invite under referral_link_invites_app.
        waitFor(() -> stubUser("alice@example.com").invites.containsKey("referral_link_invites_app"));
        ((ViewGroup) row.getParent()).removeView(row); // a row no longer shown counts nothing
        clipboard.setPrimaryClip(link);
        settle(() -> false, 1000);
        // The count stays at 1 after the row is removed and the link copied again.
        assertEquals(Integer.valueOf(1), stubUser("alice@example.com").invites.get("referral_link_invites_app"));
    }

    @Test
    public void loginFormValidatesTheCampaignsContactType() throws Exception {
        launchApp();
        // Campaign 11 asks for an email, so a malformed email or only a mobile number is refused.
        // Campaign 12 asks for a mobile number, so 9 digits or letters are refused. Each row lists
        // the campaign, email, mobile and expected toast.
        String[][] cases = {{"11", "bob@example", "", "Enter Valid Email ID"}, {"11", "", "9012345678", "Enter Valid Email ID"},
                {"12", "bob@example.com", "901234567", "Enter Mobile Number"}, {"12", "", "98765abcde", "Enter Mobile Number"}};
        for (String[] entry : cases) {
            Activity login = openCampaign(null, Integer.parseInt(entry[0]), 0, IRCampaignScreen.class);
            List<EditText> fields = views(login.getWindow().getDecorView(), EditText.class);
            // Field 1 is the email, and the last field is the mobile, whatever the number of
            // fields.
            fields.get(1).setText(entry[1]);
            fields.get(fields.size() - 1).setText(entry[2]);
            int requests = stub.requests.size();
            views(login.getWindow().getDecorView(), Button.class).get(0).performClick();
            settle(() -> false, 300);
            assertEquals(entry[3], ShadowToast.getTextOfLatestToast());
            // An unchanged request count shows the form refused the input without calling the
            // service.
            assertEquals(requests, stub.requests.size());
        }
    }

    @Test
    public void friendFormSubmitsAValidEmailOrMobileAndRefusesWrongOnes() throws Exception {
        launchApp();
        Activity page = openCampaign("alice@example.com", 11, 0, IRCampaignScreen.class);
        List<EditText> fields = views(page.getWindow().getDecorView(), EditText.class);
        // The form accepts only a valid email alone or a valid 10-digit mobile alone, so an
        // invalid mobile fails even next to a valid email. The third column is the expected friend
        // value, or "fail".
        String[][] cases = {{"", "", "fail"}, {"bob@example", "", "fail"}, {"", "98765", "fail"},
                {"bob@example.com", "98765", "fail"}, {"bob@example.com", "", "bob@example.com"}, {"", "9123456780", "9123456780"}};
        for (String[] entry : cases) {
            // The same fields are reused, and each case overwrites both so nothing carries over
            // from the previous case.
            fields.get(1).setText(entry[0]);
            fields.get(2).setText(entry[1]);
            int invites = stub.friendInvites.size();
            tap(page, "Submit");
            if (entry[2].equals("fail")) {
                assertEquals("Incorrect EmailID or Mobile Number", ShadowToast.getTextOfLatestToast());
                assertEquals(invites, stub.friendInvites.size());
            } else {
                waitFor(() -> stub.friendInvites.size() == invites + 1);
                assertEquals(entry[2], stub.friendInvites.get(invites).getString("friend"));
            }
        }
    }

    @Test
    public void contactsChannelShowsWithPermissionAndItsTapSyncsContacts() throws Exception {
        launchApp();
        Activity page = openCampaign("alice@example.com", 11, 0, IRCampaignScreen.class);
        // Without READ_CONTACTS, the page has no "Invite Contacts" channel.
        assertTrue(views(page.getWindow().getDecorView(), android.widget.TextView.class).stream()
                .noneMatch(view -> view.getText().toString().equals("Invite Contacts")));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The page is reopened after granting the permission, because the channel is decided when
        // the page is built.
        page = openCampaign("alice@example.com", 11, 0, IRCampaignScreen.class);
        tap(page, "Invite Contacts");
        waitFor(() -> stubUser("alice@example.com").invites.containsKey("contacts"));
        assertEquals(Integer.valueOf(PhoneApps.Contacts.rows.size()), stubUser("alice@example.com").invites.get("contacts"));
    }

    @Test
    public void campaignPopupShowsInviteDialogWhoseButtonOpensTheCampaign() throws Exception {
        launchApp();
        IxvoRaApi.getInstance(host).campaignPopup("home", user("Alice", "alice@example.com", ""), campaign(11));
        // The positive button opens the campaign screen for the popup's user.
        AlertDialog popup = (AlertDialog) awaitDialog();
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(shareButtons(openStarted(IRCampaignScreen.class)).isEmpty());
        // the user is cached now: the next popup registers no one
        int registrations = Collections.frequency(stub.requests, "/campaign/mobile_app/shareData");
        assertTrue(popupShown());
        assertEquals(registrations, Collections.frequency(stub.requests, "/campaign/mobile_app/shareData"));
        // A popup is still shown without any user.
        IxvoRaApi.getInstance(host).campaignPopup("home", null, campaign(11));
        assertNotNull(awaitDialog());
    }

    /** Rewrites the cached widget rules, as the service's settings would give them. */
    private void widgetRule(int timesPerDay, int appLaunches) throws Exception {
        JSONObject rule = new JSONObject().put("campaignID", 11).put("url", "home").put("delay", 0)
                .put("no_of_times", timesPerDay).put("app_launches", appLaunches);
        try (FileOutputStream out = app.openFileOutput("ir_widget_1001.txt", 0)) {
            out.write(new JSONObject().put("default_campaign", "11").put("widgetSettings", new JSONArray().put(rule)).toString().getBytes());
        }
    }

    /**
     * Dismissing the dialog keeps it off screen. awaitDialog then compares against the latest
     * dialog, so the next call detects only a new one. A null result means nothing appeared within
     * its 7 s wait.
     */
    private boolean popupShown() throws Exception {
        IxvoRaApi.getInstance(host).campaignPopup("home", user("Alice", "alice@example.com", ""), campaign(11));
        Dialog popup = awaitDialog();
        if (popup != null) {
            popup.dismiss();
        }
        return popup != null;
    }

    @Test
    public void popupKeepsToTimesPerDayAndEveryNthAppLaunch() throws Exception {
        // With every second launch allowed, launch 3 shows nothing and launch 4 shows the popup.
        // Two showings use up the daily limit of 2, and a different stored last_opened_date_11
        // lets it show again.
        launchApp();
        widgetRule(2, 2);
        prefs().edit().putInt("app_launches", 3).commit();
        assertFalse(popupShown());
        prefs().edit().putInt("app_launches", 4).commit();
        assertTrue(popupShown());
        assertTrue(popupShown());
        assertFalse(popupShown());
        prefs().edit().putString("last_opened_date_11", "20000101").commit();
        assertTrue(popupShown());
    }

    @Test
    public void welcomeMessageShowsThankYouOncePerReferrerAfterClose() throws Exception {
        // The Play referrer comes from the stub, so launching stores its thankYouMessage.
        PlayInstallReferrerStandIn.referrerUrl = stub.handOutPlayReferrer(11, 1);
        launchApp();
        waitFor(() -> prefs().contains("thankYouMessage"));
        IxvoRaApi.getInstance(host).showWelcomeMessage();
        AlertDialog welcome = (AlertDialog) awaitDialog();
        assertTrue((shadowOf(views(welcome.getWindow().getDecorView(), android.webkit.WebView.class).get(0)))
                .getLastLoadDataWithBaseURL().data.contains("Alice invited you"));
        // Closing with the positive button marks the message as seen for this referrer, so a new
        // message text alone shows nothing.
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        prefs().edit().putString("thankYouMessage", "<p>Welcome again</p>").commit();
        IxvoRaApi.getInstance(host).showWelcomeMessage();
        assertNull(awaitDialog());
        // A different referrer shows the message again.
        prefs().edit().putString("referrer", "1001-7").putString("thankYouMessage", "<p>Welcome</p>").commit();
        IxvoRaApi.getInstance(host).showWelcomeMessage();
        assertNotNull(awaitDialog());
    }
}
