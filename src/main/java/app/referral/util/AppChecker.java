/*
 * Reads the SDK's stored state through PreferenceStore and app-private files. That state covers
 * boolean flags, whether the user file for the manifest's business id exists, the JSON contents of
 * any file, and per-campaign stats HTML. saveReferralStats and getStatsHtml share one preference,
 * "referral_stats", which holds a JSON object whose keys are campaign ids as strings. Every
 * failure is logged and turned into a default result instead of being thrown.
 */
package app.referral.util;

import android.content.Context;

import com.ixvora.ixvora.internal.InviteLogger;
import com.ixvora.ixvora.internal.ManifestConfig;
import com.ixvora.ixvora.internal.PreferenceStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * Checks on the SDK's stored state: preference flags, the cached JSON files and the referral
 * stats per campaign.
 */
public class AppChecker {
    private final String logTag = "IR-AC";
    private final Context context;
    private final PreferenceStore preferenceStore;

    public AppChecker(Context context) {
        this.context = context;
        this.preferenceStore = new PreferenceStore(context);
    }

    public boolean hasFlag(String name) {
        // A flag that was never stored reads as false.
        return preferenceStore.getPreferences().getBoolean(name, false);
    }

    /**
     * True when ShareDataRequest wrote ir_user_<bid>.txt and the file is still there.
     */
    public boolean hasUserFile() {
        // If getBusinessId gives 5, the file looked for is ir_user_5.txt.
        String fileName = "ir_user_" + new ManifestConfig(context).getBusinessId() + ".txt";
        // Both must hold, so a set flag still gives false once the file has been deleted.
        return hasFlag("UserFileWritten") && context.getFileStreamPath(fileName).exists();
    }

    /**
     * The user's details are cached, so share data can be read without registering first.
     */
    public boolean isEligible() {
        return hasUserFile();
    }

    /**
     * The app-private file as a JSON object, or null when it is missing or no JSON object.
     */
    public JSONObject readJsonFile(String fileName) {
        // A missing file, content that is not JSON, or a top-level JSON array all end in the catch
        // and give null.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName)))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
            return null;
        }
    }

    /**
     * Keeps the service's stats HTML under "referral_stats", keyed by campaign id.
     */
    public void saveReferralStats(String referralStats, int campaignId) {
        try {
            // A read-modify-write: entries for other campaigns are kept, and only this campaign's
            // entry is replaced. For example, {"11":"a"} saved with campaign 12 becomes
            // {"11":"a","12":"…"}.
            String stored = preferenceStore.getPreferences().getString("referral_stats", null);
            JSONObject stats = stored != null ? new JSONObject(stored) : new JSONObject();
            stats.put(String.valueOf(campaignId), referralStats);
            preferenceStore.putString("referral_stats", stats.toString());
        } catch (Exception e) {
            // If the stored value is not a JSON object, the error is logged and nothing is
            // written.
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }
    }

    /**
     * The stored stats HTML of the campaign, or "" when none is stored.
     */
    public String getStatsHtml(int campaignId) {
        try {
            String stored = preferenceStore.getPreferences().getString("referral_stats", null);
            if (stored != null) {
                // optString gives "" for a campaign with no entry, the same as when nothing is
                // stored at all.
                return new JSONObject(stored).optString(String.valueOf(campaignId));
            }
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
        }
        return "";
    }
}
