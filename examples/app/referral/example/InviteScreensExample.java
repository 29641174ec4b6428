/*
 * Plays the invite SDK's screens end to end. ReferralServiceStub provides the service, and
 * PlayInstallReferrerStandIn reports an install from campaign 11 shared by user 1. After the SDK
 * has stored its thank-you message and widget file, the test walks through the welcome dialog,
 * campaign() with templates 0 and 1, a login for an unknown user on campaign 12, an inactive
 * campaign 13, and four campaignPopup calls. ScreenDriver helpers open the activities the SDK
 * started, find views, tap by text and let the looper run. printStarted and printToasts drain what
 * the shadowed application recorded, and toastsSeen makes sure each toast is counted only once
 * across all steps.
 */
package app.referral.example;

import static app.referral.wrapper.ScreenDriver.awaitDialog;
import static app.referral.wrapper.ScreenDriver.openStarted;
import static app.referral.wrapper.ScreenDriver.settle;
import static app.referral.wrapper.ScreenDriver.shareButtons;
import static app.referral.wrapper.ScreenDriver.tap;
import static app.referral.wrapper.ScreenDriver.views;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvora.ixvora.IxvoRaApi;
import com.ixvora.ixvora.internal.IRCampaignData;
import com.ixvora.ixvora.internal.IRUserData;
import com.ixvora.ixvora.ui.IRCampaignScreen;
import com.ixvora.ixvora.ui.IRInActiveCampaign;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import app.referral.stub.DeviceApplication;
import app.referral.stub.PhoneApps;
import app.referral.stub.PlayInstallReferrerStandIn;
import app.referral.stub.ReferralServiceStub;
import app.referral.stub.WebViewStandIn;


