/*
 * Fetches a thank-you message for the stored referrer on a background thread and stores it under
 * thankYouMessage. The request is sent only when the manifest credentials exist and a referrer has
 * been saved, as CampaignFetcher does on a match. On success it also stores a shortened referrer
 * as irThankYouMsgReferrer, which EventTracker.resetExpiredReferrer clears once the referrer
 * expires.
 */
package tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixvora.ixvora.internal.InviteLogger;
import com.ixvora.ixvora.internal.JsonHttpPoster;
import com.ixvora.ixvora.internal.ManifestConfig;
import com.ixvora.ixvora.internal.PreferenceStore;

import java.net.URLEncoder;

import org.json.JSONObject;

public class ThankYouMessageFetcher {
    Context context;
    PreferenceStore preferenceStore;
    private final String TAG = "IR-TYMA";
    private int businessId;
    private String bidKey;

    private String referrer, message;

    public ThankYouMessageFetcher(Context context) {
        preferenceStore = new PreferenceStore(context);
        this.context = context;
    }

    private void fetchThankYouMessage() {
        InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "ThMsgAsync IR!!!!!!", 0);

        ManifestConfig mConfig = new ManifestConfig(context);
        businessId = mConfig.getBusinessId();
        bidKey = mConfig.getBidKey();

        SharedPreferences preferences = preferenceStore.getPreferences();
        referrer = preferences.getString("referrer", null);

        // With no stored referrer nothing is sent and nothing is logged.
        if ((businessId != 0) && (bidKey != null) && (referrer != null)) {
            try {
                String apiUrl = "https://www.ref-r.com/campaign/mobile_app/thankyouMsg";
                String data = URLEncoder.encode("bid", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(businessId), "UTF-8");
                data += "&" + URLEncoder.encode("bid_e", "UTF-8") + "=" + URLEncoder.encode(bidKey, "UTF-8");
                data += "&" + URLEncoder.encode("referrer", "UTF-8") + "=" + URLEncoder.encode(referrer, "UTF-8");

                JSONObject result = new JsonHttpPoster(apiUrl, data).send();
                // A null reply, or a missing Authentication or message key, throws here and is
                // logged by the catch, so nothing is stored.
                String authentication = result.getString("Authentication");
                message = result.getString("message");
                if (authentication.equals("success") && !TextUtils.isEmpty(message)) {
                    preferenceStore.putString("thankYouMessage", message);
                    // Keep the first three dash-separated parts of the referrer, or all of fewer
                    String[] referrerParts = referrer.split("-");
                    String referrerSplit = null;
                    // Empty parts do not start the join. "a-b-c-d" gives "a-b-c" and "a-b" stays
                    // "a-b". "-x-y" gives "x-y", because the leading empty part is replaced by
                    // "x".
                    for (int i = 0; i < Math.min(3, referrerParts.length); i++) {
                        referrerSplit = referrerSplit != null && !referrerSplit.isEmpty() ? referrerSplit.concat("-" + referrerParts[i]) : referrerParts[i];
                    }

                    if (referrerSplit != null && !referrerSplit.isEmpty()) {
                        preferenceStore.putString("irThankYouMsgReferrer", referrerSplit);
                    }
                } else {
                    InviteLogger.log(InviteLogger.LogLevel.DEBUG, TAG, "IxvoRa Response : " + authentication, 0);
                }
            } catch (Exception e) {
                InviteLogger.log(InviteLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            }
        }

    }

    public void startFetchThankYouMessage(){
        // Each call starts its own thread and returns at once.
        new Thread(this::fetchThankYouMessage).start();
    }

}
