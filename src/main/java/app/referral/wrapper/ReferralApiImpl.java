/*
 * Implements the IxvoRa API as a process-wide singleton that routes public calls to helper classes
 * and keeps shared state in static fields and a preference store. Campaign, popup and sharing
 * calls turn their builders into JSON and hand them on, or report that campaign data is missing.
 * runFirstLaunchSetup saves the business config, clears user data, counts launches, fetches
 * campaigns and starts a background poll for a stored referrer. handleDeepLink records referral
 * data from incoming links unless a Play-sourced referrer is already stored. Each getInstance call
 * rebinds the context that every method here uses.
 */
package app.referral.wrapper;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvora.ixvora.IRInterfaces.IRTrackReferrerCode;
import com.ixvora.ixvora.IRInterfaces.IRTrackingCallback;
import com.ixvora.ixvora.IRInterfaces.IxvoRaSharingInterface;
import com.ixvora.ixvora.IxvoRaApi;
import com.ixvora.ixvora.internal.CampaignManager;
import com.ixvora.ixvora.internal.EventTracker;
import com.ixvora.ixvora.internal.IRCampaignData;
import com.ixvora.ixvora.internal.IREventData;
import com.ixvora.ixvora.internal.IRUserData;
import com.ixvora.ixvora.internal.InviteLogger;
import com.ixvora.ixvora.internal.ManifestConfig;
import com.ixvora.ixvora.internal.NetworkChecker;
import com.ixvora.ixvora.internal.PreferenceStore;
import com.ixvora.ixvora.internal.ShareCampaignManager;

import callback.CampaignCallback;

import result.ResultType;

import app.referral.util.DeepLinkParser;

import tracking.CampaignFetcher;
import tracking.InviteTracker;
import tracking.ThankYouMessageFetcher;

