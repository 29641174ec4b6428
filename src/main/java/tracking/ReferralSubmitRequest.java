package tracking;

import android.content.Context;

import com.ixvora.ixvora.internal.InviteLogger;
import com.ixvora.ixvora.internal.JsonHttpPoster;
import com.ixvora.ixvora.internal.ManifestConfig;

import java.net.URLEncoder;

import app.referral.util.DeepLinkParser;
import app.referral.wrapper.ReferralApiImpl;

import org.json.JSONObject;

/**
 * Sends a friend's details from the referral screen to the service, on its own thread, and shows
 * the service's message.
 */
public class ReferralSubmitRequest {
    private final String tag = "IR-RSR";
    String email, name, mobile;
    int campaignId, userId;

    public ReferralSubmitRequest(String email, String name, int campaignId, String mobile, int userId) {
        this.email = email;
        this.name = name;
        this.campaignId = campaignId;
        this.mobile = mobile;
        this.userId = userId;
    }

    private void sendReferral() {
        Context context = ReferralApiImpl.getContext();
        try {
            ManifestConfig mConfig = new ManifestConfig(context);
            String data = "bid=" + mConfig.getBusinessId();
            data += "&bid_e=" + URLEncoder.encode(String.valueOf(mConfig.getBidKey()), "UTF-8");
            data += "&userID=" + userId + "&campaignID=" + campaignId;
            data += "&email=" + URLEncoder.encode(email, "UTF-8");
            data += "&fname=" + URLEncoder.encode(name, "UTF-8");
            data += "&mobile=" + URLEncoder.encode(mobile, "UTF-8");
            JSONObject result = new JsonHttpPoster("https://www.ref-r.com/campaign/mobile_app/referFriend", data).send();
            if (result != null && result.has("message")) {
                new DeepLinkParser(context).showMessage(result.getString("message"), result.optString("Authentication"));
            } else {
                new DeepLinkParser(context).showMessage("Something went wrong. Please try again.", "fail");
            }
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, tag, "Error1 = " + e, 0);
        }
    }

    public void submit() {
        new Thread(this::sendReferral).start();
    }
}
