/*
 * Reports the sharing of an invite to the points endpoint on a background thread. trackInvite
 * reads source, userID and campaignID from the bundle and maps the source name onto the API's
 * names. It sends the request only when the user, campaign, manifest credentials and mapped source
 * are all present. A successful reply with a message stores that message under invite_thanks and
 * passes any referral_stats, with the campaign id, to AppChecker. Every outcome is reported
 * through the log alone, and startTrackInvite is the only entry point.
 */
package tracking;

import android.content.Context;
import android.os.Bundle;

import com.ixvora.ixvora.internal.InviteLogger;
import com.ixvora.ixvora.internal.JsonHttpPoster;
import com.ixvora.ixvora.internal.ManifestConfig;
import com.ixvora.ixvora.internal.PreferenceStore;

import java.net.URLEncoder;

import org.json.JSONObject;

import app.referral.util.AppChecker;

public class InviteTracker {
    Context context;
    Bundle inviteData;
    final String tag= "IR-TIA";

    public InviteTracker(Context context , Bundle inviteData){
        this.context = context;
        this.inviteData = inviteData;
    }

    /**
     * Any exception, including one from a null bundle, ends in the outer catch, so nothing reaches
     * the caller.
     */
    private void trackInvite(){
        try {
            ManifestConfig mConfig = new ManifestConfig(context);
            int businessId = mConfig.getBusinessId();
            String bidKey = mConfig.getBidKey();

            String source = inviteData.getString("source");
            // Bundle.getInt returns 0 for a missing key, and the zero checks below treat that as
            // absent.
            int userID = inviteData.getInt("userID");
            int campaignID = inviteData.getInt("campaignID");

            if (source == null || source.isEmpty()) {
                InviteLogger.log(InviteLogger.LogLevel.WARN, tag, "Invite source cannot be empty.", 1);
                return;
            }

            String sourceHumanReadable = "";

            // Sources already in their API form are sent unchanged
            if (!source.equals("watsapp") && !source.equals("email") && !source.equals("fbMessage")
                    && !source.equals("fbShare") && !source.equals("tweet")
                    && !source.equals("linkedin") && !source.equals("gShare") && !source.equals("sms")
                    && !source.equals("pinterest") && !source.equals("telegram")
                    && !source.equals("referral_link_invites_app")) {
                // Matching is case-insensitive. For example, "Gmail" lowercases to "gmail" and
                // becomes "email" with the label "Gmail", and "FBMESSAGE" becomes "fbMessage".
                // "native_app" maps to "Native App", with a space.
                switch (source.toLowerCase()) {
                    case "whatsapp_share_text":
                    case "watsapp":
                        source = "watsapp";
                        sourceHumanReadable = "WhatsApp";
                        break;
                    case "gmail":
                    case "email":
                        source = "email";
                        sourceHumanReadable = "Gmail";
                        break;
                    case "messenger":
                    case "fbmessage":
                        source = "fbMessage";
                        sourceHumanReadable = "Facebook Messenger";
                        break;
                    case "facebook":
                    case "fbshare":
                        source = "fbShare";
                        sourceHumanReadable = "Facebook";
                        break;
                    case "twitter":
                    case "tweet":
                        source = "tweet";
                        sourceHumanReadable = "Twitter";
                        break;
                    case "linkedin":
                        source = "linkedin";
                        sourceHumanReadable = "LinkedIn";
                        break;
                    case "google+":
                    case "googleplus":
                    case "g+":
                    case "gshare":
                        source = "gShare";
                        sourceHumanReadable = "Google+";
                        break;
                    case "sms":
                        source = "sms";
                        sourceHumanReadable = "SMS";
                        break;
                    case "pinterest":
                        source = "pinterest";
                        sourceHumanReadable = "Pinterest";
                        break;
                    case "telegram":
                        source = "telegram";
                        sourceHumanReadable = "Telegram";
                        break;
                    case "referral_link_invites_app":
                        source = "referral_link_invites_app";
                        sourceHumanReadable = "Referral Link";
                        break;
                    case "native_app":
                        source = "Native App";
                        sourceHumanReadable = "Native App";
                        break;
                    default:
                        // A null source makes the request branch below skip without any log line.
                        source = null;
                        sourceHumanReadable = "";
                        break;
                }
            } else {
                // Names already in API form skip the switch, so the log label is the API name
                // itself, for example "watsapp" rather than "WhatsApp".
                sourceHumanReadable = source;
            }

            // The checks run in order and only the first failing one is logged. Missing
            // credentials or an unknown source fall through silently.
            if (userID == 0) {
                InviteLogger.log(InviteLogger.LogLevel.WARN, tag, "User details not found.", 0);
            }else if(campaignID == 0){
                InviteLogger.log(InviteLogger.LogLevel.WARN, tag, "CampaignID cannot be 0.", 0);
            }else if( (businessId != 0) && (bidKey != null) && (source != null)){

                JSONObject resultObject;
                try {
                    String data = URLEncoder.encode("bid", "UTF-8")+"="+URLEncoder.encode(String.valueOf(businessId), "UTF-8");
                    data += "&"+URLEncoder.encode("bid_e", "UTF-8")+"="+URLEncoder.encode(bidKey, "UTF-8");
                    data += "&"+URLEncoder.encode("userID", "UTF-8")+"="+URLEncoder.encode(String.valueOf(userID), "UTF-8");
                    data += "&"+URLEncoder.encode("campaignID", "UTF-8")+"="+URLEncoder.encode(String.valueOf(campaignID), "UTF-8");
                    data += "&"+URLEncoder.encode("source", "UTF-8")+"="+URLEncoder.encode(source, "UTF-8");

                    // A failure while encoding or sending is logged and ends the call, so
                    // resultObject is never read.
                    resultObject = new JsonHttpPoster("https://www.ref-r.com/campaign/mobile_app/updatePoints", data).send();
                } catch (Exception e) {
                    InviteLogger.log(InviteLogger.LogLevel.ERROR, tag, "Error2 = " + e, 0);
                    return;
                }

                if (resultObject == null || resultObject.length() <= 0) {
                    InviteLogger.log(InviteLogger.LogLevel.WARN, tag, "Invalid Authentication for Track Invite.", 1);
                } else {
                    try {
                        // A reply without Authentication, or one with success but no message key,
                        // produces no log line.
                        if (resultObject.has("Authentication")) {
                            String authentication = resultObject.getString("Authentication");

                            if(authentication.equals("success")){
                                if (resultObject.has("message")) {
                                    String message = resultObject.getString("message");
                                    // An empty message is handled like a non-success reply: only
                                    // the debug line is logged and nothing is stored.
                                    if(!message.isEmpty()){
                                        InviteLogger.log(InviteLogger.LogLevel.INFO, tag, "Invite count successfully increased for "+sourceHumanReadable, 1);

                                        if (resultObject.has("referral_stats")) {
                                            String referralStats = resultObject.getString("referral_stats");
                                            // referral_stats is read as a string whatever its JSON
                                            // type, and is saved against this campaign id before
                                            // the message is stored.
                                            new AppChecker(context).saveReferralStats(referralStats,campaignID);
                                        }

                                        new PreferenceStore(context).putString("invite_thanks",message);
                                    }else{
                                        InviteLogger.log(InviteLogger.LogLevel.DEBUG, tag, "Track Invite Response : "+authentication, 1);
                                    }
                                }
                            }else{
                                InviteLogger.log(InviteLogger.LogLevel.DEBUG, tag, "Track Invite Response : "+authentication, 1);
                            }
                        }
                    }catch (Exception e){
                        InviteLogger.log(InviteLogger.LogLevel.ERROR, tag, "Error1 = " + e, 0);
                    }
                }
            }
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, tag, "Error3 = " + e, 0);
        }
    }

    public void startTrackInvite() {
        // Each call runs trackInvite on a new thread and returns immediately.
        new Thread(this::trackInvite).start();
    }

}
