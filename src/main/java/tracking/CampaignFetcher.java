/*
 * Asks the settings endpoint, on a background thread, for this app's campaign settings, sending
 * the manifest business id and key plus any stored android_id as form-encoded fields. An
 * authenticated reply is cached whole to a per-business widget file. If the reply carries a
 * non-empty ir_ref under tracking_ios, the referrer, its time, its code and the source
 * "finger-print" are written to preferences, where EventTracker and ThankYouMessageFetcher read
 * them later. startFetchCampaign is the only entry point, since fetchCampaign is private.
 */
package tracking;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvora.ixvora.internal.InviteLogger;
import com.ixvora.ixvora.internal.JsonHttpPoster;
import com.ixvora.ixvora.internal.ManifestConfig;
import com.ixvora.ixvora.internal.PreferenceStore;

import java.net.URLEncoder;

import app.referral.util.DeepLinkParser;
import app.referral.wrapper.ReferralApiImpl;

import org.json.JSONObject;

public class CampaignFetcher {
    private final String tag = "IR-SA";
    Context context;

    public CampaignFetcher(Context context){
        this.context = context;
    }

    /**
     * Runs on the thread started by startFetchCampaign. Failures inside the request block are
     * logged rather than thrown, and every path ends at the completion log at the bottom.
     */
    private void fetchCampaign() {
        InviteLogger.log(InviteLogger.LogLevel.INFO, tag, "Checking for Campaign API..", 0);

        ManifestConfig mConfig = new ManifestConfig(context);
        int businessId = mConfig.getBusinessId();
        String bidKey = mConfig.getBidKey();

        // Only a zero id or a null key stops the request here, so an empty key is still sent.
        if( (businessId == 0) || (bidKey == null)){
            InviteLogger.log(InviteLogger.LogLevel.INFO, tag, "Something went wrong with your IR Credentials.", 0);
        }else{
            String data = null;
            try {
                String apiUrl = "https://www.ref-r.com/app_user/api/settings";
                data = URLEncoder.encode("bid", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(businessId), "UTF-8");
                data += "&" + URLEncoder.encode("bid_e", "UTF-8") + "=" + URLEncoder.encode(bidKey, "UTF-8");

                PreferenceStore preferenceStore = new PreferenceStore(context);
                SharedPreferences preferences = preferenceStore.getPreferences();
                // android_id is optional for this call and is appended only when stored, whereas
                // EventTracker refuses to track without it.
                String androidId = preferences.getString("android_id", null);
                if(androidId != null){
                    data += "&" + URLEncoder.encode("android_id", "UTF-8") + "=" + URLEncoder.encode(androidId, "UTF-8");
                }

                JSONObject result = new JsonHttpPoster(apiUrl, data).send();

                // A null or empty reply skips all processing but still reaches the completion log
                // below.
                if (result != null && result.length() > 0) {
                    InviteLogger.log(InviteLogger.LogLevel.INFO, tag, "Processing Campaign API Response..", 0);

                    if (result.has("Authentication")) {
                        String authentication = result.getString("Authentication");

                        InviteLogger.log(InviteLogger.LogLevel.INFO, tag, "IxvoRa Response : " + authentication, 0);

                        if (authentication.equals("success")) {

                            // Cache the campaign settings for the widget
                            String fileName = "ir_widget_"+ businessId+".txt";
                            // The file name is keyed by business id, so id 42 gives
                            // ir_widget_42.txt. The reply is written before, and regardless of,
                            // any tracking data it holds.
                            new DeepLinkParser(context).writeFile(String.valueOf(result) , fileName, tag, "WidgetFileWritten" , preferenceStore.getPreferences());

                            // Only the tracking_ios object is read for a referrer; when it is
                            // absent or empty, no referral data is stored.
                            if(result.has("tracking_ios")){
                                JSONObject jsonObjectTracking = result.getJSONObject("tracking_ios");

                                long currentTime = 0;
                                if(jsonObjectTracking.length() > 0){
                                    try {
                                        String ir_refer = null;
                                        if(jsonObjectTracking.has("ir_ref")){
                                            ir_refer = jsonObjectTracking.getString("ir_ref");
                                        }

                                        // A JSON null read through getString comes back as the
                                        // text "null", so that string is treated the same as a
                                        // missing referrer.
                                        if(ir_refer != null &&!ir_refer.isEmpty() && !ir_refer.equals("null")){
                                            // referrer_time marks the start of the window that
                                            // EventTracker.resetExpiredReferrer measures against,
                                            // and ir_ref_source is later sent by EventTracker as
                                            // referrerSource.
                                            currentTime = System.currentTimeMillis();
                                            preferenceStore.putString("referrer",ir_refer);
                                            preferenceStore.putLong("referrer_time",currentTime);
                                            preferenceStore.putString("ir_ref_source", "finger-print");

                                            String ir_code = null;
                                            if(jsonObjectTracking.has("ir_code")){
                                                ir_code = jsonObjectTracking.getString("ir_code");
                                            }
                                            // An absent or empty code leaves any earlier
                                            // referrer_code in place.
                                            if(ir_code != null && !ir_code.isEmpty()){
                                                preferenceStore.putString("referrer_code",ir_code);
                                            }

                                            InviteLogger.log(InviteLogger.LogLevel.ERROR, tag, "Successfully found value of IR-Ref.", 1);
                                            // Called only after the referrer, its time and its
                                            // source have been stored.
                                            ReferralApiImpl.getInstance(context).showThankYouMessage();
                                        }
                                    }catch (Exception e){
                                        InviteLogger.log(InviteLogger.LogLevel.ERROR, tag, "Error1 = " + e, 1);
                                    }
                                }
                            }

                        }
                    }else{
                        InviteLogger.log(InviteLogger.LogLevel.INFO, tag, "Authentication key not found in response.", 0);
                    }
                    InviteLogger.log(InviteLogger.LogLevel.INFO, tag, "Processing of Campaign API Response completed.", 0);
                }
            } catch (Exception e) {
                InviteLogger.log(InviteLogger.LogLevel.ERROR, tag, "Error2 = " + e, 1);
            }
        }

        InviteLogger.log(InviteLogger.LogLevel.INFO, tag, "Checking for Campaign API completed.", 0);
    }

    public void startFetchCampaign(){
        // Each call starts its own thread and returns at once, and no result is handed back to the
        // caller.
        new Thread(this::fetchCampaign).start();
    }
}
