/*
 * Sends the campaign, referer, stored android_id and the link's query as a form-encoded POST to
 * the referral service. On a successful answer it writes the referrer fields to preferences. The
 * work happens in resolveLink on a new thread the constructor starts, so the constructor returns
 * at once and no result reaches the caller; the outcome shows only in preferences and the log.
 * Every failure, including a null campaignId or refererId, is logged and leaves the stored
 * referrer as it was.
 */
package app.referral.wrapper;

import android.content.Context;

import com.ixvora.ixvora.internal.EventTracker;
import com.ixvora.ixvora.internal.InviteLogger;
import com.ixvora.ixvora.internal.JsonHttpPoster;
import com.ixvora.ixvora.internal.ManifestConfig;
import com.ixvora.ixvora.internal.PreferenceStore;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Resolves a referral link of the service's host (campaign and referer id from its path) with the
 * service, on its own thread, and stores the referrer it names like the other referrer sources.
 * A link that is not new was resolved before and is not sent again.
 */
class ReferralLinkHandler {
    private final String logTag = "IR-RLH";
    private final Context context;
    private final String campaignId, refererId, queryParameters;

    ReferralLinkHandler(Context context, String campaignId, String refererId, boolean isNewLink, String queryParameters) {
        this.context = context;
        this.campaignId = campaignId;
        this.refererId = refererId;
        this.queryParameters = queryParameters;
        if (isNewLink) {
            new Thread(this::resolveLink).start();
        } else {
            InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "Referral link already handled.", 1);
        }
    }

    private void resolveLink() {
        try {
            ManifestConfig mConfig = new ManifestConfig(context);
            PreferenceStore preferenceStore = new PreferenceStore(context);
            String data = "bid=" + mConfig.getBusinessId();
            // Each value after the business id is URL-encoded, so '&' or '=' in it cannot break
            // the form fields.
            data += "&bid_e=" + URLEncoder.encode(String.valueOf(mConfig.getBidKey()), "UTF-8");
            data += "&campaignID=" + URLEncoder.encode(campaignId, "UTF-8");
            data += "&refererID=" + URLEncoder.encode(refererId, "UTF-8");
            data += "&android_id=" + URLEncoder.encode(preferenceStore.getPreferences().getString("android_id", ""), "UTF-8");
            data += "&query=" + URLEncoder.encode(queryParameters != null ? queryParameters : "", "UTF-8");
            JSONObject result = new JsonHttpPoster("https://www.ref-r.com/campaign/mobile_app/referralLink", data).send();
            // optString gives "" for a missing key, so an answer without "Authentication" or
            // "ir_ref" counts as unresolved and nothing is stored.
            if (result == null || !result.optString("Authentication").equals("success") || result.optString("ir_ref").isEmpty()) {
                InviteLogger.log(InviteLogger.LogLevel.WARN, logTag, "Referral link not resolved: " + result, 1);
                return;
            }
            preferenceStore.putString("m_campaign_id", campaignId);
            preferenceStore.putString("referer_id", refererId);
            preferenceStore.putString("referrer", result.getString("ir_ref"));
            String ir_code = result.optString("ir_code");
            // A missing code leaves any earlier "referrer_code" in place.
            if (!ir_code.isEmpty()) {
                preferenceStore.putString("referrer_code", ir_code);
            }
            preferenceStore.putLong("referrer_time", System.currentTimeMillis());
            preferenceStore.putString("ir_ref_source", "deep-link");
            // Reached only after a resolved answer, once all referrer fields are written.
            new EventTracker(context).trackPendingInstall();
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
    }
}
