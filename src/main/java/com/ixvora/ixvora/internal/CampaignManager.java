/*
 * Answers campaign and user-data requests from JSON files cached on the device for the current
 * business id, and reports the outcome through caller-supplied callbacks. Both public request
 * methods read the business id from the manifest and store the callback in a shared field. They
 * then run the lookup on a new thread. Campaign results are posted to the main looper through
 * postResult, while user-data results are delivered on the worker thread itself. When the cache
 * cannot answer, the campaign result is "fail" with the message "TRIGGER USER-CAMPAIGN API" and
 * the resolved campaign id, telling the caller to query the server instead.
 */
package com.ixvora.ixvora.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import app.referral.util.AppChecker;

public class CampaignManager {

    /**
     * Static, so every instance shares the Context that the latest create call stored; create must
     * run before any request, since the lookups and the manifest read all use it.
     */
    private static Context context;
    private final String logTag = "IR-UCF";
    /**
     * Read only when notifyCallback finally runs on the main thread, so a result is handed to
     * whatever callback the field holds at that moment.
     */
    private CampaignCallback callback;
    private UserDataCallback userCallback;
    /**
     * Resolved id after the widget default is applied; fetchCampaign looks up the cache under it
     * and puts it in every payload it builds.
     */
    private int campaignId;
    /**
     * Manifest value "ixvora_bid", or 0 when unset; it names the cache files, e.g. 7 selects
     * "ir_widget_7.txt" and "ir_user_7.txt".
     */
    private int businessId;

    public static CampaignManager create(Context ctx) {
        context = ctx;
        return new CampaignManager();
    }

