/*
 * Shows share buttons for installed messaging and social apps, fills invite templates with the
 * user's referral details, and sends the invite through the app the user taps while recording the
 * invite and an analytics event. The constructor copies the bundle into fields and at once starts
 * a background loader. The loader fetches user details over HTTPS and, on a successful
 * non-anonymous reply, writes the raw JSON to a private file and posts applyUserDetails to the
 * main thread to substitute the template tokens. The caller then calls buildIconLayout (a grid of
 * three per row) or buildRowLayout (rows of seven). Each adds views only for channels that are
 * both enabled and installed, then posts a binding step so click listeners attach on a later
 * main-thread message. Click handlers read referralLink and the texts when tapped, so they use
 * whatever the loader has filled in by then.
 */
package app.invite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.ixvora.ixvora.IxvoRaApi;
import com.ixvora.ixvora.internal.InviteLogger;
import com.ixvora.ixvora.internal.ManifestConfig;

import app.referral.ui.ReferralViewBuilder;
import app.referral.wrapper.ReferralApiImpl;
import contacts.ContactHelper;
import app.referral.util.DeepLinkParser;
import util.ValueConverter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Although it extends FragmentActivity, it is created with a constructor and works through the
 * caller's context field: views, intents, file output and the contact flow all go through that
 * context. Only finishLoader and the outer error path of applyUserDetails use this object's own
 * activity methods.
 */
public class InviteShareFragment extends FragmentActivity implements LoaderManager.LoaderCallbacks {
    /**
     * Tag passed to every InviteLogger call in this class, so all of its log lines can be filtered
     * together.
     */
    final String TAG = "IR-SBVC";
    LinearLayout shareLayout;
    Context context;
    /**
     * The icon fields are assigned only by buildIconLayout, and only when that channel is enabled
     * and installed. They stay null otherwise, which is what bindIconListeners tests before
     * attaching a listener.
     */
    private ImageView WhatsAppImage;
    private ImageView facebookImage;
    private ImageView twitterImage;
    private ImageView linkedinImage;
    private ImageView contactImage;
    private ImageView Gmailimage;
    private ImageView googlePlusImage;
    private ImageView facebookMsgrImage;
    private ImageView smsImage;
    private ImageView pinterestImage;
    private ImageView telegramImage;

    /**
     * The row fields are assigned only by buildRowLayout, with contactView set through
     * addContactView. A null field means that channel was not shown, and bindRowListeners skips
     * it.
     */
    LinearLayout contactView;
    LinearLayout whatsappView;
    LinearLayout gmailView;
    LinearLayout facebookMsgrView;
    LinearLayout facebookView;
    LinearLayout twitterView;
    LinearLayout linkedinView;
    LinearLayout smsView;
    LinearLayout pinterestView;
    LinearLayout telegramView;
    LinearLayout moreView;

    Typeface font;
    DeepLinkParser deepLinkParser;

    /**
     * Static, so every instance shares one value. Each constructor overwrites both through
     * readBundleData, so the most recently built instance's bundle wins. The loader reads
     * campaignId through the class name.
     */
    static int userId;
    static int campaignId;

    /**
     * Starts as the bundle's referral_link, which may be null. applyUserDetails replaces it with
     * the campaign's link from the server reply, and every share handler reads it at tap time.
     */
    private String referralLink;
    private String inviteMailText;
    /**
     * These are templates that may contain tokens such as {referral link} or {customer name}.
     * applyUserDetails fills them in place, so a tap before the details arrive sends the text with
     * its tokens still present.
     */
    private String shareText;
    private String whatsappText;
    private String shareSubject = null;
    /**
     * Overwritten by each share handler just before it is put in the intent. The value
     * applyUserDetails stores here is therefore replaced before any send.
     */
    private String shareMessage;

    /**
     * Zero is used for two checks. A campaignId of 0 leaves campaignID out of the request, and a
     * reply whose userID is 0 is neither written to file nor applied.
     */
    private final static int ANONYMOUS_USER_ID = 0;

    //IR user details
    String customerName;
    /**
     * Filled from the server reply by applyUserDetails. customerEmail and subscriptionId are also
     * sent as query parameters when the loader builds its request.
     */
    String customerEmail;
    String subscriptionId;
    String referralCode;
    String uniqueCode;
    String referralStats;

    ValueConverter valueConverter;
    /**
     * Assigned inside loadInBackground. writeUserFile is called only after that assignment, which
     * it relies on.
     */
    SharedPreferences sp;
    /**
     * When true, both layout builders switch the context field to scActivity before creating any
     * view. Views, intents and handlers then all use that context.
     */
    boolean useAltContext = false;
    Context scActivity;

    /**
     * Holds channel codes matched with contains, so they must be String values: the string "13"
     * matches, but an Integer 13 would not, because contains uses equals.
     */
    ArrayList enabledList;
    ContactHelper contactHelper;

    /**
     * Read once by readBundleData in the constructor. Later changes to the bundle are not picked
     * up.
     */
    Bundle dataBundle;

    /**
     * The order matters. readBundleData must run before the loader starts, because the loader
     * reads the static campaignId while building its request. The loader is created and started
     * last, so the network fetch begins before any layout is built.
     */
    public InviteShareFragment(Context activity, ArrayList enabledList, Bundle dataBundle) {
        this.enabledList = enabledList;
        this.context = activity;
        this.dataBundle = dataBundle;
        this.deepLinkParser = new DeepLinkParser(activity);
        this.valueConverter = new ValueConverter(activity);
        readBundleData();
        // This loader is not handed to a LoaderManager. startLoading calls onStartLoading, whose
        // forceLoad runs loadInBackground on a background thread right away.
        onCreateLoader(0, null).startLoading();
    }

    /**
     * contactHelper is assigned in addContactView before contactImage is created, so it is set
     * whenever this listener is bound.
     */
    private void onContactImage(View v) {
        contactHelper.startContactSync(this.context, userId, campaignId);
        deepLinkParser.trackEvent("Contact Sync");
    }

    private void onFacebookMsgrImage(View v) {

        // These two Facebook icon handlers record the invite before opening the chooser. All other
        // handlers record it afterwards. Each channel's trackInvite key and trackEvent label match
        // between the icon and row handlers, so both layouts report alike.
        IxvoRaApi referralsApi = IxvoRaApi.getInstance(this.context);
        referralsApi.trackInvite("fbMessage", campaignId);

        deepLinkParser.trackEvent("Facebook Messenger");
        Intent facebookIntent = new Intent(Intent.ACTION_SEND);
        facebookIntent.setType("text/plain");
        // setPackage limits the chooser to activities of the Messenger package. It is only
        // reachable when buildIconLayout found that package installed.
        facebookIntent.setPackage("com.facebook.orca");
        // Uses the general shareText with the "fb" tag, the same inputs as the Facebook row
        // handler. The result is kept in shareMessage as well as sent.
        this.shareMessage = deepLinkParser.buildShareMessage(referralLink, shareText, "fb");
        facebookIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        // Started through the context field rather than this activity, so the chooser opens over
        // the caller's screen.
        context.startActivity(Intent.createChooser(facebookIntent, "Share via"));
    }

