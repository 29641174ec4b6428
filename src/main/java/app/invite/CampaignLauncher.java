/*
 * Fetches a campaign through CampaignManager and either opens IRCampaignScreen or reports a
 * failure to ReferralApiImpl.campaignCallback. fetchCampaign starts the flow and routes the reply
 * to onTriggerResult. When that reply asks for the user's details, they are sent with
 * ShareDataRequest and the fetch runs once more, landing in onCampaignFetched. The campaignId,
 * email and mobile fields are shared by these steps and may be rewritten between the first fetch
 * and the retry. Each failure ends in sendResult with a ResultType, and the retry path uses the
 * REQUEST_ variants.
 */
package app.invite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixvora.ixvora.internal.CampaignManager;
import com.ixvora.ixvora.internal.InviteLogger;
import com.ixvora.ixvora.internal.InviteLogger.LogLevel;
import com.ixvora.ixvora.internal.PreferenceStore;
import com.ixvora.ixvora.ui.IRCampaignScreen;
import com.ixvora.ixvora.ui.IRInActiveCampaign;

import app.referral.wrapper.ReferralApiImpl;

import tracking.ShareDataRequest;

import result.ResultType;

import org.json.JSONObject;

public class CampaignLauncher {
    protected int campaignId;
    protected int templateId;
    protected Context context;
    PreferenceStore prefs;
    JSONObject userDetails;
    /**
     * Set by fetchCampaign and overwritten in onTriggerResult; retryCampaignFetch sends whatever
     * they hold at that point.
     */
    String email = "", mobile = "";
    private final String logTag = "IR-ICUT";

    /**
     * Reads campaignID first and then templateID. If templateID is missing, campaignId is kept,
     * templateId stays 0 and the error is only logged. A null or empty template leaves both at 0.
     */
    public CampaignLauncher(Context context, JSONObject cmpgTemplate, JSONObject userDetails) {
        this.context = context;
        prefs = new PreferenceStore(context);
        this.userDetails = userDetails;
        if (cmpgTemplate != null && cmpgTemplate.length() > 0) {
            try {
                this.campaignId = cmpgTemplate.getInt("campaignID");
                this.templateId = cmpgTemplate.getInt("templateID");
            } catch (Exception e) {
                InviteLogger.log(LogLevel.ERROR, logTag, "Error5 = " + e, 0);
            }
        }
    }

    /**
     * Handles the retry reply. A "success" status can still carry a message that blocks the
     * screen: an inactive campaign reports failure and opens IRInActiveCampaign, an invalid id
     * only reports failure, and any other message lets the screen open.
     */
    private void onCampaignFetched(JSONObject campaignData, String status, String msg) {
        if (status.equals("success")) {
            boolean proceedToRenderCampaignUI = true;
            if (msg != null && !msg.isEmpty()) {
                if (msg.equals("Campaign is Inactive.")) {
                    proceedToRenderCampaignUI = false;
                    // For campaignId 12 this gives "CAMPAIGNID = 12; Campaign is Inactive.".
                    String errorMsg = "CAMPAIGNID = " + campaignId + "; " + msg;
                    sendResult("fail", errorMsg, ResultType.CAMPAIGN_INACTIVE);
                    Intent intent = new Intent(context, IRInActiveCampaign.class);
                    // Needed because context need not be an Activity, and starting an activity
                    // from a non-Activity context without this flag throws.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("campaignID", campaignId);
                    context.startActivity(intent);
                } else if (msg.equals("Campaign id is invalid")) {
                    proceedToRenderCampaignUI = false;
                    sendResult("fail", msg, ResultType.INVALID_CAMPAIGN_ID);
                }
            }
            if (proceedToRenderCampaignUI) {
                if (campaignData != null && campaignData.length() > 0) {
                    InviteLogger.log(LogLevel.DEBUG, logTag, "Found Campaign data from request!!", 0);
                    launchCampaignScreen(templateId);
                } else {
                    sendResult("fail", "Campaign data not found", ResultType.REQUEST_CAMPAIGN_DATA_NOT_FOUND);
                }
            }
        } else {
            sendResult("fail", "Data not found", ResultType.REQUEST_DATA_NOT_FOUND);
        }
    }

    /**
     * Second fetch, run after the user's details were sent. Its reply goes to onCampaignFetched,
     * so no further retry can follow.
     */
    private void retryCampaignFetch() {
        try {
            CampaignManager.create(context).requestCampaign(campaignId, (campaignData, status, msg) -> {
                onCampaignFetched(campaignData, status, msg);
            }, email, mobile);
        } catch (Exception e) {
            InviteLogger.log(LogLevel.ERROR, logTag, "Error6 = " + e, 0);
        }
    }

