package tracking;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixvora.ixvora.internal.InviteLogger;
import com.ixvora.ixvora.internal.JsonHttpPoster;
import com.ixvora.ixvora.internal.ManifestConfig;
import com.ixvora.ixvora.internal.PreferenceStore;

import java.net.URLEncoder;

import app.referral.util.AppChecker;
import app.referral.util.DeepLinkParser;

import org.json.JSONObject;

/**
 * Registers the user's details for a campaign with the service and caches its answer in
 * ir_user_<bid>.txt under the campaign id: {campaign_data, user_data} (user_data only for a user
 * the service knows), or {message} for a campaign the service refuses. Runs on its own thread.
 */
public class ShareDataRequest {
    private final String tag = "IR-SDR";
    Context context;
    Bundle requestData;
    String silent;

    /**
     * silent "1" is a background call of the SDK; "0" comes from the login form, which shows the
     * service's message.
     */
    public ShareDataRequest(Context context, Bundle requestData, String silent) {
        this.context = context;
        this.requestData = requestData;
        this.silent = silent;
    }

    private static String pair(String key, String value) throws Exception {
        return "&" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value != null ? value : "", "UTF-8");
    }

    private void sendUserData() {
        try {
            ManifestConfig mConfig = new ManifestConfig(context);
            int bid = mConfig.getBusinessId();
            String bidKey = mConfig.getBidKey();
            if (bid == 0 || bidKey == null) {
                InviteLogger.log(InviteLogger.LogLevel.ERROR, tag, "Something went wrong with your IR Credentials.", 0);
                return;
            }
            PreferenceStore preferenceStore = new PreferenceStore(context);
            String data = "bid=" + bid + pair("bid_e", bidKey);
            data += pair("android_id", preferenceStore.getPreferences().getString("android_id", ""));
            data += pair("campaignID", String.valueOf(requestData.getInt("campaignID")));
            for (String key : new String[]{"email", "mobile", "fname", "customValue", "customValue2"}) {
                data += pair(key, requestData.getString(key));
            }
            JSONObject result = new JsonHttpPoster("https://www.ref-r.com/campaign/mobile_app/shareData", data).send();
            if (result == null) {
                return;
            }
            String message = result.optString("message");
            if (result.optString("Authentication").equals("success") && result.has("campaignID")) {
                JSONObject entry = new JSONObject();
                if (result.has("campaign_data")) {
                    entry.put("campaign_data", result.getJSONObject("campaign_data"));
                    entry.put("user_data", result.optJSONObject("user_data"));
                } else {
                    entry.put("message", message);
                }
                String fileName = "ir_user_" + bid + ".txt";
                AppChecker appChecker = new AppChecker(context);
                JSONObject userFile = appChecker.hasUserFile() ? appChecker.readJsonFile(fileName) : null;
                if (userFile == null) {
                    userFile = new JSONObject();
                }
                userFile.put(result.getString("campaignID"), entry);
                new DeepLinkParser(context).writeFile(userFile.toString(), fileName, tag, "UserFileWritten", preferenceStore.getPreferences());
            } else {
                InviteLogger.log(InviteLogger.LogLevel.WARN, tag, "IxvoRa Response : " + message, 1);
            }
            if (silent.equals("0") && !message.isEmpty()) {
                new DeepLinkParser(context).showMessage(message, result.optString("Authentication"));
            }
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, tag, "Error1 = " + e, 0);
        }
    }

    /** then runs on the main looper once the request has ended, answered or not. */
    public void execute(Runnable then) {
        new Thread(() -> {
            sendUserData();
            new Handler(Looper.getMainLooper()).post(then);
        }).start();
    }
}