    private void onFacebookImage(View v) {

        IxvoRaApi referralsApi = IxvoRaApi.getInstance(this.context);
        referralsApi.trackInvite("fbShare", campaignId);
        deepLinkParser.trackEvent("Facebook");
        Intent facebookIntent = new Intent(Intent.ACTION_SEND);
        facebookIntent.setType("text/plain");
        facebookIntent.setPackage("com.facebook.katana");
        this.shareMessage = deepLinkParser.buildShareMessage(referralLink, shareText, "fb");
        facebookIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        context.startActivity(Intent.createChooser(facebookIntent, "Share via"));

    }

    /**
     * WhatsApp takes whatsappText, not shareText. Telegram uses the same text, so changing it
     * affects both channels.
     */
    private void onWatsAppViewClick(View v) {

        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
        whatsappIntent.setType("text/plain");

        whatsappIntent.setPackage("com.whatsapp");

        this.shareMessage = deepLinkParser.buildShareMessage(referralLink, whatsappText, "wa");
        whatsappIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        this.context.startActivity(Intent.createChooser(whatsappIntent, "Share via"));

        IxvoRaApi referralsApi = IxvoRaApi.getInstance(this.context);
        referralsApi.trackInvite("watsapp", campaignId);

        deepLinkParser.trackEvent("WhatsApp");
    }

    /**
     * The MIME type is text/html here, unlike the other channels. The email template
     * inviteMailText is the body source.
     */
    private void onGmailViewClick(View v) {
        Intent GmailIntent = new Intent(Intent.ACTION_SEND);
        GmailIntent.setType("text/html");
        GmailIntent.setPackage("com.google.android.gm");
        this.shareMessage = deepLinkParser.buildShareMessage(referralLink, inviteMailText, "email");
        GmailIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        // readBundleData defaults shareSubject to "", so this branch is taken and an empty subject
        // is attached when the bundle had none.
        if (shareSubject != null) {
            GmailIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        }
        context.startActivity(Intent.createChooser(GmailIntent, "Share via"));

        IxvoRaApi referralsApi = IxvoRaApi.getInstance(this.context);
        referralsApi.trackInvite("email", campaignId);

        deepLinkParser.trackEvent("Gmail");

    }

    /**
     * Unlike the share channels, contact sync calls only trackEvent, with no trackInvite. The same
     * holds for the icon version.
     */
    private void onContactViewClick(View v) {
        contactHelper.startContactSync(this.context, userId, campaignId);
        deepLinkParser.trackEvent("Contact Sync");
    }

    private void onFacebookMsgViewClick(View v) {

        Intent fbmsgIntent = new Intent(Intent.ACTION_SEND);
        fbmsgIntent.setType("text/plain");
        fbmsgIntent.setPackage("com.facebook.orca");
        this.shareMessage = deepLinkParser.buildShareMessage(referralLink, shareText, "fb");

        fbmsgIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        context.startActivity(Intent.createChooser(fbmsgIntent, "Share via"));

        IxvoRaApi referralsApi = IxvoRaApi.getInstance(this.context);
        referralsApi.trackInvite("fbMessage", campaignId);

        deepLinkParser.trackEvent("Facebook Messenger");


    }

    private void onFacebookViewClick(View v) {
        Intent facebookIntent = new Intent(Intent.ACTION_SEND);
        facebookIntent.setType("text/plain");
        facebookIntent.setPackage("com.facebook.katana");

        this.shareMessage = deepLinkParser.buildShareMessage(referralLink, shareText, "fb");
        facebookIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        context.startActivity(Intent.createChooser(facebookIntent, "Share via"));

        IxvoRaApi referralsApi = IxvoRaApi.getInstance(this.context);
        referralsApi.trackInvite("fbShare", campaignId);
        deepLinkParser.trackEvent("Facebook");

    }


    /**
     * Same flow as the Twitter row handler: send the shareText built with the "tw" tag through the
     * chooser, then record "tweet" for the current campaign.
     */
    private void onTwitterImage(View v) {

        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.setType("text/plain");
        tweetIntent.setPackage("com.twitter.android");

        this.shareMessage = deepLinkParser.buildShareMessage(referralLink, shareText, "tw");
        tweetIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

        context.startActivity(Intent.createChooser(tweetIntent, "Share via"));

        IxvoRaApi referralsApi = IxvoRaApi.getInstance(this.context);
        referralsApi.trackInvite("tweet", campaignId);

        deepLinkParser.trackEvent("Twitter");
    }

    /**
     * LinkedIn icon handler. It builds with the "li" tag and records the invite under "linkedin"
     * after the chooser opens.
     */
    private void onLinkedinImage(View v) {

        Intent linkedInIntent = new Intent(Intent.ACTION_SEND);
        linkedInIntent.setType("text/plain");
        linkedInIntent.setPackage("com.linkedin.android");

        this.shareMessage = deepLinkParser.buildShareMessage(referralLink, shareText, "li");
        linkedInIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

        context.startActivity(Intent.createChooser(linkedInIntent, "Share via"));

        IxvoRaApi referralsApi = IxvoRaApi.getInstance(this.context);
        referralsApi.trackInvite("linkedin", campaignId);

        deepLinkParser.trackEvent("LinkedIn");

    }

    private void onTwitterViewClick(View v) {

        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.setType("text/plain");
        tweetIntent.setPackage("com.twitter.android");

        this.shareMessage = deepLinkParser.buildShareMessage(referralLink, shareText, "tw");
        tweetIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

        context.startActivity(Intent.createChooser(tweetIntent, "Share via"));

        IxvoRaApi referralsApi = IxvoRaApi.getInstance(this.context);
        referralsApi.trackInvite("tweet", campaignId);

        deepLinkParser.trackEvent("Twitter");
    }

    private void onLinkedinViewClick(View v) {

        Intent linkedInIntent = new Intent(Intent.ACTION_SEND);
        linkedInIntent.setType("text/plain");
        linkedInIntent.setPackage("com.linkedin.android");

        this.shareMessage = deepLinkParser.buildShareMessage(referralLink, shareText, "li");
        linkedInIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

        context.startActivity(Intent.createChooser(linkedInIntent, "Share via"));

        IxvoRaApi referralsApi = IxvoRaApi.getInstance(this.context);
        referralsApi.trackInvite("linkedin", campaignId);

        deepLinkParser.trackEvent("LinkedIn");

    }

    /**
     * Pinterest row handler. It uses the "pi" tag and records the invite under "pinterest".
     */
    private void onPinterestViewClick(View v) {

        Intent pinterestIntent = new Intent(Intent.ACTION_SEND);
        pinterestIntent.setType("text/plain");
        pinterestIntent.setPackage("com.pinterest");

        this.shareMessage = deepLinkParser.buildShareMessage(referralLink, shareText, "pi");
        pinterestIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

        context.startActivity(Intent.createChooser(pinterestIntent, "Share via"));

        IxvoRaApi referralsApi = IxvoRaApi.getInstance(this.context);
        referralsApi.trackInvite("pinterest", campaignId);

        deepLinkParser.trackEvent("Pinterest");

    }

