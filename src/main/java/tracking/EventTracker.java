/*
 * Reports one app event to the tracking endpoint, but only when the user has some referral link: a
 * stored referrer, or a refer code or unique code from the event bundle. trackEvent is the entry
 * point and must run first, because it creates the preference store and parser that the private
 * helpers use through fields. When a referrer is stored, trackEvent also asks CampaignManager for
 * that referrer's campaign, and the callback handleMatch clears the stored referral data once its
 * tracking period has passed. A successful reply goes to the registered tracking callback, and a
 * failure goes to the internal sender with a message and a numeric code.
 */
package tracking;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixvora.ixvora.IRInterfaces.IRTrackingCallback;
import com.ixvora.ixvora.internal.CampaignManager;
import com.ixvora.ixvora.internal.InviteLogger;
import com.ixvora.ixvora.internal.JsonHttpPoster;
import com.ixvora.ixvora.internal.ManifestConfig;
import com.ixvora.ixvora.internal.PreferenceStore;

import java.net.URLEncoder;

import app.referral.util.DeepLinkParser;
import app.referral.wrapper.ReferralApiImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {
    Context context;
    JSONObject userDetails;
    Bundle eventData;
    /**
     * Created in trackEvent, so it stays null until that method has run.
     */
    com.ixvora.ixvora.internal.EventTracker callbackSender;
    private final String TAG = "IR-TA";
    /**
     * Per-call state: trackEvent fills these from preferences, the bundle and userDetails, and
     * handleMatch may blank referrer, referCode and referrerSource.
     */
    String referrer;
    String referCode;
    String event;
    String fname;
    String email;
    String mobile;
    String customValue;
    PreferenceStore preferenceStore;
    DeepLinkParser deepLinkParser;
    String referrerSource;

    public EventTracker(Bundle eventData, Context context , JSONObject userDetails) {
        this.eventData = eventData;
        this.context = context;
        this.userDetails = userDetails;
    }

    /**
     * Compares now against referrer_time plus expiresIn. With no stored time the start is 0, so
     * any real clock reading counts as expired. With the 180-day default of 15552000000 ms and a
     * referrer stored 10 days ago, the elapsed time is 864000000 ms and remainingTime is
     * 14688000000 ms, which is passed to toDays for the log. It needs preferenceStore and
     * deepLinkParser, which trackEvent has already set.
     */
    private boolean resetExpiredReferrer(long expiresIn, String key) {
        InviteLogger.log(InviteLogger.LogLevel.INFO, TAG, "Checking for Referrer Expiry Details!!", 0);
        long currentTime = System.currentTimeMillis();
        long referrerTime = preferenceStore.getPreferences().getLong("referrer_time", 0);

        boolean isExpired = false;

        if (currentTime > (referrerTime + expiresIn)) {
            isExpired = true;
            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "Values are reset for ref & refC.", 0);
            preferenceStore.putString("referrer",null);
            preferenceStore.putString("referrer_code",null);
            preferenceStore.putString("ir_ref_source", null);
            preferenceStore.putString("irThankYouMsgReferrer",null);

            // The welcome flag for this campaign key is reset only if it already exists, so a key
            // that was never written stays absent.
            if(preferenceStore.getPreferences().contains("irIsWelcomeMsgShownAndClosed-"+key)){
                preferenceStore.putBoolean("irIsWelcomeMsgShownAndClosed-"+key, false);
            }

            preferenceStore.remove("ir_referral_params");

        } else {
            long remainingTime = expiresIn - (currentTime - referrerTime);

            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "Values will be reset for ref & refC, after " + deepLinkParser.toDays(remainingTime) + " days.", 0);
        }

        return isExpired;
    }

    /**
     * Reads tracking_period, in days as a string, from the campaign data; any failure returns the
     * value held so far, which starts at the default.
     */
    private long getTrackingPeriod(JSONObject campaignData) {
        // Default tracking period of 180 days in milliseconds
        long milliseconds = Long.parseLong("15552000000");
        // This day count is kept only for the log. An empty value is put back to "180" so the log
        // matches the default milliseconds still held.
        String tracking_period = "180";
        try {

            if (campaignData != null) {
                if (campaignData.has("tracking_period")) {
                    tracking_period = campaignData.getString("tracking_period");

                    if (!tracking_period.isEmpty()) {
                        // If daysToMillis throws, the duration log below is skipped as well.
                        milliseconds = new DeepLinkParser(context).daysToMillis(tracking_period);
                    } else {
                        tracking_period = "180";
                    }
                }
            }

            InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "Duration got is " + tracking_period + " Day(s).", 0);

        } catch (Exception e) {
        }
        return milliseconds;
    }

    /**
     * Callback for requestCampaign: on expiry it blanks the in-memory referrer fields as well as
     * the stored ones.
     */
    private void handleMatch(String key, JSONObject campaignData, String status, String message) {
        long trackingPeriod = getTrackingPeriod(campaignData);
        try {
            // key, the referrer part that selected the campaign, also names the welcome flag that
            // the reset clears.
            boolean isExpired = resetExpiredReferrer(trackingPeriod,key);
            if(isExpired){
                referrer = "";
                referCode = "";
                referrerSource = "";
            }
        }catch (Exception e){
            InviteLogger.log(InviteLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }

    }

    public void trackEvent() {
        // These three must be created before anything else, because handleMatch reaches
        // preferenceStore and deepLinkParser through fields.
        deepLinkParser = new DeepLinkParser(context);
        preferenceStore = new PreferenceStore(context);
        callbackSender = new com.ixvora.ixvora.internal.EventTracker(context);

        referrer = preferenceStore.getPreferences().getString("referrer","");
        String androidId = preferenceStore.getPreferences().getString("android_id", null);
        referrerSource = preferenceStore.getPreferences().getString("ir_ref_source", "");
        // Bundle.getString with a default returns that default for a missing or null value, so
        // referCode and uniqueCode are never null here. networkType, networkSSID, orderId and
        // event may be null, and a missing purchaseValue reads as 0.
        String networkType = eventData.getString("networkType");
        String networkSSID = eventData.getString("networkSSID");
        event = eventData.getString("event");
        referCode = eventData.getString("referCode","");
        String uniqueCode = eventData.getString("unique_code", "");
        String orderId = eventData.getString("orderID");
        int purchaseValue = eventData.getInt("purchaseValue");

        InviteLogger.log(InviteLogger.LogLevel.INFO, TAG, "Tracking event --> " + event, 1);

        ManifestConfig mConfig = new ManifestConfig(context);
        int bid = mConfig.getBusinessId();
        String bidKey = mConfig.getBidKey();
        // Both failure branches report the same message and code 5. A missing android_id counts as
        // an invalid account because it is a required request field.
        if ((bid == 0) || (bidKey == null) || (bidKey.isEmpty()) || (androidId == null)) {
            callbackSender.sendCallbackResult("fail" , "Invalid account" , "fail" , "5");
        } else if ((event == null) || (event.isEmpty())) {
            callbackSender.sendCallbackResult("fail" , "Invalid account" , "fail" , "5");
        } else {

            try {
                if ((referrer != null) && (!referrer.isEmpty())) {
                    // The referrer's third dash-separated part must parse as an int for
                    // requestCampaign; a bad value is caught below and tracking continues.
                    String key = deepLinkParser.splitPart(referrer, 2, "-");
                    if ((key != null) && (!key.isEmpty())) {
                        // handleMatch is passed in as the campaign callback. If it has already
                        // found the referrer expired by the time of the eligibility check below,
                        // referrer is empty there.
                        CampaignManager campaignManager = CampaignManager.create(context);
                        // userDetails.getString throws if email or mobile is absent, which skips
                        // validation but not tracking.
                        campaignManager.requestCampaign(Integer.parseInt(key), (campaignData, status, message) -> handleMatch(key, campaignData, status, message), userDetails.getString("email"), userDetails.getString("mobile"));
                    }
                }
            } catch (Exception e) {
                InviteLogger.log(InviteLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
            }


            // Eligible when any of referrer, referCode or uniqueCode is non-empty, checked in that
            // order. For example, a blanked referrer and referCode with unique_code "U1" still
            // qualifies, because handleMatch never touches uniqueCode.
            boolean isEligible = false;
            if ((referrer != null) && (!referrer.isEmpty())) {
                isEligible = true;
            } else if ((referCode != null) && (!referCode.isEmpty())) {
                isEligible = true;
            } else if ((uniqueCode != null) && (!uniqueCode.isEmpty())) {
                isEligible = true;
            }

            InviteLogger.log(InviteLogger.LogLevel.INFO, TAG, "ir-track "+event+" 2", 1);
            InviteLogger.log(InviteLogger.LogLevel.INFO, TAG, "ir-track InExecute "+isEligible, 1);

            if (isEligible) {
                InviteLogger.log(InviteLogger.LogLevel.INFO, TAG, "Tracking event checked --> " + event, 1);

                if (userDetails != null && userDetails.length() > 0) {
                    // Keys are read in order and the first missing one throws. So a missing fname
                    // leaves email, mobile and customValue without new values, and they stay out
                    // of the request.
                    try {
                        fname = userDetails.getString("fname");
                        email = userDetails.getString("email");
                        mobile = userDetails.getString("mobile");
                        customValue = userDetails.getString("customValue");
                    } catch (JSONException e) {
                        InviteLogger.log(InviteLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
                    }
                }

                try {
                    // Builds a form-encoded body. Required fields come first, then each optional
                    // field only when present: strings when non-null, networkType and networkSSID
                    // when non-empty, and purchaseValue when non-zero. A purchase value of 0 is
                    // therefore never sent.
                    String data = URLEncoder.encode("bid", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(bid), "UTF-8");
                    data += "&" + URLEncoder.encode("bid_e", "UTF-8") + "=" + URLEncoder.encode(bidKey, "UTF-8");
                    data += "&" + URLEncoder.encode("event", "UTF-8") + "=" + URLEncoder.encode(event, "UTF-8");
                    data += "&" + URLEncoder.encode("android_id", "UTF-8") + "=" + URLEncoder.encode(androidId, "UTF-8");

                    if (mobile != null) {
                        data += "&" + URLEncoder.encode("mobile", "UTF-8") + "=" + URLEncoder.encode(mobile, "UTF-8");
                    }

                    if (fname != null) {
                        data += "&" + URLEncoder.encode("fname", "UTF-8") + "=" + URLEncoder.encode(fname, "UTF-8");
                    }

                    if (referCode != null) {
                        data += "&" + URLEncoder.encode("referCode", "UTF-8") + "=" + URLEncoder.encode(referCode, "UTF-8");
                    }

                    if (email != null) {
                        data += "&" + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(email, "UTF-8");
                    }

                    if (referrer != null) {
                        data += "&" + URLEncoder.encode("referrer", "UTF-8") + "=" + URLEncoder.encode(referrer, "UTF-8");
                    }

                    if (referrerSource != null) {
                        data += "&" + URLEncoder.encode("referrerSource", "UTF-8") + "=" + URLEncoder.encode(referrerSource, "UTF-8");
                    }

                    if (orderId != null) {
                        data += "&" + URLEncoder.encode("orderID", "UTF-8") + "=" + URLEncoder.encode(orderId, "UTF-8");
                    }

                    if (purchaseValue!= 0) {
                        data += "&" + URLEncoder.encode("purchaseValue", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(purchaseValue), "UTF-8");
                    }

                    if(!TextUtils.isEmpty(networkType)){
                        data += "&" + URLEncoder.encode("networkType", "UTF-8") + "=" + URLEncoder.encode(networkType, "UTF-8");
                    }

                    if(!TextUtils.isEmpty(networkSSID)){
                        data += "&" + URLEncoder.encode("networkSSID", "UTF-8") + "=" + URLEncoder.encode(networkSSID, "UTF-8");
                    }

                    // uniqueCode is never null here, so unique_code is always sent, possibly
                    // empty; the same holds for referCode.
                    if(uniqueCode != null){
                        data += "&" + URLEncoder.encode("unique_code", "UTF-8") + "=" + URLEncoder.encode(uniqueCode, "UTF-8");
                    }

                    if (customValue != null) {
                        // customValue is sent under the field name order_custom_val.
                        data += "&" + URLEncoder.encode("order_custom_val", "UTF-8") + "=" + URLEncoder.encode(customValue, "UTF-8");
                    }

                    JSONObject result = new JsonHttpPoster("https://www.ref-r.com/campaign/mobile_app/tracking", data).send();

                    boolean isSuccess = false;
                    // Success needs Authentication equal to "success" and a non-empty
                    // conversion_details object that holds a conversion key.
                    if (result != null && result.length() > 0 && result.has("Authentication") && result.getString("Authentication").equals("success")) {
                        InviteLogger.log(InviteLogger.LogLevel.INFO, TAG, "ir-track "+event+" 3", 1);
                        if (result.has("conversion_details")) {
                            JSONObject conversionDetails = result.getJSONObject("conversion_details");

                            if (conversionDetails.length() > 0 && conversionDetails.has("conversion") ) {

                                // isSuccess is set for any conversion value, "fail" included; only
                                // this log line depends on the value.
                                if(!conversionDetails.getString("conversion").equals("fail")) {
                                    InviteLogger.log(InviteLogger.LogLevel.INFO, TAG, "ir-track Tracked Successfully :: " + event, 1);
                                }
                                isSuccess = true;

                                // install_tracked is stored only for the event named exactly
                                // "install".
                                if(event.equals("install")){
                                    preferenceStore.putBoolean("install_tracked", true);
                                }
                            }
                        }
                    }

                    if(isSuccess) {
                        // The callback comes from a static field on ReferralApiImpl. When none is
                        // registered, a success produces no callback at all.
                        IRTrackingCallback eventCallback = ReferralApiImpl.trackingCallback;
                        if (eventCallback != null) {
                            eventCallback.onEventHit(result);
                        }
                    }else{
                        // Code 2 covers a null, empty or unauthenticated reply, and one without a
                        // conversion entry.
                        callbackSender.sendCallbackResult("fail" , "Data not found" , "fail" , "2");
                    }

                } catch (Exception e) {
                    // Code 4 covers any exception while building, sending or reading the request,
                    // such as a reply whose conversion_details is not an object.
                    InviteLogger.log(InviteLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
                    callbackSender.sendCallbackResult("fail" , "Invalid authentication" , "fail" , "4");
                }
            } else {
                // Code 6 is sent when none of referrer, referCode or uniqueCode is present.
                callbackSender.sendCallbackResult("fail" , "Conversion not eligible" , "fail" , "6");
            }
        }
    }
}
