/*
 * Loads a share campaign and the current user's sharing details, then delivers one assembled JSON
 * object, or a failure object, to ReferralApiImpl.sharingInterface on the main thread.
 * fetchShareData starts the chain by asking CampaignManager for the campaign.
 * onUserCampaignResponse then either fails, stores the campaign and runs startShare on a new
 * thread, or first submits user data through ShareDataRequest and asks again via
 * requestCampaignRetry. startShare fetches user data directly on an eligible device, or else
 * submits user data and refetches the campaign. Both paths end in buildResponse, which fills
 * responseData and passes it to sendResult.
 */
package com.ixvora.ixvora.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.referral.wrapper.ReferralApiImpl;

import app.referral.util.AppChecker;

import tracking.ShareDataRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareCampaignManager {
    private final String logTag = "IR-CSD";
    Context context;
    private JSONObject userData;
    /**
     * Static, so the latest campaign payload stored by any instance is the one that startShare and
     * buildResponse read.
     */
    private static JSONObject campaignData;
    CampaignManager apiClient;
    private String shareText, inviteMail, shareSubject, whatsappShareText, shareScreenData, loginScreenData;
    /**
     * Created only by fetchShareData, and buildResponse writes into it, so fetchShareData must run
     * before any response is built.
     */
    private JSONObject responseData;
    String email, mobile, firstName;
    /**
     * Holds the object last prepared by sendResult until notifyShareData runs on the main thread.
     */
    private JSONObject shareData;
    /**
     * Starts as the campaignID passed in, then is overwritten by an id from a server response or
     * from the campaign payload.
     */
    int campaignId;
    
    /**
     * A missing or non-integer campaignID is only logged, which leaves campaignId at 0.
     */
    public ShareCampaignManager(Context context, JSONObject userRequestData, JSONObject shareCampaignData) {
        this.context = context;
        this.userData = userRequestData;
        try {
            if (shareCampaignData != null && shareCampaignData.length() > 0) {
                this.campaignId = shareCampaignData.getInt("campaignID");
            }
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error9 = " + e, 0);
        }
    }

    public ShareCampaignManager(Context context) {
        this.context = context;
    }
    
    /**
     * The third argument goes under Error and the second under ErrorType. So sendResult(null, "3",
     * "Campaign data not found") yields {Authentication: fail, Error: Campaign data not found,
     * ErrorType: 3}. A non-null payload is passed on as it is. widgetEnabled is set true for every
     * result, success or failure.
     */
    private void sendResult(JSONObject shareCampaignData, String errorCode, String errorType) {
        try {
            ReferralApiImpl.widgetEnabled = true;
            shareData = new JSONObject();
            if (shareCampaignData == null) {
                this.shareData.put("Authentication", "fail");
                this.shareData.put("Error", errorType);
                this.shareData.put("ErrorType", errorCode);
            } else {
                shareData = shareCampaignData;
            }
            // Posting to the main looper means the listener is called on the main thread, even
            // when the result was built on a worker or callback thread.
            new Handler(context.getMainLooper()).post(new Runnable() {
                public void run() {
                    notifyShareData();
                }
            });
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error8 = " + e, 0);
        }
    }
    
    private void notifyShareData() {
        if (ReferralApiImpl.sharingInterface != null) {
            ReferralApiImpl.sharingInterface.getShareData(shareData);
        }
    }
    
    /**
     * A null campaignJSON gives the type 3 failure. Otherwise responseData is filled in separate
     * steps (campaign texts, user fields, share keys), each with its own catch. A failure in one
     * step leaves what the others set, and the result is still sent.
     */
    public void buildResponse(JSONObject userResponse, int campaignID, JSONObject campaignJSON) {
        String loginScreenHeading = "", loginScreenDescription = "", loginScreenBanner = "";
        String home_screen_heading = "", receiver_screen_description = "", receiver_screen_banner = "";
        String tnc = null, how_it_works = null;
        boolean isCustomLoginScreenExist = false;
        boolean isReceiverScreenExist = false;
        String fbImage = "";
        JSONObject loginScreenData = new JSONObject();
        JSONObject receiverScreenData = new JSONObject();
        if (campaignJSON != null) {
            try {
                // Success is marked before the payload is checked, so a payload that the parser
                // rejects still yields Authentication success with empty or null texts.
                responseData.put("Authentication", "success");
                CampaignParser shareCampaignParser = new CampaignParser();
                if (shareCampaignParser.isValid(campaignJSON)) {
                    shareText = shareCampaignParser.getPopupShareText();
                    inviteMail = shareCampaignParser.getInviteMail();
                    shareSubject = shareCampaignParser.getShareSubject();
                    tnc = shareCampaignParser.getTermsAndConditions();
                    how_it_works = shareCampaignParser.getHowItWorks();
                    whatsappShareText = shareCampaignParser.getWhatsappShareText();
                    fbImage = shareCampaignParser.getFbImage();
                    isCustomLoginScreenExist = shareCampaignParser.isLoginScreenEnabled();
                    isReceiverScreenExist = shareCampaignParser.isShareScreenEnabled();
                    // When the login screen flag is off, the parser's ready-made login data is
                    // used. When it is on, heading, description and banner are read one by one and
                    // assembled further down.
                    if (!isCustomLoginScreenExist) {
                        this.loginScreenData = shareCampaignParser.getLoginScreenData();
                    } else {
                        if (shareCampaignParser.getLoginScreenJson() != null) {
                            loginScreenHeading = shareCampaignParser.getLoginHeading();
                            loginScreenDescription = shareCampaignParser.getLoginDescription();
                            loginScreenBanner = shareCampaignParser.getLoginBanner();
                        }
                    }
                    // Same choice for the receiver screen. The three home_ keys are read with
                    // getString, so a missing key throws and ends this step.
                    if (!isReceiverScreenExist) {
                        shareScreenData = shareCampaignParser.getShareScreenData();
                    } else {
                        JSONObject home_screen_data = shareCampaignParser.getHomeScreen();
                        if (home_screen_data != null) {
                            home_screen_heading = home_screen_data.getString("home_head_text");
                            receiver_screen_description = home_screen_data.getString("home_desc_text");
                            receiver_screen_banner = home_screen_data.getString("home_simple_banner");
                        }
                    }
                }
            } catch (Exception e) {
                InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
            }
            // Each user field is copied only if present. A value of the wrong type, such as a
            // non-integer referrer_rank, throws and stops copying of the fields after it.
            if (userResponse != null && userResponse.length() > 0) {
                try {
                    if (userResponse.has("fname")) {
                        String userFName = userResponse.getString("fname");
                        responseData.put("CustomerName", userFName);
                    }
                    if (userResponse.has("email")) {
                        String userEmail = userResponse.getString("email");
                        responseData.put("Email", userEmail);
                    }
                    if (userResponse.has("referral_code")) {
                        String referral_code = userResponse.getString("referral_code");
                        responseData.put("referral_code", referral_code);
                    }
                    if (userResponse.has("referrer_rank")) {
                        int referrer_rank = userResponse.getInt("referrer_rank");
                        responseData.put("referrer_rank", referrer_rank);
                    }
                    
                    if (userResponse.has("referral_link")) {
                        String referral_link = userResponse.getString("referral_link");
                        responseData.put("referral_link", referral_link);
                    }
                    if (userResponse.has("unique_code")) {
                        String unique_code = userResponse.getString("unique_code");
                        responseData.put("unique_code", unique_code);
                    }
                    // The counts are copied as text because getString converts numbers, so
                    // totalInvites 5 arrives as "5".
                    if (userResponse.has("stats")) {
                        JSONObject userStats = userResponse.getJSONObject("stats");
                        JSONObject statsData = new JSONObject();
                        if (userStats.has("totalInvites")) {
                            statsData.put("totalInvites", userStats.getString("totalInvites"));
                        }
                        if (userStats.has("totalClicks")) {
                            statsData.put("totalClicks", userStats.getString("totalClicks"));
                        }
                        if (userStats.has("totalConverts")) {
                            statsData.put("totalConverts", userStats.getString("totalConverts"));
                        }
                        responseData.put("stats", statsData);
                    }
                } catch (Exception e) {
                    InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
                }
            }
            // The Facebook entry is an object that pairs the popup share text, as fbLink, with the
            // image link.
            JSONObject fbShareJSON = new JSONObject();
            try {
                fbShareJSON.put("fbLink", shareText);
                fbShareJSON.put("fbImage", fbImage);
            } catch (Exception e) {
                InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error6 = " + e, 0);
            }
            try {
                // One popup share text feeds the twitter, sms, linkedin and pinterest keys, while
                // the email key reuses the invite mail text.
                responseData.put("campaignID", campaignID);
                responseData.put("popup_shareText", shareText);
                responseData.put("shareSubject", shareSubject);
                responseData.put("inviteMail", inviteMail);
                responseData.put("twitter_share_text", shareText);
                responseData.put("email_shareText", inviteMail);
                responseData.put("whatsapp_shareText", whatsappShareText);
                responseData.put("sms_shareText", shareText);
                responseData.put("twitter_shareText", shareText);
                responseData.put("linkedin_shareText", shareText);
                responseData.put("pinterest_shareText", shareText);
                responseData.put("fb_shareText", fbShareJSON);
                if (!isCustomLoginScreenExist) {
                    responseData.put("loginScreenData", this.loginScreenData);
                } else {
                    loginScreenData.put("heading", loginScreenHeading);
                    loginScreenData.put("sharing_description", loginScreenDescription);
                    loginScreenData.put("banner_imageLink", loginScreenBanner);
                    responseData.put("loginScreenData", loginScreenData);
                }
                if (!isReceiverScreenExist) {
                    responseData.put("shareScreenData", shareScreenData);
                } else {
                    receiverScreenData.put("heading", home_screen_heading);
                    receiverScreenData.put("sharing_description", receiver_screen_description);
                    receiverScreenData.put("banner_imageLink", receiver_screen_banner);
                    responseData.put("shareScreenData", receiverScreenData);
                }
                // How-it-works and terms are added only when non-empty, so the listener may
                // receive neither key.
                if (how_it_works != null && !how_it_works.isEmpty()) {
                    responseData.put("howItWorks", how_it_works);
                }
                if (tnc != null && !tnc.isEmpty()) {
                    responseData.put("tnc", tnc);
                }
            } catch (JSONException e) {
                InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error7 = " + e, 0);
            }
            sendResult(responseData, null, null);
        } else {
            sendResult(null, "3", "Campaign data not found");
        }
    }
    
    /**
     * Each call starts a new thread, so startShare runs off the thread that delivered the campaign
     * response.
     */
    private void runInBackground() {
        new Thread(this::startShare).start();
    }
    
    /**
     * Callback for fetchShareData. The message is checked even on success, because an inactive or
     * invalid campaign arrives with a success status. Any exception in here, including one from a
     * null status or message, ends in the type 3 "Campaign data not found" result.
     */
    private void onUserCampaignResponse(JSONObject response, String requestStatus, String errorMsg) {
        try {
            String requestCustomValue = "", requestCustomValue2 = "";
            if (requestStatus.equals("success")) {
                if (errorMsg.equals("Campaign is Inactive.")) {
                    sendResult(null, "3", "Campaign is Inactive.");
                } else if (errorMsg.equals("Campaign id is invalid")) {
                    // A null code leaves ErrorType out of the failure object, since a put with a
                    // null value stores nothing.
                    sendResult(null, null, "Campaign id is invalid");
                } else {
                    campaignData = response;
                    runInBackground();
                }
            } else {
                switch (errorMsg) {
                    case "No internet connection.": {
                        sendResult(null, "8", "No internet connection.");
                        break;
                    }
                    // The server asks for the user to be registered first. The user data is
                    // submitted, then once the service has answered the campaign is checked
                    // again via requestCampaignRetry.
                    case "TRIGGER USER-CAMPAIGN API": {
                        // A campaign id sent by the server replaces the one given to the
                        // constructor.
                        if (response.length() > 0 && response.has("campaignID")) {
                            campaignId = response.getInt("campaignID");
                        }
                        // Keys are read in order and a missing one stops the reading. Later fields
                        // then keep any earlier value, and the custom values stay empty.
                        try {
                            if (userData != null && userData.length() > 0) {
                                firstName = userData.getString("fname");
                                email = userData.getString("email");
                                mobile = userData.getString("mobile");
                                requestCustomValue = userData.getString("customValue");
                                requestCustomValue2 = userData.getString("customValue2");
                            }
                        } catch (Exception e) {
                            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error10 = " + e, 0);
                        }
                        // The request is sent even when userData was empty; email and mobile then
                        // hold whatever fetchShareData read.
                        Bundle requestData = new Bundle();
                        requestData.putInt("campaignID", campaignId);
                        requestData.putString("email", email);
                        requestData.putString("mobile", mobile);
                        requestData.putString("fname", firstName);
                        requestData.putString("customValue", requestCustomValue);
                        requestData.putString("customValue2", requestCustomValue2);

                        // Re-check the campaign once the user data has been submitted
                        new ShareDataRequest(context, requestData, "1").execute(
                                new Runnable() {
                                    public void run() {
                                        ShareCampaignManager.this.requestCampaignRetry();
                                    }
                                });
                        break;
                    }
                    case "Request timeout": {
                        sendResult(null, "1", "Request timeout");
                        break;
                    }
                    // Any other failure message, including an unrecognised one, is reported as
                    // type 3.
                    default: {
                        sendResult(null, "3", "Campaign data not found");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
            sendResult(null, "3", "Campaign data not found");
        }
    }
    
    /**
     * Reached only after the push path's ShareDataRequest completes; the campaign is fetched again
     * and the answer goes to onCampaignSaved.
     */
    private void requestCampaign() {
        apiClient.requestCampaign(campaignId, (response, requestStatus, errorMsg) -> onCampaignSaved(response, requestStatus, errorMsg), "skip", "skip");
    }
    
    /**
     * A non-empty successful response replaces campaignData before user data is requested, so
     * buildResponse works from the refetched campaign.
     */
    private void onCampaignSaved(JSONObject response, String requestStatus, String errorMsg) {
        if (response != null && response.length() > 0 && requestStatus.equals("success")) {
            campaignData = response;
            apiClient.requestUserData(campaignId, (userResponse, userStatus, userMessage) -> onCampaignDataLoaded(userResponse, userStatus, userMessage));
        } else {
            sendResult(null, "3", "Campaign data not found");
        }
    }
    
    /**
     * Decides between loading the campaign directly (eligible device) and submitting user data and
     * re-checking once the service has answered.
     */
    private void startShare() {
        boolean isValidCampaignData = false;
        try {
            PreferenceStore prefStore = new PreferenceStore(context);
            // Null or empty contact values become empty strings before they are put into the
            // request Bundle.
            mobile = !TextUtils.isEmpty(mobile) ? mobile : "";
            email = !TextUtils.isEmpty(email) ? email : "";
            
            if (campaignData != null && campaignData.length() > 0) {
                CampaignParser shareCampaignParser = CampaignParser.getInstance();
                if (shareCampaignParser.isValid(campaignData)) {
                    boolean pushData;
                    AppChecker appChecker = new AppChecker(context);
                    
                    // The id comes from the payload, not the constructor: "42" gives 42, and an
                    // empty or missing id gives 0. A non-numeric id throws, is logged below, and
                    // ends in the failure result because isValidCampaignData is still false.
                    String payloadCampaignId = shareCampaignParser.getCampaignIdString();
                    campaignId = (payloadCampaignId != null && !payloadCampaignId.isEmpty())
                                 ? Integer.parseInt(payloadCampaignId) : 0;
                    isValidCampaignData = campaignId != 0;
                    if (campaignId != 0) {
                        // An eligible device skips submitting user data and goes straight to the
                        // user data request.
                        if (appChecker.isEligible()) {
                            try {
                                apiClient.requestUserData(campaignId, (response, status, error) -> {
                                    onShareDataLoaded(response, status, error);
                                });
                                // Returning here leaves the result to onShareDataLoaded. If
                                // requestUserData throws, execution falls through to the push path.
                                return;
                            } catch (Exception e) {
                                InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
                            }
                        }
                        // Reached for a device that is not eligible, or when requestUserData
                        // threw.
                        pushData = true;
                    } else {
                        pushData = false;
                    }
                    if (pushData) {
                        // The ShareData preference is set before the user data request is sent.
                        prefStore.putBoolean("ShareData", true);
                        Bundle requestData = new Bundle();
                        requestData.putString("email", email);
                        requestData.putString("mobile", mobile);
                        requestData.putString("fname", firstName);
                        requestData.putInt("campaignID", campaignId);

                        // requestCampaign runs only when ShareDataRequest invokes the Runnable. On
                        // this path no result is sent from startShare itself, because
                        // isValidCampaignData is already true.
                        new ShareDataRequest(context, requestData, "1").execute(
                                new Runnable() {
                                    public void run() {
                                        requestCampaign();
                                    }
                                });
                    }
                }
            }
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
        }
        // A failure is sent only when the campaign data was absent, rejected by the parser or
        // without a usable campaign id.
        if (!isValidCampaignData) {
            sendResult(null, "3", "Campaign data not found");
        }
    }
    
    /**
     * Completion of the push path. A failed or empty user response still builds a result from the
     * campaign alone, passing null for the user part.
     */
    private void onCampaignDataLoaded(JSONObject response, String requestStatus, String errorMsg) {
        if (requestStatus.equals("success") && response.length() > 0) {
            buildResponse(response, campaignId, campaignData);
        } else {
            buildResponse(null, campaignId, campaignData);
        }
    }
    
    /**
     * Completion of the eligible-device path, with the same rule as onCampaignDataLoaded.
     */
    private void onShareDataLoaded(JSONObject response, String requestStatus, String errorMsg) {
        if (requestStatus.equals("success") && response.length() > 0) {
            buildResponse(response, campaignId, campaignData);
        } else {
            buildResponse(null, campaignId, campaignData);
        }
    }
    
    /**
     * Runs after the user data for the TRIGGER USER-CAMPAIGN case has been submitted; the answer
     * goes to onCampaignValidated.
     */
    private void requestCampaignRetry() {
        apiClient.requestCampaign(campaignId, (response, requestStatus, errorMsg) -> onCampaignValidated(response, requestStatus, errorMsg), "skip", "skip");
    }
    
    /**
     * Unlike onUserCampaignResponse, this method reports any non-success status as type 3, so a
     * second registration request is never made from here. A successful campaign goes back through
     * startShare.
     */
    private void onCampaignValidated(JSONObject response, String requestStatus, String errorMsg) {
        if (requestStatus.equals("success")) {
            if (errorMsg.equals("Campaign id is invalid")) {
                sendResult(null, null, "Campaign id is invalid");
            } else if (errorMsg.equals("Campaign is Inactive.")) {
                sendResult(null, "3", "Campaign is Inactive.");
            } else if (response != null && response.length() > 0) {
                campaignData = response;
                runInBackground();
            } else {
                sendResult(null, "3", "Campaign data not found");
            }
        } else {
            sendResult(null, "3", "Campaign data not found");
        }
    }
    
    /**
     * Entry point. It resets responseData and creates the CampaignManager used by every later
     * request, so it must run before any other step. A missing email or mobile key is only logged,
     * and the lookup goes ahead with the values read so far.
     */
    public void fetchShareData() {
        responseData = new JSONObject();
        apiClient = CampaignManager.create(context);
        try {
            if (userData != null && userData.length() > 0) {
                email = userData.getString("email");
                mobile = userData.getString("mobile");
            }
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error = " + e, 0);
        }
        try {
            // If requestCampaign throws, the error is only logged and no result reaches the
            // listener.
            apiClient.requestCampaign(campaignId, (response, requestStatus, errorMsg) -> onUserCampaignResponse(response, requestStatus, errorMsg), email, mobile);
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error = " + e, 0);
        }
    }
}