    /**
     * getDefaultSmsPackage can return null when no default SMS app is set. setPackage(null) then
     * leaves the intent unrestricted, so the chooser lists any app that accepts plain text.
     */
    private void onSMSViewClick(View v) {

        // Getting the default SMS app.

        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this.context.getApplicationContext());

        // Create the text message with a string

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // Set the default [SMS app] with [Send Intent]

        sendIntent.setPackage(defaultSmsPackageName);

        // Add body to intent

        this.shareMessage = deepLinkParser.buildShareMessage(referralLink, shareText, "sms");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

        context.startActivity(Intent.createChooser(sendIntent, "Share via"));

        IxvoRaApi referralsApi = IxvoRaApi.getInstance(this.context);
        referralsApi.trackInvite("sms", campaignId);

        deepLinkParser.trackEvent("SMS");
    }

    /**
     * Telegram reuses whatsappText, not shareText, with the "tl" tag.
     */
    private void onTelegramViewClick(View v) {

        Intent telegramIntent = new Intent(Intent.ACTION_SEND);
        telegramIntent.setType("text/plain");
        telegramIntent.setPackage("org.telegram.messenger");

        this.shareMessage = deepLinkParser.buildShareMessage(referralLink, whatsappText, "tl");
        telegramIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

        context.startActivity(Intent.createChooser(telegramIntent, "Share via"));

        IxvoRaApi referralsApi = IxvoRaApi.getInstance(this.context);
        referralsApi.trackInvite("telegram", campaignId);

        deepLinkParser.trackEvent("Telegram");

    }

    /**
     * Bundle.getInt returns 0 for a missing key. So a bundle without campaignID gives campaignId
     * 0, and the loader then leaves campaignID out of its request.
     */
    private void readBundleData() {
        //GET data from bundle
        this.userId = dataBundle.getInt("userID");
        this.campaignId = dataBundle.getInt("campaignID");
        // Read without a default, so it is null when absent until applyUserDetails supplies the
        // campaign link.
        this.referralLink = dataBundle.getString("referral_link");
        // A missing or null text is read as "", so the templates can always be filled.
        this.shareText = dataBundle.getString("popup_shareText", "");
        this.inviteMailText = dataBundle.getString("inviteMail", "");
        this.whatsappText = dataBundle.getString("whatsp_txt", "");
        this.shareSubject = dataBundle.getString("shareSubject", "");
    }

    /**
     * Saves the raw user-details JSON in app-private storage and records success in the "IxvoRa"
     * preferences. writeUserFile is called only from loadInBackground, after sp is set.
     */
    private void writeUserFile(String response, String businessId) {
        try {
            String fileName = "ir_user_" + businessId + ".txt";
            // An existing file of the same name is overwritten. Business id 42 writes
            // "ir_user_42.txt". This runs on the loader's background thread.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(response);
            outputStreamWriter.close();

            //Store the file create state in specific shared preferences
            SharedPreferences.Editor editor = sp.edit();
            // The flag is set only after the writer closes without error, so true means the whole
            // response was written. It uses the sp field, which the loader assigns.
            editor.putBoolean("UserFileWritten", true);
            editor.apply();

        } catch (Exception e) {
            // On any failure the preference flag is left untouched. Both error flags are raised,
            // and the activity returned by ReferralApiImpl.getActivity() is finished. The
            // exception does not propagate, so the caller goes on.
            InviteLogger.log(InviteLogger.LogLevel.ERROR, TAG, "File write failed: !!!!!!!!!!!!" + e, 0);
            ReferralApiImpl.errorOccurred = true;
            valueConverter.setErrorFlag(true);
            ReferralApiImpl.getActivity().finish();
        }
    }

    /**
     * Adds the contact-sync entry to the given row. It returns true only when a view was added, so
     * callers count it only then. viewType "1" adds an icon and "2" adds a row button. Any other
     * value, or a disabled helper, adds nothing and returns false. It also assigns contactHelper,
     * which both contact click handlers use.
     */
    private boolean addContactView(ApplicationInfo app, LinearLayout layout, String viewType) {

        contactHelper = ContactHelper.getInstance();
        if (contactHelper.isEnabled()) {
            try {
                // A failure reading the manifest settings or in setup is only logged. The contact
                // view is still created and added below.
                ManifestConfig configManager = new ManifestConfig(this.context);
                int businessId = configManager.getBusinessId();
                String bIdKey = configManager.getBidKey();
                contactHelper.setup(businessId, bIdKey);
            } catch (Exception e) {
                InviteLogger.log(InviteLogger.LogLevel.ERROR, TAG, "Error8 = " + e, 0);
            }
            if (viewType.equals("1")) {
                // The context must be an Activity here. Any other Context type throws
                // ClassCastException at this cast.
                contactImage = contactHelper.createContactImage((Activity) this.context, app);
                layout.addView(contactImage);
                return true;
            } else if (viewType.equals("2")) {
                contactView = contactHelper.createContactView((Activity) this.context, app);
                layout.addView(contactView);
                return true;
            }
        }
        return false;
    }

    /**
     * Pinterest icon handler, identical in steps to the row version: "pi" tag, chooser, then
     * trackInvite "pinterest" and the Pinterest event.
     */
    private void onPinterestImage(View v) {

        Intent pinterestIntent = new Intent(Intent.ACTION_SEND);
        pinterestIntent.setType("text/plain");
        pinterestIntent.setPackage("com.pinterest");

        this.shareMessage = deepLinkParser.buildShareMessage(referralLink, shareText, "pi");
        pinterestIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

        context.startActivity(Intent.createChooser(pinterestIntent, "Share via"));

        IxvoRaApi referralsApi = IxvoRaApi.getInstance(this.context);
        referralsApi.trackInvite("pinterest", campaignId);

        deepLinkParser.trackEvent("Pinterest");

    }

    /**
     * Same steps as onSMSViewClick. The default SMS package is looked up again at tap time, so a
     * change of default app after the layout was built is still honoured.
     */
    private void onSmsImage(View v) {

        // Getting the default SMS app.

        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this.context.getApplicationContext());

        // Create the text message with a string

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // Set the default [SMS app] with [Send Intent]

        sendIntent.setPackage(defaultSmsPackageName);

        // Add body to intent

        this.shareMessage = deepLinkParser.buildShareMessage(referralLink, shareText, "sms");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

        context.startActivity(Intent.createChooser(sendIntent, "Share via"));

        IxvoRaApi referralsApi = IxvoRaApi.getInstance(this.context);
        referralsApi.trackInvite("sms", campaignId);

        deepLinkParser.trackEvent("SMS");
    }

    /**
     * Telegram icon handler: builds from whatsappText with the "tl" tag, then records "telegram"
     * after the chooser opens.
     */
    private void onTelegramImage(View v) {

        Intent telegramIntent = new Intent(Intent.ACTION_SEND);
        telegramIntent.setType("text/plain");
        telegramIntent.setPackage("org.telegram.messenger");

        this.shareMessage = deepLinkParser.buildShareMessage(referralLink, whatsappText, "tl");
        telegramIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

        context.startActivity(Intent.createChooser(telegramIntent, "Share via"));

        IxvoRaApi referralsApi = IxvoRaApi.getInstance(this.context);
        referralsApi.trackInvite("telegram", campaignId);

        deepLinkParser.trackEvent("Telegram");

    }

    /**
     * WhatsApp icon handler. It records the invite under the key "watsapp", the same key the row
     * handler uses.
     */
    private void onWatsAppImageClick(View v) {

        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
        whatsappIntent.setType("text/plain");

        whatsappIntent.setPackage("com.whatsapp");

        this.shareMessage = deepLinkParser.buildShareMessage(referralLink, whatsappText, "wa");
        whatsappIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        this.context.startActivity(Intent.createChooser(whatsappIntent, "Share via"));

        IxvoRaApi referralsApi = IxvoRaApi.getInstance(this.context);
        referralsApi.trackInvite("watsapp", campaignId);

        deepLinkParser.trackEvent("WhatsApp");
    }

    /**
     * Gmail icon handler, matching onGmailViewClick step for step, including the text/html type
     * and the subject extra.
     */
    private void onGmailImageClick(View v) {
        Intent GmailIntent = new Intent(Intent.ACTION_SEND);
        GmailIntent.setType("text/html");
        GmailIntent.setPackage("com.google.android.gm");
        this.shareMessage = deepLinkParser.buildShareMessage(referralLink, inviteMailText, "email");
        GmailIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        if (shareSubject != null) {
            GmailIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        }
        context.startActivity(Intent.createChooser(GmailIntent, "Share via"));

        IxvoRaApi referralsApi = IxvoRaApi.getInstance(this.context);
        referralsApi.trackInvite("email", campaignId);

        deepLinkParser.trackEvent("Gmail");

    }

    /**
     * Destroys the loader with the given loader's id through this activity's support loader
     * manager. The JSON argument is not read.
     */
    public void finishLoader(Loader loader, JSONObject jsonObject) {
        getSupportLoaderManager().destroyLoader(loader.getId());
    }

    /**
     * Copies the user fields from the server reply, picks the current campaign's stats, and
     * substitutes the five template tokens in all four texts. Required top-level keys are userID,
     * email, fname and referral_code. A missing one throws JSONException, which goes to the outer
     * catch. Fields assigned before the failure keep their new values.
     */
    public void applyUserDetails(JSONObject injsnobj) {

        try {
            this.userId = injsnobj.getInt("userID");
            customerEmail = injsnobj.getString("email");
            customerName = injsnobj.getString("fname");
            referralCode = injsnobj.getString("referral_code");

            //Read details from userStats2
            try {
                // Campaign stats are keyed by the campaign id as a decimal string. For example,
                // campaignId 7 looks up userStats2["7"].
                String campaignIdString = "" + this.campaignId;

                JSONObject userStats2 = injsnobj.getJSONObject("userStats2");
                JSONObject campaignStats;
                campaignStats = userStats2.getJSONObject(campaignIdString);

                referralLink = campaignStats.getString("referral_link");
                uniqueCode = campaignStats.getString("unique_code");
                referralStats = campaignStats.getString("referral_stats");
            } catch (Exception e) {
                InviteLogger.log(InviteLogger.LogLevel.ERROR, TAG, "Parameter missing in response from user details.", 0);
                valueConverter.setErrorFlag(true);
                ReferralApiImpl.errorOccurred = true;
                ReferralApiImpl.getActivity().finish();
            }

            // Each token below is removed when its value is null or is the literal text "null".
            // org.json's getString turns a JSON null into "null", so both cases end up here.
            // replace is called on inviteMailText, shareSubject, shareText and whatsappText;
            // readBundleData reads a missing one as "", so none is null here.
            if (uniqueCode == null || uniqueCode.equals("null")) {
                inviteMailText = inviteMailText.replace("{unique code}", "");
                shareSubject = shareSubject.replace("{unique code}", "");
                shareText = shareText.replace("{unique code}", "");
                whatsappText = whatsappText.replace("{unique code}", "");
            } else {
                // String.replace is literal and replaces every occurrence. The tokens are filled
                // in a fixed order: unique code, referral link, referrer code, name, email. So a
                // value that itself contains a later token, such as a unique code holding
                // "{customer email}", is expanded again by a later step.
                inviteMailText = inviteMailText.replace("{unique code}", this.uniqueCode);
                shareSubject = shareSubject.replace("{unique code}", this.uniqueCode);
                shareText = shareText.replace("{unique code}", this.uniqueCode);
                whatsappText = whatsappText.replace("{unique code}", this.uniqueCode);
            }

            if (referralLink == null || referralLink.equals("null")) {
                inviteMailText = inviteMailText.replace("{referral link}", "");
                shareSubject = shareSubject.replace("{referral link}", "");
                shareText = shareText.replace("{referral link}", "");
                whatsappText = whatsappText.replace("{referral link}", "");
            } else {
                inviteMailText = inviteMailText.replace("{referral link}", referralLink);
                shareSubject = shareSubject.replace("{referral link}", referralLink);
                shareText = shareText.replace("{referral link}", referralLink);
                whatsappText = whatsappText.replace("{referral link}", referralLink);
            }

            if (referralCode == null || referralCode.equals("null")) {
                inviteMailText = inviteMailText.replace("{referrer code}", "");
                shareSubject = shareSubject.replace("{referrer code}", "");
                shareText = shareText.replace("{referrer code}", "");
                whatsappText = whatsappText.replace("{referrer code}", "");
            } else {
                inviteMailText = inviteMailText.replace("{referrer code}", referralCode);
                shareSubject = shareSubject.replace("{referrer code}", referralCode);
                shareText = shareText.replace("{referrer code}", referralCode);
                whatsappText = whatsappText.replace("{referrer code}", referralCode);
            }

            if (customerName == null || customerName.equals("null")) {
                inviteMailText = inviteMailText.replace("{customer name}", "");
                shareSubject = shareSubject.replace("{customer name}", "");
                shareText = shareText.replace("{customer name}", "");
                whatsappText = whatsappText.replace("{customer name}", "");

            } else {
                inviteMailText = inviteMailText.replace("{customer name}", customerName);
                shareSubject = shareSubject.replace("{customer name}", customerName);
                shareText = shareText.replace("{customer name}", customerName);
                whatsappText = whatsappText.replace("{customer name}", customerName);
            }

            if (customerEmail == null || customerEmail.equals("null")) {
                inviteMailText = inviteMailText.replace("{customer email}", "");
                shareSubject = shareSubject.replace("{customer email}", "");
                shareText = shareText.replace("{customer email}", "");
                whatsappText = whatsappText.replace("{customer email}", "");
            } else {
                inviteMailText = inviteMailText.replace("{customer email}", customerEmail);
                shareSubject = shareSubject.replace("{customer email}", customerEmail);
                shareText = shareText.replace("{customer email}", customerEmail);
                whatsappText = whatsappText.replace("{customer email}", customerEmail);
            }

            // The combined text is kept only in the field. Each share handler rebuilds
            // shareMessage through buildShareMessage before sending, so this value is not what
            // gets sent.
            shareMessage = this.referralLink + " " + this.shareText;

        } catch (JSONException err) {
            // Any top-level key missing from the reply ends here. The global error flag is set and
            // this activity finishes; the caller's context is not affected.
            InviteLogger.log(InviteLogger.LogLevel.ERROR, TAG, "Error6 = " + err, 0);
            ReferralApiImpl.errorOccurred = true;
            this.finish();
        }


    }

    /**
     * Opens the generic share flow with the current link and subject. shareSubject is "" if the
     * bundle had none.
     */
    private void onMoreViewClick(View v) {

        // Requires the context to be an Activity, as in the builders. The bundle subject and the
        // current referralLink are passed on with the static campaignId.
        ReferralViewBuilder referralViewBuilder = new ReferralViewBuilder((Activity) this.context);
        referralViewBuilder.shareReferralLink(referralLink, shareSubject, campaignId);
    }

    /**
     * Posting to the main looper defers the binding to a later main-thread message. It runs after
     * buildIconLayout has returned its layout, and sees the image fields the build just set.
     */
    public void scheduleIconBinding() {
        new Handler(context.getMainLooper()).post(this::bindIconListeners);
    }

    /**
     * Same deferral for the row layout. bindRowListeners runs after buildRowLayout returns.
     */
    public void scheduleRowBinding() {
        new Handler(context.getMainLooper()).post(this::bindRowListeners);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * loadInBackground returns null in every path, so data is always null and the cast succeeds.
     * User details reach the screen only through the main-thread post inside loadInBackground.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        finishLoader(loader, (JSONObject) data);
    }

    /**
     * The id and args are ignored, and each call makes a new loader. It is tied to the context
     * from ReferralApiImpl.getActivity(), not to the context field.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        return new AsyncTaskLoader(ReferralApiImpl.getActivity()) {

            // Runs on the main thread because loadInBackground posts it through a main-looper
            // Handler. This is the only route from the network reply to applyUserDetails.
            private void deliverDetails(JSONObject jsonObject) {
                //Function automatically gets executed on UI thread
                applyUserDetails(jsonObject);
            }

            @Override
            public JSONObject loadInBackground() {
                // Copies the static campaign id once, so the whole request uses one value even if
                // another instance changes it meanwhile.
                int campaignId = InviteShareFragment.campaignId;
                int bidId;
                String bidKey;

                JSONObject jsnobj = null;

                ManifestConfig configManager = new ManifestConfig(context);
                bidId = configManager.getBusinessId();
                bidKey = configManager.getBidKey();

                // Assigns the outer sp field as a side effect. writeUserFile, called further down
                // on this same thread, writes its flag through it.
                sp = ReferralApiImpl.getActivity().getSharedPreferences("IxvoRa", MODE_PRIVATE);
                String android_id = sp.getString("android_id", null);

                try {
                    Uri uri;
                    String url;

                    // The email and subscriptionID values come from the outer fields at request
                    // time. The mobile, fname and customValue parameters are always sent empty.
                    Uri.Builder builder = new Uri.Builder()
                            .scheme("https")
                            .authority("www.ref-r.com")
                            .path("campaign/mobile_app/userDetails")
                            .appendQueryParameter("bid", "" + bidId)
                            .appendQueryParameter("bid_e", bidKey)
                            .appendQueryParameter("email", customerEmail)
                            .appendQueryParameter("mobile", "")
                            .appendQueryParameter("fname", "")
                            .appendQueryParameter("customValue", "")
                            .appendQueryParameter("subscriptionID", subscriptionId);
                    // A campaign id of 0 leaves the campaignID parameter out entirely.
                    if (campaignId != ANONYMOUS_USER_ID) {
                        builder.appendQueryParameter("campaignID", "" + campaignId);
                    }
                    // android_id is sent only once it has been stored under "android_id" in the
                    // "IxvoRa" preferences.
                    if (android_id != null) {
                        // The stored device identifier is appended only when present. A missing
                        // preference sends no android_id parameter at all.
                        builder.appendQueryParameter("android_id", android_id);
                    }

                    uri = builder.build();
                    url = uri.toString();
                    URL serverAddress;

                    //URL to get the user details JSON
                    serverAddress = new URL(url);
                    //open a URL connection
                    HttpURLConnection httpURLConnection;
                    httpURLConnection = (HttpURLConnection) serverAddress.openConnection();
                    // Read timeout is 10 seconds and connect timeout 15 seconds. A timeout throws,
                    // lands in the catch below, and is only logged.
                    httpURLConnection.setReadTimeout(10000);
                    httpURLConnection.setConnectTimeout(15000);
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setDoInput(true);

                    // HttpURLConnection.getInputStream throws IOException for an HTTP error status
                    // such as 404 or 500. Such replies are therefore logged and never parsed.
                    InputStream in = httpURLConnection.getInputStream();

                    InputStreamReader isr = new InputStreamReader(in, "UTF-8");

                    //init array
                    int charRead;
                    // Reads the body in chunks of up to 256 characters until read returns -1. For
                    // example, a 600-character reply arrives as 256, 256 and 88 characters
                    // appended in order.
                    char[] inputBuffer = new char[256];
                    StringBuilder output = new StringBuilder();
                    while ((charRead = isr.read(inputBuffer)) != -1) {
                        output.append(inputBuffer, 0, charRead);
                    }
                    isr.close();
                    httpURLConnection.disconnect();
                    String response = output.toString();
                    jsnobj = new JSONObject(response);

                    final JSONObject finalJsnobj = jsnobj;
                    // Both keys are required. A reply without Authentication or userID throws
                    // JSONException, which the catch below logs.
                    String authentication = jsnobj.getString("Authentication");
                    int userID = jsnobj.getInt("userID");
                    // Only a "success" reply for a non-zero user is saved and applied. In any
                    // other case the templates keep their tokens and no file is written.
                    if (authentication.equals("success")) {
                        if (userID != ANONYMOUS_USER_ID) {
                            //Init the file write.
                            writeUserFile(String.valueOf(jsnobj), String.valueOf(bidId));
                            new Handler(ReferralApiImpl.getActivity().getMainLooper()).post(() -> deliverDetails(finalJsnobj));
                        }
                    }

                } catch (Exception e) {
                    // Network, stream and JSON errors all end here. They are logged as Error5 with
                    // no retry, and the loader's result stays null.
                    InviteLogger.log(InviteLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
                }
                return null;
            }

            @Override
            protected void onStartLoading() {
                // There is no cached result, so every start forces a fresh network load.
                forceLoad();
            }
        };
    }

    /**
     * Builds a centred grid of share icons, three per row across up to four rows. It adds an icon
     * for each enabled and installed channel in a fixed order: contacts, WhatsApp, Gmail,
     * Messenger, Facebook, Twitter, LinkedIn, SMS, Google+, Pinterest, Telegram. It then pads the
     * last row and schedules listener binding.
     */
    public View buildIconLayout() {
        if (useAltContext) {
            context = scActivity;
        }

        // Getting the default SMS app.
        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this.context.getApplicationContext());

        this.font = valueConverter.loadFont();

        // The outer container is vertical and full width. The four rows are always added, even
        // when some stay empty.
        shareLayout = new LinearLayout(this.context);
        shareLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        shareLayout.setLayoutParams(linearLayoutParams);
        shareLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout firstRow = new LinearLayout(this.context);
        firstRow.setOrientation(LinearLayout.HORIZONTAL);
        firstRow.setGravity(Gravity.CENTER_HORIZONTAL);
        firstRow.setWeightSum(3);
        shareLayout.addView(firstRow);

        LinearLayout secondRow = new LinearLayout(this.context);
        secondRow.setOrientation(LinearLayout.HORIZONTAL);
        secondRow.setGravity(Gravity.CENTER_HORIZONTAL);
        secondRow.setWeightSum(3);
        shareLayout.addView(secondRow);

        LinearLayout thirdRow = new LinearLayout(this.context);
        thirdRow.setOrientation(LinearLayout.HORIZONTAL);
        thirdRow.setGravity(Gravity.CENTER_HORIZONTAL);
        thirdRow.setWeightSum(3);
        shareLayout.addView(thirdRow);

        LinearLayout fourthRow = new LinearLayout(this.context);
        fourthRow.setOrientation(LinearLayout.HORIZONTAL);
        fourthRow.setGravity(Gravity.CENTER_HORIZONTAL);
        fourthRow.setWeightSum(3);
        shareLayout.addView(fourthRow);

        // Counts the icons placed so far and picks each next icon's row. An icon placed when the
        // count is k lands in row k/3 (integer division). The thresholds can stay coarse because
        // fewer earlier channels exist than would exceed them; for example, LinkedIn can follow at
        // most six icons, so ">5" correctly means the third row.
        int totalViews = 0;

        // The contacts app is looked up under three package names in order. The first one found is
        // used, and none found hides the contact entry.
        ApplicationInfo app = deepLinkParser.findApp("com.android.providers.contacts");

        if (app == null) {

            app = deepLinkParser.findApp("com.samsung.android.contacts");
            if (app == null) {
                app = deepLinkParser.findApp("com.android.contacts");
            }

        }

        // Channel "16" is counted only when addContactView actually added a view. A disabled
        // ContactHelper adds nothing and leaves the count at zero.
        if (app != null && enabledList.contains("16")) {
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "PackageName = " + app.packageName, 0);
            if (addContactView(app, firstRow, "1")) {
                totalViews = totalViews + 1;
            }

        }

        app = deepLinkParser.findApp("com.whatsapp");
        if (app != null && enabledList.contains("13")) {
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "PackageName = " + app.packageName, 0);
            // A non-zero resource id means an "ir_whatsapp" image exists and is used. With id 0
            // the installed app's own launcher icon is shown instead.
            int resource = valueConverter.getResourceId("ir_whatsapp");
            if (resource != 0) {
                //Custom image id exists.
                WhatsAppImage = valueConverter.getImageView(WhatsAppImage, resource);
            } else {
                Drawable iconDrawable = app.loadIcon(this.context.getPackageManager());
                WhatsAppImage = valueConverter.createImageView();
                WhatsAppImage.setImageDrawable(iconDrawable);
            }
            firstRow.addView(WhatsAppImage);
            totalViews = totalViews + 1;
        }

        app = deepLinkParser.findApp("com.google.android.gm");
        // Either code "2" or "18" enables the Gmail icon. Both appear in the list as separate
        // strings.
        if (app != null && (enabledList.contains("2") || enabledList.contains("18"))) {
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "PackageName = " + app.packageName, 0);
            int resource = valueConverter.getResourceId("ir_gmail");
            if (resource != 0) {
                //Custom image id exists.
                Gmailimage = valueConverter.getImageView(Gmailimage, resource);
            } else {
                Drawable iconDrawable = app.loadIcon(this.context.getPackageManager());
                Gmailimage = valueConverter.createImageView();
                Gmailimage.setImageDrawable(iconDrawable);
            }
            firstRow.addView(Gmailimage);
            totalViews = totalViews + 1;
        }

        app = deepLinkParser.findApp("com.facebook.orca");
        if (app != null && enabledList.contains("7")) {
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "PackageName = " + app.packageName, 0);
            int resource = valueConverter.getResourceId("ir_messenger");
            if (resource != 0) {
                //Custom image id exists.
                facebookMsgrImage = valueConverter.getImageView(facebookMsgrImage, resource);
            } else {
                Drawable iconDrawable = app.loadIcon(this.context.getPackageManager());
                facebookMsgrImage = valueConverter.createImageView();
                facebookMsgrImage.setImageDrawable(iconDrawable);
            }
            // With three icons already placed (contacts, WhatsApp, Gmail), Messenger is the fourth
            // and moves to the second row. With two or fewer it stays in the first row.
            if (totalViews > 2) {
                secondRow.addView(facebookMsgrImage);
            } else {
                firstRow.addView(facebookMsgrImage);
            }
            totalViews = totalViews + 1;
        }


        app = deepLinkParser.findApp("com.facebook.katana");
        if (app != null && enabledList.contains("3")) {
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "PackageName = " + app.packageName, 0);
            int resource = valueConverter.getResourceId("ir_facebook");
            if (resource != 0) {
                //Custom image id exists.
                facebookImage = valueConverter.getImageView(facebookImage, resource);
            } else {
                Drawable iconDrawable = app.loadIcon(this.context.getPackageManager());
                facebookImage = valueConverter.createImageView();
                facebookImage.setImageDrawable(iconDrawable);
            }
            if (totalViews > 2) {
                secondRow.addView(facebookImage);
            } else {
                firstRow.addView(facebookImage);
            }
            totalViews = totalViews + 1;
        }

        app = deepLinkParser.findApp("com.twitter.android");
        if (app != null && enabledList.contains("4")) {
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "PackageName = " + app.packageName, 0);
            int resource = valueConverter.getResourceId("ir_twitter");
            if (resource != 0) {
                //Custom image id exists.
                twitterImage = valueConverter.getImageView(twitterImage, resource);
            } else {
                Drawable iconDrawable = app.loadIcon(this.context.getPackageManager());
                twitterImage = valueConverter.createImageView();
                twitterImage.setImageDrawable(iconDrawable);
            }

            if (totalViews > 2) {
                secondRow.addView(twitterImage);
            } else {
                firstRow.addView(twitterImage);
            }
            totalViews = totalViews + 1;
        }

        app = deepLinkParser.findApp("com.linkedin.android");
        if (app != null && enabledList.contains("5")) {
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "PackageName = " + app.packageName, 0);
            int resource = valueConverter.getResourceId("ir_linked_in");
            if (resource != 0) {
                //Custom image id exists.
                linkedinImage = valueConverter.getImageView(linkedinImage, resource);
            } else {
                Drawable iconDrawable = app.loadIcon(this.context.getPackageManager());
                linkedinImage = valueConverter.createImageView();
                linkedinImage.setImageDrawable(iconDrawable);
            }

            // LinkedIn, SMS and Google+ can each be at most the seventh to ninth icon, so their
            // checks go no further than the third row.
            if (totalViews > 5) {
                thirdRow.addView(linkedinImage);
            } else if (totalViews > 2) {
                secondRow.addView(linkedinImage);
            } else {
                firstRow.addView(linkedinImage);
            }
            totalViews = totalViews + 1;
        }


        app = deepLinkParser.findApp(defaultSmsPackageName);
        if (app != null && enabledList.contains("14")) {
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "PackageName = " + app.packageName, 0);
            int resource = valueConverter.getResourceId("ir_sms");
            if (resource != 0) {
                //Custom image id exists.
                smsImage = valueConverter.getImageView(smsImage, resource);
            } else {
                Drawable iconDrawable = app.loadIcon(this.context.getPackageManager());
                smsImage = valueConverter.createImageView();
                smsImage.setImageDrawable(iconDrawable);
            }
            if (totalViews > 5) {
                thirdRow.addView(smsImage);
            } else if (totalViews > 2) {
                secondRow.addView(smsImage);
            } else {
                firstRow.addView(smsImage);
            }
            totalViews = totalViews + 1;
        }

        app = deepLinkParser.findApp("com.google.android.apps.plus");
        if (app != null && enabledList.contains("8")) {
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "PackageName = " + app.packageName, 0);
            int resource = valueConverter.getResourceId("ir_google_plus");
            if (resource != 0) {
                //Custom image id exists.
                googlePlusImage = valueConverter.getImageView(googlePlusImage, resource);
            } else {
                Drawable iconDrawable = app.loadIcon(this.context.getPackageManager());
                googlePlusImage = valueConverter.createImageView();
                googlePlusImage.setImageDrawable(iconDrawable);
            }

            if (totalViews > 5) {
                thirdRow.addView(googlePlusImage);
            } else if (totalViews > 2) {
                secondRow.addView(googlePlusImage);
            } else {
                firstRow.addView(googlePlusImage);
            }
            totalViews = totalViews + 1;
        }

        app = deepLinkParser.findApp("com.pinterest");
        if (app != null && enabledList.contains("15")) {
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "PackageName = " + app.packageName, 0);
            int resource = valueConverter.getResourceId("ir_pinterest");
            if (resource != 0) {
                //Custom image id exists.
                pinterestImage = valueConverter.getImageView(pinterestImage, resource);
            } else {
                Drawable iconDrawable = app.loadIcon(this.context.getPackageManager());
                pinterestImage = valueConverter.createImageView();
                pinterestImage.setImageDrawable(iconDrawable);
            }

            // Pinterest and Telegram are the only channels that can follow nine icons, so only
            // they test for the fourth row. With all eleven shown, Telegram is the eleventh and
            // lands there.
            if (totalViews > 8) {
                fourthRow.addView(pinterestImage);
            } else if (totalViews > 5) {
                thirdRow.addView(pinterestImage);
            } else if (totalViews > 2) {
                secondRow.addView(pinterestImage);
            } else {
                firstRow.addView(pinterestImage);
            }
            totalViews = totalViews + 1;
        }

        app = deepLinkParser.findApp("org.telegram.messenger");
        if (app != null && enabledList.contains("17")) {
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "PackageName = " + app.packageName, 0);
            int resource = valueConverter.getResourceId("ir_telegram");
            if (resource != 0) {
                //Custom image id exists.
                telegramImage = valueConverter.getImageView(telegramImage, resource);
            } else {
                Drawable iconDrawable = app.loadIcon(this.context.getPackageManager());
                telegramImage = valueConverter.createImageView();
                telegramImage.setImageDrawable(iconDrawable);
            }

            if (totalViews > 8) {
                fourthRow.addView(telegramImage);
            } else if (totalViews > 5) {
                thirdRow.addView(telegramImage);
            } else if (totalViews > 2) {
                secondRow.addView(telegramImage);
            } else {
                firstRow.addView(telegramImage);
            }

            totalViews = totalViews + 1;
        }

        // Fill the last row with invisible placeholders
        if (totalViews % 3 != 0) {
            ImageView dummyImage = valueConverter.createImageView();
            dummyImage.setVisibility(View.INVISIBLE);
            if (totalViews < 3) {
                firstRow.addView(dummyImage);
            } else if (totalViews < 6) {
                secondRow.addView(dummyImage);
            } else if (totalViews < 9) {
                thirdRow.addView(dummyImage);
            } else if (totalViews < 12) {
                fourthRow.addView(dummyImage);
            }
            if (totalViews % 3 == 1) {
                dummyImage = valueConverter.createImageView();
                dummyImage.setVisibility(View.INVISIBLE);
                if (totalViews < 3) {
                    firstRow.addView(dummyImage);
                } else if (totalViews < 6) {
                    secondRow.addView(dummyImage);
                } else if (totalViews < 9) {
                    thirdRow.addView(dummyImage);
                } else if (totalViews < 12) {
                    fourthRow.addView(dummyImage);
                }
            }
        }

        // Binding is posted rather than done here, so listeners attach only after this layout has
        // been returned.
        scheduleIconBinding();
        return shareLayout;
    }

    /**
     * Builds up to two rows of labelled share buttons, seven slots per row. The first seven
     * channels always go to the first row. SMS, Pinterest, Telegram and the "more" button move to
     * the second row once seven buttons are placed.
     */
    public View buildRowLayout() {
        if (useAltContext) {
            context = scActivity;
        }
        this.font = valueConverter.loadFont();

        shareLayout = new LinearLayout(this.context);
        shareLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        shareLayout.setLayoutParams(linearLayoutParams);
        shareLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout firstRow = new LinearLayout(this.context);
        firstRow.setOrientation(LinearLayout.HORIZONTAL);
        // Only the first row centres its buttons both ways. The second row centres them
        // horizontally and sits 10dp below, through its top margin.
        firstRow.setGravity(Gravity.CENTER);
        linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        firstRow.setLayoutParams(linearLayoutParams);
        firstRow.setWeightSum(7);
        shareLayout.addView(firstRow);

        LinearLayout secondRow = new LinearLayout(this.context);
        secondRow.setOrientation(LinearLayout.HORIZONTAL);
        secondRow.setGravity(Gravity.CENTER_HORIZONTAL);
        secondRow.setWeightSum(7);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = valueConverter.dpToPx(10);
        secondRow.setLayoutParams(params);
        shareLayout.addView(secondRow);

        int totalViews = 0;

        // The context must be an Activity. The same builder creates every button in this layout.
        ReferralViewBuilder referralViewBuilder = new ReferralViewBuilder((Activity) this.context);
        ApplicationInfo app = deepLinkParser.findApp("com.android.providers.contacts");
        if (app == null) {
            app = deepLinkParser.findApp("com.samsung.android.contacts");
            if (app == null) {
                app = deepLinkParser.findApp("com.android.contacts");
            }
        }
        // Here addContactView is asked for the row button, type "2", so it sets contactView rather
        // than contactImage.
        if (app != null && enabledList.contains("16")) {

            if (addContactView(app, firstRow, "2")) {
                totalViews = totalViews + 1;
            }
        }
        app = deepLinkParser.findApp("com.whatsapp");
        if (app != null && enabledList.contains("13")) {
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "PackageName = " + app.packageName, 0);
            whatsappView = referralViewBuilder.createShareButton("ir_whatsapp", app);
            firstRow.addView(whatsappView);
            totalViews = totalViews + 1;
        }

        app = deepLinkParser.findApp("com.google.android.gm");
        if (app != null && (enabledList.contains("2") || enabledList.contains("18"))) {
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "PackageName = " + app.packageName, 0);
            gmailView = referralViewBuilder.createShareButton("ir_gmail", app);
            firstRow.addView(gmailView);
            totalViews = totalViews + 1;
        }

        app = deepLinkParser.findApp("com.facebook.orca");
        if (app != null && enabledList.contains("7")) {
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "PackageName = " + app.packageName, 0);
            facebookMsgrView = referralViewBuilder.createShareButton("ir_messenger", app);
            firstRow.addView(facebookMsgrView);
            totalViews = totalViews + 1;
        }

        app = deepLinkParser.findApp("com.facebook.katana");
        if (app != null && enabledList.contains("3")) {
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "PackageName = " + app.packageName, 0);
            facebookView = referralViewBuilder.createShareButton("ir_facebook", app);
            firstRow.addView(facebookView);
            totalViews = totalViews + 1;
        }

        app = deepLinkParser.findApp("com.twitter.android");
        if (app != null && enabledList.contains("4")) {
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "PackageName = " + app.packageName, 0);
            twitterView = referralViewBuilder.createShareButton("ir_twitter", app);
            firstRow.addView(twitterView);
            totalViews = totalViews + 1;
        }

        app = deepLinkParser.findApp("com.linkedin.android");
        if (app != null && enabledList.contains("5")) {
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "PackageName = " + app.packageName, 0);
            linkedinView = referralViewBuilder.createShareButton("ir_linked_in", app);
            firstRow.addView(linkedinView);
            totalViews = totalViews + 1;
        }


        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this.context.getApplicationContext());

        app = deepLinkParser.findApp(defaultSmsPackageName);
        if (app != null && enabledList.contains("14")) {
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "PackageName = " + app.packageName, 0);
            smsView = referralViewBuilder.createShareButton("ir_sms", app);
            // Contacts, WhatsApp, Gmail, Messenger, Facebook, Twitter and LinkedIn make at most
            // seven buttons. So SMS goes to the second row only when all seven are shown.
            if (totalViews >= 7) {
                secondRow.addView(smsView);
            } else {
                firstRow.addView(smsView);
            }
            totalViews = totalViews + 1;
        }
        app = deepLinkParser.findApp("com.pinterest");
        if (app != null && enabledList.contains("15")) {
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "PackageName = " + app.packageName, 0);
            pinterestView = referralViewBuilder.createShareButton("ir_pinterest", app);
            if (totalViews >= 7) {
                secondRow.addView(pinterestView);
            } else {
                firstRow.addView(pinterestView);
            }
            totalViews = totalViews + 1;
        }
        app = deepLinkParser.findApp("org.telegram.messenger");
        if (app != null && enabledList.contains("17")) {
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "PackageName = " + app.packageName, 0);
            telegramView = referralViewBuilder.createShareButton("ir_telegram", app);
            if (totalViews >= 7) {
                secondRow.addView(telegramView);
            } else {
                firstRow.addView(telegramView);
            }
            totalViews = totalViews + 1;
        }
        // The "more" button needs no installed app, is given null as its app, and is not counted.
        // Its row is chosen from the count of the buttons before it.
        if (enabledList.contains("22")) {
            moreView = referralViewBuilder.createShareButton("ir_more", null);
            if (totalViews >= 7) {
                secondRow.addView(moreView);
            } else {
                firstRow.addView(moreView);
            }
        }

        scheduleRowBinding();
        return shareLayout;
    }

    /**
     * Attaches the icon click handlers by method reference. Fields left null by buildIconLayout
     * are skipped, so only icons that were built respond to taps.
     */
    private void bindIconListeners() {

        if (WhatsAppImage != null) {
            WhatsAppImage.setOnClickListener(this::onWatsAppImageClick);
        }
        if (Gmailimage != null) {
            Gmailimage.setOnClickListener(this::onGmailImageClick);
        }

        if (contactImage != null) {
            contactImage.setOnClickListener(this::onContactImage);
        }
        if (facebookMsgrImage != null) {
            facebookMsgrImage.setOnClickListener(this::onFacebookMsgrImage);
        }
        if (facebookImage != null) {
            facebookImage.setOnClickListener(this::onFacebookImage);
        }
        if (twitterImage != null) {
            twitterImage.setOnClickListener(this::onTwitterImage);
        }
        if (linkedinImage != null) {
            linkedinImage.setOnClickListener(this::onLinkedinImage);
        }

        if (pinterestImage != null) {
            pinterestImage.setOnClickListener(this::onPinterestImage);
        }
        if (smsImage != null) {
            smsImage.setOnClickListener(this::onSmsImage);
        }

        if (telegramImage != null) {
            telegramImage.setOnClickListener(this::onTelegramImage);
        }
    }

    /**
     * Row counterpart of bindIconListeners. It includes the "more" button, which exists only in
     * the row layout.
     */
    private void bindRowListeners() {

        if (whatsappView != null) {
            whatsappView.setOnClickListener(v -> onWatsAppViewClick(v));
        }
        if (gmailView != null) {
            gmailView.setOnClickListener(v -> onGmailViewClick(v));
        }

        if (contactView != null) {
            contactView.setOnClickListener(v -> onContactViewClick(v));
        }

        if (facebookMsgrView != null) {
            facebookMsgrView.setOnClickListener(v -> onFacebookMsgViewClick(v));
        }

        if (facebookView != null) {
            facebookView.setOnClickListener(v -> onFacebookViewClick(v));
        }

        if (twitterView != null) {
            twitterView.setOnClickListener(v -> onTwitterViewClick(v));
        }

        if (linkedinView != null) {
            linkedinView.setOnClickListener(v -> onLinkedinViewClick(v));
        }

        if (pinterestView != null) {
            pinterestView.setOnClickListener(v -> onPinterestViewClick(v));
        }

        if (smsView != null) {
            smsView.setOnClickListener(v -> onSMSViewClick(v));
        }

        if (telegramView != null) {
            telegramView.setOnClickListener(v -> onTelegramViewClick(v));
        }

        if (moreView != null) {
            moreView.setOnClickListener(v -> onMoreViewClick(v));
        }
    }

}