/**
 * The invite SDK's screens as an app and a phone meet them: the app calls the SDK, the phone
 * (Robolectric) opens the activities the SDK starts, and a person types, taps and closes. Prints
 * the started intents, each CampaignCallback JSON, the toasts and the service's counts, and saves
 * a PNG of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApplication.class, shadows = WebViewStandIn.class, qualifiers = "w360dp-h760dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InviteScreensExample {
    /**
     * The one application instance that every step reads started intents, toasts, preferences and
     * the clipboard from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * How many of the application's shown toasts have already been printed. printToasts starts
     * from here, so earlier toasts are never printed again.
     */
    private int toastsSeen = 0;

    @Test
    public void screens() throws Exception {
        ReferralServiceStub service = ReferralServiceStub.start();
        try {
            // Installed from a link Alice (user 1) shared for campaign 11; the phone has the usual share apps.
            PlayInstallReferrerStandIn.referrerUrl = service.handOutPlayReferrer(11, 1);
            PhoneApps.install(app);
            // The contacts permission is granted ahead of time, so the "Invite Contacts" step
            // below does not stop at a permission request.
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            IxvoRaApi api = IxvoRaApi.getInstance(host);
            // Waits up to 10000 ms for both markers before any API call, because the welcome
            // message and campaign screens rely on them.
            settle(() -> app.getSharedPreferences("IxvoRa", 0).contains("thankYouMessage")
                    && app.getSharedPreferences("IxvoRa", 0).getBoolean("WidgetFileWritten", false), 10000);


            System.out.println("== 3. showWelcomeMessage()");
            api.showWelcomeMessage();
            AlertDialog welcome = (AlertDialog) awaitDialog();
            save(welcome.getWindow().getDecorView(), "welcome-message");
            // Reads the HTML last loaded into the dialog's first WebView, which is the thank-you
            // text the SDK put into the welcome dialog.
            System.out.println("thank-you HTML: " + shadowOf(views(welcome.getWindow().getDecorView(), android.webkit.WebView.class).get(0)).getLastLoadDataWithBaseURL().data);
            welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The condition never holds, so this simply lets the main thread run for 300 ms after
            // the close.
            settle(() -> false, 300);
            // Lists only the preference keys starting with "irIsWelcome", which show what closing
            // the dialog made the SDK remember.
            System.out.println("closed; remembered: " + app.getSharedPreferences("IxvoRa", 0).getAll().keySet().stream().filter(k -> k.startsWith("irIsWelcome")).toList());
            api.showWelcomeMessage();
            settle(() -> false, 1500);
            // Prints true only when a dialog other than the first welcome dialog is now the latest
            // one and is showing.
            System.out.println("second call shows a dialog: " + (ShadowDialog.getLatestDialog() != welcome && ShadowDialog.getLatestDialog().isShowing()));

            System.out.println("== 1. campaign(): Alice, a known user, template 0");
            // Alice has a name and an email, so she is a known user, and template 0 selects the
            // page with the friend form.
            IxvoRaApi.getInstance(host).campaign(user("Alice", "alice@example.com", ""), campaign(11, 0), this::printResult);
            Activity page = openStarted(IRCampaignScreen.class);
            printToasts();
            save(page.getWindow().getDecorView(), "campaign-friend-invite-page");
            tap(page, "Copy");
            // The first clip item's text after the Copy tap is what the page put on the clipboard.
            System.out.println("clipboard: " + ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
            // Each share button is tapped in turn. After a 1200 ms pause, every activity it
            // started is printed before the next tap.
            for (View shareButton : shareButtons(page)) {
                shareButton.performClick();
                settle(() -> false, 1200);
                printStarted();
            }
            tap(page, "Invite Contacts");
            settle(() -> false, 1500);
            printStarted();
            // Each link opens a dialog, which is saved and then closed with its positive button.
            // For example, "My Referral Statistics" is saved as dialog-my-referral-statistics.png.
            for (String link : new String[]{"My Referral Statistics", "Terms And Conditions", "How It Works"}) {
                tap(page, link);
                Dialog dialog = ShadowDialog.getLatestDialog();
                save(dialog.getWindow().getDecorView(), "dialog-" + link.toLowerCase().replace(' ', '-'));
                ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            // Each pair of submissions tries a short value and then a complete one: an email
            // without a full domain, then a full email; a five-digit mobile, then a ten-digit one.
            // The printed toasts show how the form answers each.
            fillFriendForm(page, "Bob", "bob@example", "");
            fillFriendForm(page, "Bob", "bob@example.com", "");
            fillFriendForm(page, "Carol", "", "98765");
            fillFriendForm(page, "Carol", "", "9123456780");

            System.out.println("== 1. campaign(): Alice, template 1");
            IxvoRaApi.getInstance(host).campaign(user("Alice", "alice@example.com", ""), campaign(11, 1), this::printResult);
            Activity panel = openStarted(IRCampaignScreen.class);
            save(panel.getWindow().getDecorView(), "campaign-share-panel");
            for (View shareButton : shareButtons(panel)) {
                shareButton.performClick();
                settle(() -> false, 1200);
                printStarted();
            }

            System.out.println("== 1. campaign(): an unknown user, campaign 12 (mobile login)");
            // A null user selects the login screen, which is filled in here before the share page
            // appears.
            IxvoRaApi.getInstance(host).campaign(null, campaign(12, 0), this::printResult);
            Activity login = openStarted(IRCampaignScreen.class);
            save(login.getWindow().getDecorView(), "campaign-login");
            // The fields are filled below in the order name, email, mobile, which is the order the
            // screen's hints are printed in.
            List<EditText> fields = views(login.getWindow().getDecorView(), EditText.class);
            Button register = views(login.getWindow().getDecorView(), Button.class).get(0);
            for (EditText field : fields) {
                System.out.println("field hint: " + field.getHint());
            }
            fields.get(0).setText("Dave");
            fields.get(1).setText("dave@example.com");
            // The five-digit mobile is tried first so its toast is printed; the ten-digit number
            // is entered afterwards.
            fields.get(2).setText("98765");
            register.performClick();
            settle(() -> false, 300);
            printToasts();
            fields.get(2).setText("9012345678");
            register.performClick();
            // Waits up to 10000 ms for the first login field to leave the view tree, meaning the
            // form has been replaced after registering.
            settle(() -> !views(login.getWindow().getDecorView(), EditText.class).contains(fields.get(0)), 10000);
            printToasts();
            save(login.getWindow().getDecorView(), "campaign-login-registered");
            System.out.println("after Register the screen shows the share page: " + !shareButtons(login).isEmpty());

            System.out.println("== 1. campaign(): inactive campaign 13");
            IxvoRaApi.getInstance(host).campaign(user("Alice", "alice@example.com", ""), campaign(13, 0), this::printResult);
            // Campaign 13 opens IRInActiveCampaign rather than IRCampaignScreen.
            Activity inactive = openStarted(IRInActiveCampaign.class);
            save(inactive.getWindow().getDecorView(), "campaign-inactive");

            System.out.println("== 2. campaignPopup(\"home\", Alice, 11)");
            // Calls campaignPopup four times with the same screen, user and campaign, so the
            // printout shows on which calls a new dialog appeared.
            for (int time = 1; time <= 4; time++) {
                // The latest dialog is captured before the call, so a popup counts as shown only
                // when a different dialog becomes the latest.
                Dialog before = ShadowDialog.getLatestDialog();
                IxvoRaApi.getInstance(host).campaignPopup("home", user("Alice", "alice@example.com", ""), campaign(11, 0));
                settle(() -> ShadowDialog.getLatestDialog() != before, 6000);
                Dialog popup = ShadowDialog.getLatestDialog();
                System.out.println("call " + time + ": invite dialog shown " + (popup != before));
                // Only the first popup is saved and has its button tapped, which should open
                // IRCampaignScreen. Later popups are just dismissed.
                if (popup != before && time == 1) {
                    save(popup.getWindow().getDecorView(), "campaign-popup");
                    ((AlertDialog) popup).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    Activity fromPopup = openStarted(IRCampaignScreen.class);
                    System.out.println("its button opened: " + fromPopup.getClass().getSimpleName() + " with " + shareButtons(fromPopup).size() + " share buttons");
                } else if (popup != before) {
                    popup.dismiss();
                }
            }

            System.out.println("== the service's counts");
            System.out.println(service.recorded().toString(2));
        } finally {
            service.stop();
        }
    }

    /**
     * An empty string, not null, stands for a detail the user lacks, as for Alice's mobile.
     */
    private static IRUserData.Builder user(String name, String email, String mobile) {
        IRUserData.Builder user = new IRUserData.Builder();
        user.setUserName(name);
        user.setUserEmail(email);
        user.setUserMobile(mobile);
        return user;
    }

    private static IRCampaignData.Builder campaign(int campaignId, int templateId) {
        IRCampaignData.Builder campaign = new IRCampaignData.Builder();
        campaign.setCampaignID(campaignId);
        campaign.setTemplateID(templateId);
        return campaign;
    }

    private void printResult(org.json.JSONObject result) {
        System.out.println("CampaignCallback: " + result);
    }

    /**
     * Drains every activity the application has started since the last call. For a chooser, the
     * intent it wraps in EXTRA_INTENT is described instead; for example, a chooser around a send
     * intent prints "android.intent.action.CHOOSER -> android.intent.action.SEND" followed by the
     * package, type and text.
     */
    private void printStarted() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Intent shown = inner != null ? inner : intent;
            System.out.println("started: " + intent.getAction() + " -> " + shown.getAction() + " " + shown.getPackage()
                    + " " + shown.getType() + " text=" + shown.getStringExtra(Intent.EXTRA_TEXT)
                    + (shown.hasExtra(Intent.EXTRA_SUBJECT) ? " subject=" + shown.getStringExtra(Intent.EXTRA_SUBJECT) : ""));
        }
        // Toasts shown by the share actions are printed after the intents that produced them.
        printToasts();
    }

    private void printToasts() {
        List<android.widget.Toast> toasts = shadowOf(app).getShownToasts();
        // Advances toastsSeen up to the number of toasts shown so far, writing one line for each
        // toast not yet counted.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void fillFriendForm(Activity page, String name, String email, String mobile) throws InterruptedException {
        // The form's first three text fields are taken, in order, as name, email and mobile.
        List<EditText> fields = views(page.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(name);
        fields.get(1).setText(email);
        fields.get(2).setText(mobile);
        System.out.println("friend form: " + name + " / " + email + " / " + mobile);
        tap(page, "Submit");
        // The condition never holds, so this waits the full 1200 ms for the SDK to answer the
        // submission before the toasts are printed.
        settle(() -> false, 1200);
        printToasts();
    }

    private static void save(View view, String name) throws Exception {
        // The view must already be laid out, because Bitmap.createBitmap throws on a width or
        // height of zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The directory is created on first use, and the file is overwritten when the same screen
        // name is saved again.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
