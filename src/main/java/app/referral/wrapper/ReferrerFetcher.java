/*
 * Reads the Google Play install referrer and stores both the raw details and any referral
 * parameters found in its URL. connectToPlayStore opens an InstallReferrerClient whose listener
 * calls fetchReferrerDetails on OK. That method reads the details, closes the connection and
 * passes them to saveReferrerData. saveReferrerData writes a JSON summary and, when the URL
 * carries ir_ref, the referrer fields tagged "google-play". hasStoredReferrer checks that summary
 * so initialize can skip the connection on later launches.
 */
package app.referral.wrapper;

import android.content.Context;
import android.net.Uri;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.ixvora.ixvora.internal.EventTracker;
import com.ixvora.ixvora.internal.InviteLogger;
import com.ixvora.ixvora.internal.PreferenceStore;

import app.referral.util.DeepLinkParser;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReferrerFetcher {
    private final String logTag = "IR-FIR";
    private InstallReferrerClient referrerClient;
    /**
     * Static, so each getInstance call replaces the context for every existing instance.
     */
    private static Context appContext;

    /**
     * Returns the stored summary JSON text, or null when the context is missing, the key is absent
     * or the value is empty; each of these cases is logged.
     */
    private String readStoredReferrer() {
        String info = null;
        if (appContext != null) {
            try {
                PreferenceStore preferences = new PreferenceStore(appContext);
                if (preferences.getPreferences().contains("ir_install_ref_detail")) {
                    String stored = preferences.getPreferences().getString("ir_install_ref_detail", null);
                    if (stored != null && !stored.isEmpty()) {
                        info = stored;
                    } else {
                        InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error5 = Stored Referrer Data is NULL/Empty in Preference.", 0);
                    }
                } else {
                    InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error6 = No Referrer Data available in Preference.", 0);
                }
            } catch (Exception e) {
                InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error7 = " + e, 0);
            }
        } else {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error8 = Context found NULL.", 0);
        }
        return info;
    }

    /**
     * Not a singleton: each call creates a new fetcher with no client, so connectToPlayStore must
     * run on that same instance before any fetch.
     */
    public static ReferrerFetcher getInstance(Context context) {
        appContext = context;
        return new ReferrerFetcher();
    }

    private void fetchReferrerDetails() {
        InviteLogger.log(InviteLogger.LogLevel.DEBUG, logTag, "IN getReferrerDetails!!", 0);
        try {
            if (referrerClient != null) {
                // A synchronous read that the listener makes only after setup has reported OK.
                ReferrerDetails response = referrerClient.getInstallReferrer();
                if (response != null) {
                    String referrerUrl = response.getInstallReferrer();
                    long referrerClickTime = response.getReferrerClickTimestampSeconds();
                    long appInstallTime = response.getInstallBeginTimestampSeconds();
                    boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
                    StringBuilder sb = new StringBuilder();
                    sb.append("**********ReferrerInfo Details**********\n");
                    sb.append("ReferrerUrl => ").append(referrerUrl).append("\n");
                    sb.append("ReferrerClickTime => ").append(referrerClickTime).append("\n");
                    sb.append("AppInstallTime => ").append(appInstallTime).append("\n");
                    sb.append("InstantExperienceLaunched => ").append(instantExperienceLaunched);
                    InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "Referrer Details = " + sb, 1);
                    saveReferrerData(referrerUrl, referrerClickTime, appInstallTime, instantExperienceLaunched);
                } else {
                    InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "No Referrer Found!!", 1);
                }
                // The connection is closed after this single read, whether or not details came
                // back.
                referrerClient.endConnection();
            } else {
                InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "Found instance of InstallReferrerClient NULL.", 1);
            }
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
            referrerClient.endConnection();
        }
    }

    private void saveReferrerData(String ir_ref_url, long ir_ref_click_time, long ir_app_install_time, boolean ir_instant_exp_launch) {
        InviteLogger.log(InviteLogger.LogLevel.DEBUG, logTag, "IN parseReferrerData!!", 0);
        PreferenceStore preferenceStore = new PreferenceStore(appContext);
        try {
            JSONObject referrerJSON = new JSONObject();
            referrerJSON.put("nv_ref_url", ir_ref_url);
            referrerJSON.put("nv_ref_click_time", ir_ref_click_time);
            referrerJSON.put("nv_app_install_time", ir_app_install_time);
            referrerJSON.put("nv_instant_exp_launch", ir_instant_exp_launch);
            // The two timestamps are in seconds as reported by Play, while referrer_time below is
            // in milliseconds.
            preferenceStore.putString("ir_install_ref_detail", referrerJSON.toString());
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
        }
        // A separate try, so a parse failure does not undo the summary already written.
        try {
            // Parses the referrer text as a URI; only the ir_ref and ir_code entries of the result
            // are used.
            Map<String, String> data = new DeepLinkParser(appContext).parse(Uri.parse(ir_ref_url));
            if (data.get("ir_ref") != null) {
                InviteLogger.log(InviteLogger.LogLevel.ERROR, "ir-ref", "1", 0);
                preferenceStore.putString("referrer", data.get("ir_ref"));
                String ir_code = data.get("ir_code");
                // A missing or empty code leaves any earlier referrer_code in place.
                if (ir_code != null && !ir_code.isEmpty()) {
                    preferenceStore.putString("referrer_code", ir_code);
                }
                preferenceStore.putLong("referrer_time", System.currentTimeMillis());
                // This source tag makes handleDeepLink ignore later links.
                preferenceStore.putString("ir_ref_source", "google-play");
                new EventTracker(appContext).trackPendingInstall();
            }
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
        }
    }

    /**
     * True only when the summary parses as JSON and has a non-empty nv_ref_url. A missing key
     * makes getString throw, which is caught, so the result is false. Because org.json's put with
     * a null value removes the key, an install whose referrer URL was null keeps reconnecting on
     * later launches.
     */
    boolean hasStoredReferrer() {
        try {
            String storedReferrer = readStoredReferrer();
            if (storedReferrer == null || storedReferrer.isEmpty()) {
                InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error13 = NO Referrer data in JSON in Preference.", 0);
                return false;
            }
            JSONObject referrerJSON = new JSONObject(storedReferrer);
            if (referrerJSON.length() > 0) {
                String ir_ref_url = referrerJSON.getString("nv_ref_url");
                if (!ir_ref_url.isEmpty()) {
                    return true;
                } else {
                    InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error9 = Found Referrer URL Empty in Preference.", 0);
                }
            } else {
                InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error10 = NO Referrer data in JSON in Preference.", 0);
            }
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error11 = " + e, 0);
        }
        return false;
    }

    /**
     * Each call builds a new client and replaces the field. SERVICE_UNAVAILABLE and
     * FEATURE_NOT_SUPPORTED are only logged and other codes are ignored, so no referrer is stored
     * and the next launch tries again.
     */
    void connectToPlayStore() {
        InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "Connecting to PlayStore...", 1);
        try {
            referrerClient = InstallReferrerClient.newBuilder(appContext).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {

                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "PlayStore Connection Setup completed!!", 1);
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "Connection established.!!", 1);
                            fetchReferrerDetails();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "Connection couldn't be established.!!", 1);
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "API not available on the current Play Store app.!!", 1);
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "Trying to restart the connection.!!", 1);
                    // A dropped service connection starts over with a fresh client through this
                    // same method.
                    connectToPlayStore();
                }
            });
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
    }

    /**
     * Uses the text after the first "?" up to any second one, or the whole string when there is
     * none. It splits on "&" and "=" and URL-decodes both parts as UTF-8. For "x?a=1&b" it gives
     * a="1" and b="". A value that contains "=" keeps only the part before it, and on an exception
     * the pairs already added are returned.
     */
    public HashMap parseQueryParams(String url) {
        HashMap paramsMap = new HashMap();
        try {
            String query = url;
            if (query.contains("?")) {
                String[] segments = query.split("\\?");
                if (segments.length > 1) {
                    query = segments[1];
                }
            }
            String[] pairs = query.split("&");
            for (String p : pairs) {
                String[] keyAndValue = p.split("=");
                String decodedKey = URLDecoder.decode(keyAndValue[0], "UTF-8");
                String decodedValue = "";
                if (keyAndValue.length > 1) {
                    decodedValue = URLDecoder.decode(keyAndValue[1], "UTF-8");
                }
                paramsMap.put(decodedKey, decodedValue);
            }
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error12 = " + e, 0);
        }
        return paramsMap;
    }
}