import app.invite.CampaignLauncher;
import app.invite.InviteWidget;
import app.invite.WelcomeMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class ReferralApiImpl extends IxvoRaApi {
    /**
     * Created lazily by getInstance without any locking.
     */
    private static ReferralApiImpl instance;
    private final String logTag = "IR-IRAC";
    public static boolean campaignsEnabled = true;
    public static boolean widgetEnabled = true;
    public static boolean hasPendingEvent = false;
    /**
     * Filled from user-data responses in handleTrackInviteResult and reset to 0 by
     * clearUserDetails.
     */
    public static int userId = 0;
    /**
     * These three listeners are set by campaign, onEventTrack and getSharingDetails; each call
     * replaces the previous one.
     */
    public static CampaignCallback campaignCallback;
    public static IRTrackingCallback trackingCallback;
    public static IxvoRaSharingInterface sharingInterface;
    public static String pendingEvent = null;
    public static boolean errorOccurred = false;

    /**
     * Holds whichever context was passed last to getInstance; getContext and getActivity both read
     * it.
     */
    private static Context currentContext;
    Context context;

    /**
     * Casts the last context given to getInstance, so it throws ClassCastException if that
     * context was not an Activity.
     */
    public static Activity getActivity() {
        return (Activity) currentContext;
    }

    public static Context getContext() {
        return currentContext;
    }


    /**
     * Returns the one shared instance but rebinds both its context and the static context on every
     * call, so a later call with another context changes what earlier holders of the instance use.
     */
    public static ReferralApiImpl getInstance(Context c) {
        if (instance == null) {
            instance = new ReferralApiImpl();
        }
        instance.context = c;
        currentContext = c;
        return instance;
    }

    /**
     * Runs pollReferrerStore on a new plain thread so its sleeps never block the caller.
     */
    private void startReferrerPolling() {
        new Thread(this::pollReferrerStore).start();
    }

    private static void deliverReferrerCode(IRTrackReferrerCode callback, String referrerCodeStr) {
        callback.getReferrerCode(referrerCodeStr);
    }

    /**
     * Runs on the worker thread started by getReferrerCode. It reads the stored code, which is an
     * empty string when none exists, and posts delivery to the main looper so the callback runs on
     * the main thread.
     */
    private void deliverStoredReferrerCode(IRTrackReferrerCode callback) {
        PreferenceStore preferenceStore = new PreferenceStore(context);
        String referrerCodeStr = preferenceStore.getPreferences().getString("referrer_code", "");
        new Handler(context.getMainLooper()).post(() -> deliverReferrerCode(callback, referrerCodeStr));
    }

    // Checks once a second, up to 15 times, whether a referrer has been stored.
    private void pollReferrerStore() {
        try {
            InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "InInitUri!!!!!!", 1);
            PreferenceStore preferenceStore = new PreferenceStore(context);
            // Taken once before the loop, so referrer_time records when polling began, not when
            // the referrer was found.
            long checkTime = System.currentTimeMillis();
            for (int i = 0; i < 15; i++) {
                InviteLogger.log(InviteLogger.LogLevel.DEBUG, logTag, "referrer check  " + i, 0);
                String ir_referrer = preferenceStore.getPreferences().getString("referrer", null);
                if (ir_referrer != null) {
                    InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "ir-ref 2", 1);
                    // Writes back the value just read, so in practice only referrer_time changes
                    // here.
                    preferenceStore.putString("referrer", ir_referrer);
                    preferenceStore.putLong("referrer_time", checkTime);
                    // A found referrer triggers the thank-you message fetch and ends polling.
                    // After 15 misses, roughly 15 seconds, polling stops without it.
                    showThankYouMessage();
                    break;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
                    }
                }
            }
        } catch (NullPointerException e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Failed to load meta-data, NullPointer: " + e.getMessage(), 0);
        }
    }

    /**
     * Builds the bundle for InviteTracker from a requestCampaign result, then asks for user data.
     * Tracking starts only inside that second callback, once a user id is known.
     */
    private void handleTrackInviteResult(
            String source,
            int campaignID,
            CampaignManager campaignManager,
            JSONObject campaignData,
            String resultStatus,
            String resultMessage
    ) {
        // Capture Campaign-Data in bundle.
        Bundle bundle = new Bundle();
        try {
            bundle.putString("source", source);

            // The bundle takes campaignID from campaignData whenever it has one, whatever
            // resultStatus is. Otherwise it uses the argument.
            if (
                    resultStatus.equals("success") &&
                            campaignData != null &&
                            campaignData.length() > 0 &&
                            campaignData.has("campaignID")
            ) {
                // campaignID is read with getInt, so a non-integer value throws JSONException.
                // That exception is logged below and requestUserData is never called, so nothing
                // is tracked.
                bundle.putInt("campaignID", campaignData.getInt("campaignID"));
            } else {
                if (
                        campaignData != null &&
                                campaignData.length() > 0 &&
                                campaignData.has("campaignID")
                ) {
                    bundle.putInt("campaignID", campaignData.getInt("campaignID"));
                } else {
                    bundle.putInt("campaignID", campaignID);
                }
            }

            // Request User-Data and Start Tracking!
            campaignManager.requestUserData(campaignID, (userData, responseStatus, responseMessage) -> {
                try {
                    if (userData != null && userData.has("userID")) {
                        userId = userData.getInt("userID");
                    }
                } catch (Exception e) {
                    InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error = " + e, 0);
                }

                // When the response has no userID, the static userId left by an earlier call is
                // sent instead, which is 0 after clearUserDetails or on first use.
                bundle.putInt("userID", userId);
                new InviteTracker(context, bundle).startTrackInvite();
            });
        } catch (JSONException e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }
    }

    /**
     * Fetches campaigns only when the network is available; otherwise it shows a long toast
     * through the static context.
     */
    private void showWidget() {
        InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "InWidgetMethod", 1);
        if (NetworkChecker.getInstance(context).isNetworkAvailable()) {
            new CampaignFetcher(context).startFetchCampaign();
        } else {
            String msg = context != null ? "Internet connection problem." : "Internet connection problem!";
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void campaign(IRUserData.Builder iruserdata, IRCampaignData.Builder ircampaigndata, CampaignCallback callback) {
        // Stored before validation, so the listener is replaced even when the call then fails and
        // reports through sendResult.
        campaignCallback = callback;
        try {
            JSONObject campaignDataJSON = new IRCampaignData().inspectValues(ircampaigndata);
            // Null or empty campaign JSON is reported as NO_CAMPAIGN_DATA_PASSED. Empty user data
            // is passed on as null.
            if (campaignDataJSON != null && campaignDataJSON.length() > 0) {
                JSONObject userDataJSON = new IRUserData().inspectValues(iruserdata);
                CampaignLauncher campaignLauncher;
                if (userDataJSON != null && userDataJSON.length() > 0) {
                    campaignLauncher = new CampaignLauncher(context, campaignDataJSON, userDataJSON);

                } else {
                    campaignLauncher = new CampaignLauncher(context, campaignDataJSON, null);
                }
                campaignLauncher.fetchCampaign();
            } else {
                InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error7 = No Campaign Data passed from the function.", 0);
                new CampaignLauncher(context).sendResult("fail", "Campaign data not found", ResultType.NO_CAMPAIGN_DATA_PASSED);
            }
        } catch (Exception e) {
            // Any exception, including one from the builders, is reported to the caller as
            // CAMPAIGN_CALL_ERROR instead of being thrown.
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error8 = " + e, 0);
            new CampaignLauncher(context).sendResult("fail", "Something went wrong with error --> " + e, ResultType.CAMPAIGN_CALL_ERROR);
        }
    }

    @Override
    public void campaignPopup(String campaignPopupRequestor, IRUserData.Builder iruserdata, IRCampaignData.Builder ircampaigndata) {
        InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "InInvite", 1);
        try {
            JSONObject campaignDataJSON = new IRCampaignData().inspectValues(ircampaigndata);
            if (campaignDataJSON != null && campaignDataJSON.length() > 0) {
                JSONObject userDataJSON = new IRUserData().inspectValues(iruserdata);
                InviteWidget referralWidget;
                if (userDataJSON != null && userDataJSON.length() > 0) {
                    referralWidget = new InviteWidget(context, campaignDataJSON, userDataJSON, campaignPopupRequestor);
                } else {
                    referralWidget = new InviteWidget(context, campaignDataJSON, null, campaignPopupRequestor);
                }
                referralWidget.showIfEligible();
            } else {
                // Unlike in campaign, missing campaign data here is only logged, and no result
                // reaches a caller.
                InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error9 = No Campaign Data passed from the function.", 0);
            }
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error10 = " + e, 0);
        }
    }

    @Override
    public void clearUserDetails() {
        // Resets the static user id and deletes the per-business user file only when
        // UserFileWritten says one was written. It also drops any stored referral_stats; failures
        // are logged, not thrown.
        try {
            userId = 0;
            PreferenceStore preferenceStore = new PreferenceStore(context);

            ManifestConfig manifestConfig = new ManifestConfig(context);

            if (preferenceStore.getPreferences().getBoolean("UserFileWritten", false)) {
                // The file name carries the business id; for example, business id 42 gives
                // "ir_user_42.txt".
                String file = "ir_user_" + manifestConfig.getBusinessId() + ".txt";
                context.deleteFile(file);
            }
            preferenceStore.putBoolean("UserFileWritten", false);
            if (preferenceStore.getPreferences().contains("referral_stats")) {
                preferenceStore.remove("referral_stats");
            }
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, logTag, "User Data deleted successfully.", 0);
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error6 = " + e, 1);
        }
    }

    /**
     * ActivityLifecycleTracker calls this right before runFirstLaunchSetup. Setting FirstCall back
     * to true lets that setup run again in each new process.
     */
    void resetFirstCallFlags() {
        PreferenceStore preferenceStore = new PreferenceStore(context);
        preferenceStore.putBoolean("FirstCall", true);
        preferenceStore.putBoolean("hitReferrerApi", false);
    }

    @Override
    public void getReferrerCode(IRTrackReferrerCode callback) {
        InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "INTrack_ReferrerCode!!!!!", 1);
        // Reads the preference off the caller's thread; the result is later posted back to the
        // main looper.
        new Thread(() -> deliverStoredReferrerCode(callback)).start();
    }

    @Override
    public JSONObject getReferringParams() {
        InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "Checking for Referrer Details!", 1);
        // Stays null only when the failure comes before the JSONObject is created.
        JSONObject referringParamsJSON = null;
        try {
            // Drops the stored string's first and last characters, splits on commas, then splits
            // each piece on "=". For "{a=1, b=2}" this gives a="1" and b="2". A piece without "="
            // throws; the error is logged and the pairs added so far are returned. A value that
            // contains "=" keeps only its first part.
            String detailStr = new DeepLinkParser(context).getStoredParams();
            String[] detailSubString = detailStr.substring(1, detailStr.length() - 1).split(",");
            referringParamsJSON = new JSONObject();
            for (String detail : detailSubString) {
                String[] subString = detail.split("=");
                String key = subString[0].trim();
                String value = subString[1].trim();
                referringParamsJSON.put(key, value);
            }
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
        }
        return referringParamsJSON;
    }

    @Override
    public void getSharingDetails(IxvoRaSharingInterface ixvoRaSharingInterface, IRUserData.Builder userData, IRCampaignData.Builder campaignData) {
        // Stored before validation, like campaignCallback.
        sharingInterface = ixvoRaSharingInterface;
        try {
            JSONObject campaignDataJSON = new IRCampaignData().inspectValues(campaignData);
            if (campaignDataJSON != null && campaignDataJSON.length() > 0) {
                JSONObject userDataJSON = new IRUserData().inspectValues(userData);
                ShareCampaignManager shareCampaignManager;
                if (userDataJSON != null && userDataJSON.length() > 0) {
                    shareCampaignManager = new ShareCampaignManager(context, userDataJSON, campaignDataJSON);
                } else {
                    shareCampaignManager = new ShareCampaignManager(context, null, campaignDataJSON);
                }
                shareCampaignManager.fetchShareData();
            } else {
                InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error11 = No Campaign Data passed from the function.", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error12 = " + e, 0);
        }
    }

    /**
     * Logs the SDK version on every call, but the rest runs only when FirstCall is true and is
     * guarded again by a non-zero business id and a non-empty key. Otherwise the only stored
     * effect is FirstCall becoming false.
     */
    void runFirstLaunchSetup() {
        PreferenceStore preferenceStore = new PreferenceStore(context);
        SdkVersionLogger.logSdkVersion();
        boolean firstCall = preferenceStore.getPreferences().getBoolean("FirstCall", true);
        InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "FirstCall >> " + firstCall, 1);
        if (firstCall) {
            // Cleared before the config check, so a missing business id still blocks another run
            // until resetFirstCallFlags sets it again.
            preferenceStore.putBoolean("FirstCall", false);
            ManifestConfig manifestConfig = new ManifestConfig(context);
            int bid = manifestConfig.getBusinessId();
            String bidE = manifestConfig.getBidKey();
            InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, " Brand ID = " + bid, 1);
            if (bid != 0 && bidE != null && !bidE.isEmpty()) {
                preferenceStore.putInt("bid", bid);
                preferenceStore.putString("bid_e", bidE);
                // Drops any custom locale, so a locale stored by setLocale before this point is
                // lost.
                preferenceStore.remove("ir_custom_locale");
                // Runs before UserFileWritten is reset below, so a previously written user file is
                // still deleted.
                clearUserDetails();
                String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (!TextUtils.isEmpty(android_id)) {
                   preferenceStore.putString("android_id", android_id);
                }

                // Counts each full setup run; a missing key starts from 0, so the first run stores
                // 1, and a stored 3 becomes 4.
                int appLaunches = preferenceStore.getPreferences().getInt("app_launches", 0) + 1;
                preferenceStore.putInt("app_launches", appLaunches);

                preferenceStore.putBoolean("UserFileWritten", false);
                // Both steps start asynchronous work: a campaign fetch (or a toast when offline)
                // and then the referrer poll thread.
                showWidget();
                startReferrerPolling();
            }
        }
    }

    @Override
    public void onEventTrack(IRTrackingCallback callback) {
        trackingCallback = callback;
    }

    /**
     * Receives the intent data of each created activity; a null link returns at once.
     */
    void handleDeepLink(Uri appLinkData) {
        InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "Link: " + appLinkData, 1);
        if (appLinkData == null) {
            return;
        }
        try {
            PreferenceStore preferenceStore = new PreferenceStore(context);
            boolean noReferrer = true;
            // A stored non-empty referrer whose source is "google-play" blocks all further
            // processing, including DeepLinkParser.parse. A referrer stored from a deep link does
            // not block, so a later link can replace it.
            if (preferenceStore.getPreferences().contains("referrer")) {
                String existingRef = preferenceStore.getPreferences().getString("referrer", null);
                if (existingRef != null && !existingRef.isEmpty()
                        && preferenceStore.getPreferences().getString("ir_ref_source", null) != null
                        && !preferenceStore.getPreferences().getString("ir_ref_source", null).isEmpty()
                        && preferenceStore.getPreferences().getString("ir_ref_source", null).equals("google-play")) {
                    noReferrer = false;
                }
            }

            if (noReferrer) {
                boolean canBeProcessed = isReferralHost(appLinkData.getHost());
                if (canBeProcessed && appLinkData.getPath() != null) {
                    // Campaign and referer ids are the fourth and fifth path segments.
                    String[] params = appLinkData.getPath().split("/");
                    // Splitting keeps the empty string before the leading slash, so "/a/b/c/d"
                    // gives "", "a", "b", "c", "d" and the ids are "c" and "d". A shorter path
                    // throws; the outer catch logs it and the parse step is skipped.
                    String ir_campaign_id = params[3];
                    String ir_referer_id = params[4];
                    String ir_queryParameters = appLinkData.getQuery();

                    String mCampaignId = preferenceStore.getPreferences().getString("m_campaign_id", "empty");
                    String mRefererId = preferenceStore.getPreferences().getString("referer_id", "empty");
                    // A link counts as new when both stored ids are still at the "empty" default,
                    // or when both differ from the link's ids. For example, stored ids 5 and 9
                    // against link ids 5 and 7 is not new, because the campaign id matches.
                    boolean isNewLink = (
                            mCampaignId != null
                                    && mCampaignId.equals("empty")
                                    && mRefererId != null
                                    && mRefererId.equals("empty")
                    ) || (
                            mCampaignId != null
                                    && !mCampaignId.equals(ir_campaign_id)
                                    && mRefererId != null
                                    && !mRefererId.equals(ir_referer_id)
                    );
                    // The handler is built only for its constructor's effect; the instance is not
                    // kept.
                    new ReferralLinkHandler(
                            context,
                            ir_campaign_id, ir_referer_id,
                            isNewLink,
                            ir_queryParameters
                    );
                } else {
                    // For links from other hosts, the referrer is stored only when ir_ref is
                    // non-empty, and its source is tagged "deep-link". ir_code is stored as given,
                    // even when it is null.
                    String ir_ref = appLinkData.getQueryParameter("ir_ref");
                    String ir_code = appLinkData.getQueryParameter("ir_code");
                    if (!TextUtils.isEmpty(ir_ref)) {
                        preferenceStore.putString("referrer", ir_ref);
                        preferenceStore.putString("referrer_code", ir_code);
                        preferenceStore.putLong("referrer_time", System.currentTimeMillis());
                        preferenceStore.putString("ir_ref_source", "deep-link");
                    }
                }
                // Runs for both kinds of link once the Play-referrer check has passed.
                new DeepLinkParser(context).parse(appLinkData);
            }
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
        }
    }

    /**
     * Compares in lower case, so the bare host or any subdomain of it matches regardless of letter
     * case; a null host never matches.
     */
    private static boolean isReferralHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals("ref-r.com") || h.endsWith(".ref-r.com");
    }

    public void showThankYouMessage() {
        InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "InThankYouMessage!!!!!!", 1);
        new ThankYouMessageFetcher(context).startFetchThankYouMessage();
    }

    @Override
    public void setLocale(String locale) {
        InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "Setting Custom Locale for IxvoRa!", 1);
        // Rejects null, the empty string and the literal text "null"; a rejected call leaves any
        // stored locale unchanged.
        if (locale != null && !locale.isEmpty() && !locale.equals("null")) {
            new PreferenceStore(context).putString("ir_custom_locale", locale);
        } else {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "No Custom Locale found!!", 1);
        }
    }

    @Override
    public void showWelcomeMessage() {
        InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "IN ShowWelcome", 1);
        new WelcomeMessage(context).showWelcomeMessage();
    }

    @Override
    public void trackInvite(String request, int campaignID) {
        InviteLogger.log(
                InviteLogger.LogLevel.INFO,
                logTag,
                "InTrackInvite!!!!!" + "\n" +
                        "Value passed here: " +
                        " Source = " + request +
                        ", CampaignID = " + campaignID,
                1
        );

        // The same CampaignManager is passed on to handleTrackInviteResult so it can also request
        // the user data after the campaign result arrives.
        CampaignManager campaignManager = CampaignManager.create(context);
        campaignManager.requestCampaign(
                campaignID,
                (campaignData, resultStatus, resultMessage) -> {
                    handleTrackInviteResult(
                            request,
                            campaignID,
                            campaignManager,
                            campaignData,
                            resultStatus,
                            resultMessage
                    );
                },
                "skip",
                "skip"
        );
    }

    @Override
    public void tracking(IREventData.Builder eventData, IRUserData.Builder userData) {
        InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "InTracking!!!!", 1);
        try {
            // Neither builder result is checked; EventTracker receives them as they come, and any
            // failure is logged.
            JSONObject eventDataJSON = new IREventData().inspectValues(eventData);
            JSONObject userDataJSON = new IRUserData().inspectValues(userData);
            new EventTracker(context, eventDataJSON, userDataJSON).startTracking();
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error13 = " + e, 0);
        }
    }
}