    /**
     * Handles the first fetch. The "TRIGGER USER-CAMPAIGN API" reply sends the user's details and
     * then retries once, when the service has answered.
     */
    private void onTriggerResult(JSONObject campaignData, String status, String msg) {
        if (status.equals("success")) {
            if (campaignData != null && campaignData.length() > 0) {
                InviteLogger.log(LogLevel.DEBUG, logTag, "Found campaign data from file!!", 0);
                launchCampaignScreen(templateId);
            } else {
                sendResult("fail", "Campaign data not found", ResultType.CAMPAIGN_DATA_NOT_FOUND);
            }
        } else if (msg!= null && msg.equals("TRIGGER USER-CAMPAIGN API")) {
            try {
                // The reply may name a different campaign; adopting it makes both the shared
                // details and the retry use that id.
                if (campaignData != null && campaignData.length() > 0 && campaignData.has("campaignID")){
                    campaignId = campaignData.getInt("campaignID");
                }
                String fName = "", customValue = "", customValue2 = "";
                if (userDetails != null && userDetails.length()> 0) {
                    // A missing key is sent as "".
                    fName = userDetails.optString("fname");
                    // Unlike fetchCampaign, a missing email or mobile becomes "" here rather than
                    // "skip", and these are the values the retry sends.
                    email = userDetails.optString("email");
                    mobile = userDetails.optString("mobile");
                    customValue = userDetails.optString("customValue");
                    customValue2 = userDetails.optString("customValue2");
                }
                Bundle bundle = new Bundle();
                bundle.putString("email", email);
                bundle.putString("mobile", mobile);
                bundle.putString("fname", fName);
                bundle.putInt("campaignID", campaignId);
                bundle.putString("customValue", customValue);
                bundle.putString("customValue2", customValue2);
                // The retry is passed as the request's completion callback, so it waits for the
                // service to answer.
                new ShareDataRequest(context, bundle, "1").execute(() -> {
                    retryCampaignFetch();
                });
            } catch (Exception e) {
                InviteLogger.log(LogLevel.ERROR, logTag, "Error1 = " + e, 0);
            }
        } else {
            sendResult("fail", "Data not found", ResultType.DATA_NOT_FOUND);
        }
    }

    /**
     * The parameter shadows the templateId field, and both callers pass the field. The campaign id
     * and template go in a Bundle under "ir_campaign_screen_params".
     */
    private void launchCampaignScreen(int templateId) {
        InviteLogger.log(LogLevel.DEBUG, logTag, "Launching Campaign Screen!!", 0);
        try {
            Bundle screenParams = new Bundle();
            screenParams.putInt("campaignID", campaignId);
            screenParams.putInt("template", templateId);
            Intent intent = new Intent(context, IRCampaignScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ir_campaign_screen_params", screenParams);
            context.startActivity(intent);
        } catch (Exception e) {
            InviteLogger.log(LogLevel.ERROR, logTag, "Error4 = " + e, 0);
        }
    }

    /**
     * Entry point. Keys missing from userDetails are sent as "skip", and with null or empty
     * details email and mobile stay "". A failure to start the request is reported as
     * UNEXPECTED_ERROR; later failures come through onTriggerResult.
     */
    public void fetchCampaign() {
        try {
            if (userDetails != null && userDetails.length() > 0) {
                email = userDetails.has("email") ? userDetails.getString("email"):"skip";
                mobile = userDetails.has("mobile") ? userDetails.getString("mobile"):"skip";
            }
            CampaignManager.create(context).requestCampaign(campaignId, (campaignData, status, msg) -> {
                onTriggerResult(campaignData, status, msg);
            }, email, mobile);
        } catch (Exception e) {
            InviteLogger.log(LogLevel.ERROR, logTag, "Error2 = " + e, 0);
            String errorMsg = "Something went wrong with the following error --> " + e;
            sendResult("fail", errorMsg, ResultType.UNEXPECTED_ERROR);
        }
    }

    /**
     * Reports a result only when a campaign callback is registered; otherwise the result is
     * dropped. The type is put as the enum object itself, and any error while building or
     * delivering the result is logged, not thrown.
     */
    public void sendResult(String status, String message, ResultType type) {
        JSONObject output;
        try {
            if (ReferralApiImpl.campaignCallback != null) {
                output = new JSONObject();
                output.put("status", status);
                output.put("message", message);
                output.put("type", type);
                ReferralApiImpl.campaignCallback.onResult(output);
            }
        } catch (Exception e) {
            InviteLogger.log(LogLevel.ERROR, logTag, "Error3 = " + e, 0);
        }
    }

    /**
     * Leaves campaignId, templateId, prefs and userDetails at their defaults.
     */
    public CampaignLauncher(Context context) {
        this.context = context;
    }
}
