package com.ixvora.ixvora;

import androidx.annotation.Keep;

import org.json.JSONObject;

/**
 * Callbacks the app implements to receive the SDK's results.
 */
@Keep
public interface IRInterfaces {

    /**
     * Receives the stored referrer code, or "" when none is stored.
     */
    @Keep
    interface IRTrackReferrerCode {
        void getReferrerCode(String referrerCode);
    }

    /**
     * Receives each tracking result: the service's answer on success, or
     * {eventName, Authentication, response:{conversion_details:{...}}} on failure.
     */
    @Keep
    interface IRTrackingCallback {
        void onEventHit(JSONObject result);
    }

    /**
     * Receives the share data of getSharingDetails, or {Authentication:"fail", Error, ErrorType}.
     */
    @Keep
    interface IxvoRaSharingInterface {
        void getShareData(JSONObject shareData);
    }
}
