/*
 * Single-method callback that @Keep protects from removal or renaming when the app is shrunk.
 */
package callback;

import androidx.annotation.Keep;

import org.json.JSONObject;

/**
 * Receives each campaign result as {status, message, type}.
 */
@Keep
public interface CampaignCallback {
    void onResult(JSONObject result);
}
