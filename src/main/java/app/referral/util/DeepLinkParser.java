/*
 * Turns referral links into key-value maps and keeps the last non-empty result in the SDK's
 * preferences, where getStoredParams reads it back as text. Around that sit small helpers the
 * referral screens share: network type and Wi-Fi name in a Bundle, day and millisecond conversion,
 * splitting, file writing, toasts, share text and package lookup. Preferences go through one
 * PreferenceStore made from the context at construction. The file writer and toasts also use that
 * context, while getNetworkInfo takes its own. The object holds no state beyond these two
 * references.
 */
package app.referral.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixvora.ixvora.internal.InviteLogger;
import com.ixvora.ixvora.internal.PreferenceStore;

import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Link and text helpers: the referral parameters of a link (stored under "ir_referral_params"),
 * the install-eligibility check, network info, share messages and the SDK's private files.
 */
public class DeepLinkParser {
    private final String logTag = "IR-DLP";
    private final Context context;
    private final PreferenceStore preferenceStore;

    public DeepLinkParser(Context context) {
        this.context = context;
        this.preferenceStore = new PreferenceStore(context);
    }

    /**
     * Reads the query of a link, or a bare "a=1&b=2" referrer string, into a map and stores it as
     * its text form, e.g. "{ir_ref=R, ir_code=C}", for getReferringParams. A link without
     * parameters leaves the stored ones in place.
     */
    public Map<String, String> parse(Uri uri) {
        Map<String, String> params = new LinkedHashMap<>();
        if (uri == null) {
            return params;
        }
        // The encoded query is split before decoding, so an escaped "%26" or "%3D" inside a value
        // stays part of it instead of splitting the pair.
        String query = uri.getEncodedQuery();
        // A relative Uri with no query, such as Uri.parse("ir_ref=R&ir_code=C"), is taken whole as
        // the query; an absolute link without one yields an empty map.
        if (query == null && !uri.isAbsolute()) {
            query = uri.toString();
        }
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            try {
                // A part without '=' becomes a key with an empty value, e.g. "debug" gives
                // debug="". A part with an empty key such as "=x" is dropped. For a repeated key
                // the last value wins, while the key keeps its first position.
                int split = pair.indexOf('=');
                // URLDecoder also turns '+' into a space; a bad escape such as "%zz" throws, which
                // skips only that pair.
                String key = URLDecoder.decode(split < 0 ? pair : pair.substring(0, split), "UTF-8");
                String value = split < 0 ? "" : URLDecoder.decode(pair.substring(split + 1), "UTF-8");
                if (!key.isEmpty()) {
                    params.put(key, value);
                }
            } catch (Exception e) {
                InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
            }
        }
        // Only a non-empty map overwrites the stored text, which is the map's toString in link
        // order.
        if (!params.isEmpty()) {
            preferenceStore.putString("ir_referral_params", params.toString());
        }
        return params;
    }

    /**
     * Null until some parse call has stored parameters.
     */
    public String getStoredParams() {
        return preferenceStore.getPreferences().getString("ir_referral_params", null);
    }

    /**
     * An updated app is no new install: AppUpdateReceiver's IsUpdated flag makes install
     * ineligible.
     */
    public boolean isInstallTracked() {
        // False when the flag was never written.
        return preferenceStore.getPreferences().getBoolean("IsUpdated", false);
    }

    /**
     * "networkType" (e.g. "WIFI", "MOBILE", or "" offline) and "wifi_ssid" ("" when unknown).
     */
    public Bundle getNetworkInfo(Context context) {
        Bundle bundle = new Bundle();
        String networkType = "";
        String ssid = "";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service, or no active connected network, leaves both values empty.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info != null && info.isConnected()) {
            networkType = info.getTypeName();
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                try {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null && wifiInfo.getSSID() != null) {
                        // The system reports the SSID wrapped in double quotes, e.g. "\"Home\"",
                        // so stripping them gives Home.
                        ssid = wifiInfo.getSSID().replace("\"", "");
                    }
                } catch (Exception e) {
                    // A failure reading Wi-Fi only leaves the SSID empty; the network type is
                    // still returned.
                    InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
                }
            }
        }
        bundle.putString("networkType", networkType);
        bundle.putString("wifi_ssid", ssid);
        return bundle;
    }

    public long toDays(long milliseconds) {
        // Counts whole days only, rounded down: 36 hours, 129600000 ms, gives 1.
        return TimeUnit.MILLISECONDS.toDays(milliseconds);
    }

    public long daysToMillis(String days) {
        // Surrounding spaces are allowed, e.g. " 7 " gives 604800000; text that is not a whole
        // number throws NumberFormatException.
        return TimeUnit.DAYS.toMillis(Long.parseLong(days.trim()));
    }

    /**
     * The index-th part of text split by separator, e.g. ("12-34-7", 2, "-") gives "7"; null when
     * there is no such part.
     */
    public String splitPart(String text, int index, String separator) {
        if (text == null) {
            return null;
        }
        // separator is a regular expression, so "." must be given as "\\.". String.split also
        // drops trailing empty parts, so ("a--", 1, "-") gives null.
        String[] parts = text.split(separator);
        return index < parts.length ? parts[index] : null;
    }

    /**
     * Writes content to the app-private file and sets flag in preferences once it is written.
     */
    public void writeFile(String content, String fileName, String tag, String flag, SharedPreferences preferences) {
        try {
            // MODE_PRIVATE replaces any earlier content of the file.
            OutputStreamWriter writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            writer.write(content);
            writer.close();
            // The flag is set only after the writer closed without error, and apply saves it in
            // the background. On failure the flag stays as it was and the error is logged under
            // the caller's tag.
            preferences.edit().putBoolean(flag, true).apply();
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, tag, "File write failed: " + e, 0);
        }
    }

    /**
     * Shows message as a toast on the main thread; a "fail" status shows it longer.
     */
    public void showMessage(String message, String status) {
        // Any other status, null included, gives the short duration.
        int duration = "fail".equals(status) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        // Posting to the main looper lets callers on any thread show the toast.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, duration).show());
    }

    /**
     * Logs a share action of the screens, e.g. "WhatsApp".
     */
    public void trackEvent(String label) {
        InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "Share event: " + label, 1);
    }

    /**
     * The share text with the referral link marked with the channel code, e.g. link "L", text "Join
     * L" and "wa" give "Join L?source=wa"; a text without the link gets it appended.
     */
    public String buildShareMessage(String referralLink, String text, String channel) {
        if (referralLink == null || referralLink.isEmpty()) {
            return text != null ? text : "";
        }
        // A link that already has a query gets "&", e.g. "L?x=1" with "wa" gives
        // "L?x=1&source=wa".
        String channelLink = referralLink + (referralLink.contains("?") ? "&" : "?") + "source=" + channel;
        if (text == null || text.isEmpty()) {
            return channelLink;
        }
        // Every occurrence of the link in the text is replaced.
        return text.contains(referralLink) ? text.replace(referralLink, channelLink) : text + " " + channelLink;
    }

    /**
     * The installed app's info, or null when packageName is null or not installed.
     */
    public ApplicationInfo findApp(String packageName) {
        if (packageName == null) {
            return null;
        }
        try {
            // Flags 0 asks for the plain info; a missing package surfaces as NameNotFoundException
            // and becomes null.
            return context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