    /**
     * On any failure this only logs, so businessId keeps its earlier value, which is 0 on a fresh
     * instance.
     */
    private void loadBusinessId() {
        try {
            ManifestConfig manifestConfig = new ManifestConfig(context);
            businessId = manifestConfig.getBusinessId();
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
    }

    /**
     * Login type 2 compares the stored "mobile"; every other type compares "email". When the
     * caller passes a non-empty value, the stored one must be non-empty and equal. When the caller
     * passes null or empty, any non-empty stored value passes. Example: stored mobile "555" with
     * "555" or "" gives true, and with "556" gives false. A missing key makes getString throw,
     * which yields false.
     */
    private boolean validateUser(int loginType, JSONObject userData, String userEmail, String userMobile) {
        boolean isSuccess = false;
        try {
            if (loginType == 2) {
                String mobile = userData.getString("mobile");

                if ((userMobile != null && !userMobile.isEmpty())) {
                    if (!mobile.isEmpty() && mobile.equals(userMobile))
                        isSuccess = true;
                } else if (!mobile.isEmpty())
                    isSuccess = true;

            } else {

                String email = userData.getString("email");

                if (userEmail != null && !userEmail.isEmpty()) {
                    if (!email.isEmpty() && email.equals(userEmail))
                        isSuccess = true;
                } else if (!email.isEmpty())
                    isSuccess = true;
            }
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error9  " + e, 0);
        }
        return isSuccess;
    }

    /**
     * Runs on a worker thread. An entry with empty campaign_data or with no campaignID sends the
     * caller to the server; one with an unknown message only logs and posts no result. Any
     * exception reaching the outer catch also posts nothing.
     */
    private void fetchCampaign(int campaignId, String userEmail, String userMobile) {
        // Set by each branch whose cached data cannot answer; it is checked after the try so that
        // one server-trigger result covers all of them.
        boolean triggerCampaignApi = false;
        JSONObject campaignData;
        try {
            AppChecker appChecker = new AppChecker(context);

            // A passed id of 0 selects the widget's default_campaign, e.g. 0 with default 42 gives
            // 42, while 17 stays 17. Without the widget file, the passed id is used as it is.
            this.campaignId = campaignId;
            if (appChecker.hasFlag("WidgetFileWritten")) {
                JSONObject widgetJsonData = appChecker.readJsonFile("ir_widget_" + businessId + ".txt");
                if(widgetJsonData != null)
                {
                    if (widgetJsonData.has("default_campaign"))
                        this.campaignId = campaignId == 0 ? widgetJsonData.getInt("default_campaign") : campaignId;
                    else
                        this.campaignId = campaignId;

                    InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "Final CampaignID = " + this.campaignId, 1);
                }
            }

            // Without a user cache file there is nothing to check, so the server is asked
            // directly.
            if (appChecker.hasUserFile()) {

                JSONObject userJsonData = appChecker.readJsonFile("ir_user_" + businessId + ".txt");

                // The cache is keyed by the campaign id as text, e.g. resolved id 42 looks up key
                // "42".
                if (userJsonData == null || userJsonData.length() <= 0 || !userJsonData.has(String.valueOf(this.campaignId))) {
                    triggerCampaignApi = true;
                } else {
                    JSONObject campaignEntry = userJsonData.getJSONObject(String.valueOf(this.campaignId));
                    if (campaignEntry.length() <= 0) {
                        triggerCampaignApi = true;
                    } else {
                        if (campaignEntry.has("campaign_data")) {
                            campaignData = campaignEntry.getJSONObject("campaign_data");
                            if (campaignData.length() > 0) {
                                if (campaignData.has("campaignID")) {
                                    String campaignIdString = campaignData.getString("campaignID");
                                    // An empty campaignID reads as 0. Non-numeric text throws in
                                    // parseInt, reaches the outer catch and posts no result.
                                    int storedCampaignId = !campaignIdString.isEmpty() ? Integer.parseInt(campaignIdString) : 0;

                                    if (this.campaignId == storedCampaignId) {
                                        if (campaignData.has("login_type")) {

                                            // The identity check is skipped only when both values
                                            // are exactly "skip". Email "skip" with mobile null
                                            // still runs validateUser, and then an empty stored
                                            // value fails it.
                                            if (!"skip".equals(userEmail) || !"skip".equals(userMobile)) {
                                                int loginType = campaignData.getInt("login_type");

                                                // An entry cached without user_data is accepted
                                                // without any identity check.
                                                if (campaignEntry.has("user_data")) {
                                                    if (validateUser(loginType, campaignEntry.getJSONObject("user_data"), userEmail, userMobile))
                                                        postResult(campaignData, "success", "Successfully data found.");
                                                    else {
                                                        triggerCampaignApi = true;

                                                        InviteLogger.log(InviteLogger.LogLevel.DEBUG, logTag, "User Data passed by the user isn't available in the database.", 0);

                                                    }

                                                } else {
                                                    postResult(campaignData, "success", "Successfully data found.");
                                                }


                                            } else {
                                                postResult(campaignData, "success", "Successfully data found.");
                                            }

                                        } else {

                                            triggerCampaignApi = true;

                                            InviteLogger.log(InviteLogger.LogLevel.DEBUG, logTag, "Not able to identify UserIdentifier for current campaign.", 0);

                                        }
                                    } else {
                                        triggerCampaignApi = true;

                                        InviteLogger.log(InviteLogger.LogLevel.DEBUG, logTag, "Campaign ID passed by the user isn't available in the database.", 0);

                                    }

                                } else {
                                    triggerCampaignApi = true;
                                    InviteLogger.log(InviteLogger.LogLevel.DEBUG, logTag, "Campaign ID key isn't available in the database.", 0);

                                }
                            } else {
                                triggerCampaignApi = true;
                                InviteLogger.log(InviteLogger.LogLevel.DEBUG, logTag, "Campaign Data isn't available in the database.", 0);

                            }

                        } else {

                            if (campaignEntry.has("message")) {

                                switch (campaignEntry.getString("message")) {
                                    case "Parameter missing":
                                        try {
                                            // This object is not passed on; the result carries
                                            // null data with the "Parameter missing" message.
                                            campaignData = new JSONObject();

                                            campaignData.put("campaignID", this.campaignId);

                                            postResult(null, "fail", "Parameter missing");
                                        } catch (Exception e) {
                                            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error10 = " + e, 0);
                                        }
                                        break;
                                    // Invalid and inactive campaigns are reported as "success"
                                    // carrying only the id, so the caller learns the outcome from
                                    // the message.
                                    case "Campaign id is invalid":
                                        try {
                                            campaignData = new JSONObject();

                                            campaignData.put("campaignID", this.campaignId);

                                            postResult(campaignData, "success", "Campaign id is invalid");
                                        } catch (Exception e) {
                                            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
                                        }
                                        break;
                                    case "Campaign id is inactive":
                                        try {
                                            campaignData = new JSONObject();

                                            campaignData.put("campaignID", this.campaignId);

                                            postResult(campaignData, "success", "Campaign is Inactive.");
                                        } catch (Exception e) {
                                            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
                                        }
                                        break;
                                    default:
                                        InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Something Went Wrong.", 0);
                                        break;
                                }
                            } else {
                                // An entry with neither campaign_data nor message only logs and
                                // posts no result.
                                InviteLogger.log(InviteLogger.LogLevel.DEBUG, logTag, "Campaign Data key isn't available in the database.", 0);

                            }
                        }
                    }
                }
            } else {
                triggerCampaignApi = true;
            }
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }
        // No usable cached data: ask the caller to fetch it from the user-campaign API
        if (triggerCampaignApi) {
            // Runs even after an exception in the outer try, as long as the flag was set before
            // it.
            try {
                campaignData = new JSONObject();
                campaignData.put("campaignID", this.campaignId);

                postResult(campaignData, "fail", "TRIGGER USER-CAMPAIGN API");
            } catch (Exception e) {
                InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
            }

        }

    }

    /**
     * Success needs user_data with a non-empty "stats" object. isDataFound is set before the
     * success call, so if that callback throws, the catch logs it and no second "fail" call
     * follows. userCallback is invoked on this worker thread, not on the main looper.
     */
    private void fetchUserData(int campaignId) {
        String status = "fail";
        String message = "User data not found.";
        boolean isDataFound = false;
        try {
            AppChecker appChecker = new AppChecker(context);

            if (appChecker.hasUserFile()) {
                JSONObject userjsonObject = appChecker.readJsonFile("ir_user_" + businessId + ".txt");

                if (userjsonObject != null && userjsonObject.length() > 0 && userjsonObject.has(String.valueOf(campaignId))) {
                    JSONObject campaignEntry = userjsonObject.getJSONObject(String.valueOf(campaignId));
                    if (campaignEntry.length() > 0) {
                        if (campaignEntry.has("user_data")) {
                            JSONObject userData = campaignEntry.getJSONObject("user_data");
                            if (userData.has("stats") && userData.getJSONObject("stats").length() > 0) {
                                status = "success";
                                isDataFound = true;

                                userCallback.onUserData(userData, status, "User data found successfully.");
                            }
                        }

                    }
                }
            }

        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error7 = " + e, 0);
        }

        if (!isDataFound) {
            userCallback.onUserData(null, status, message);
        }
    }

    /**
     * A result that arrives while no campaign callback is set is dropped.
     */
    private void notifyCallback(JSONObject campaignData, String status, String message) {
        if (callback != null) {
            callback.onResult(campaignData, status, message);
        }
    }

    public interface UserDataCallback {
        void onUserData(JSONObject userData, String status, String message);
    }

    public interface CampaignCallback {
        void onResult(JSONObject campaignData, String status, String message);
    }

    /**
     * The lock covers only the setup. The worker thread runs unlocked, so two overlapping requests
     * share the campaignId and callback fields.
     */
    public synchronized void requestCampaign(int campId, CampaignCallback callback, String userEmail, String userMobile) {
        try {
            loadBusinessId();

            this.callback = callback;

            new Thread(() -> fetchCampaign(campId, userEmail, userMobile)).start();
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "Error6 = ", 0);

            postResult(null, "fail", "Campaign data not found");
        }
    }

    /**
     * Unlike requestCampaign this is not synchronized, and its result reaches the callback on the
     * worker thread.
     */
    public void requestUserData(int campId, UserDataCallback callback) {
        try {
            loadBusinessId();

            this.userCallback = callback;

            new Thread(() -> fetchUserData(campId)).start();
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error8 = " + e, 0);
            userCallback.onUserData(null, "fail", "User data not found.");
        }
    }

    /**
     * Posting through the main Looper makes campaign callbacks run on the UI thread whichever
     * thread produced the result; params may be null.
     */
    public void postResult(JSONObject params, final String status, final String message) {
        new Handler(Looper.getMainLooper()).post(() -> notifyCallback(params, status, message));
    }
}
