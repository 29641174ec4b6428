/*
 * Decides whether to show an invite popup for a campaign and page url, and shows it as a dialog
 * after a delay. showIfEligible matches a widget rule from a stored JSON config, checks the
 * per-day show count and the app launch count in PreferenceStore, then fetches the campaign.
 * handleFetchResult schedules a timer task on success. On failure it sends the user's details and
 * fetches once more through retryFetch and scheduleShow. Both timer tasks call showPopup on the
 * main thread, and tapping the dialog's button hands off to CampaignLauncher. The timer and
 * campaignId fields are shared across these calls.
 */
package app.invite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvora.ixvora.internal.CampaignManager;
import com.ixvora.ixvora.internal.InviteLogger;
import com.ixvora.ixvora.internal.InviteLogger.LogLevel;
import com.ixvora.ixvora.internal.ManifestConfig;
import com.ixvora.ixvora.internal.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

import app.referral.util.AppChecker;
import app.referral.util.ResourceReader;

import tracking.ShareDataRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteWidget {
    Context context;
    /**
     * Created on first use and reused for every later popup from this widget.
     */
    Timer timer = null;
    String url;
    JSONObject userDetails;
    /**
     * Comes from urlData, or from the config's default_campaign when it is still 0 in
     * showIfEligible.
     */
    int campaignId;
    private final String logTag = "IR-IW";

    public InviteWidget(Context context, JSONObject urlData, JSONObject userDetails, String url) {
        this.context = context;
        this.url = url;
        // Replaced by an empty object, so the later optString calls in showIfEligible need no null
        // check.
        this.userDetails = userDetails != null ? userDetails : new JSONObject();
        if (urlData != null && urlData.length() > 0) {
            try {
                this.campaignId = urlData.getInt("campaignID");
            } catch (Exception e) {
                InviteLogger.log(LogLevel.ERROR, logTag, "Error1 = " + e, 0);
            }
        }
    }

    /**
     * Sends the user's details in a request when the campaign fetch fails, and runs then once the
     * service has answered. Any missing key stops the reads at that point, and the remaining
     * fields are sent as "".
     */
    private void sendUserDetails(int cmpgId, PreferenceStore prefs, Runnable then) {
        String fName = "", email = "", mobile = "", customValue = "", customValue2 = "";
        try {
            if (userDetails != null && userDetails.length() > 0) {
                fName = userDetails.getString("fname");
                email = userDetails.getString("email");
                mobile = userDetails.getString("mobile");
                customValue = userDetails.getString("customValue");
                customValue2 = userDetails.getString("customValue2");
            }
        } catch (Exception e) {
            InviteLogger.log(LogLevel.ERROR, logTag, "Error3 = " + e, 0);
        }
        Bundle requestData = new Bundle();
        requestData.putString("email", email);
        requestData.putString("mobile", mobile);
        requestData.putString("fname", fName);
        requestData.putInt("campaignID", campaignId);
        requestData.putString("customValue", customValue);
        requestData.putString("customValue2", customValue2);
        // This second put replaces the campaignID above, so the id sent is cmpgId, not the field.
        requestData.putInt("campaignID", cmpgId);
        prefs.putBoolean("UserFileWritten", false);
        new ShareDataRequest(context, requestData, "1").execute(then);
    }

    /**
     * Handles the retry reply. Any failure here ends the flow with nothing shown, since no further
     * fetch follows.
     */
    private void scheduleShow(final int cmpgId, final int delay, JSONObject cmpData, String status, String msg) {
        if (status.equals("success") && cmpData != null && cmpData.length() > 0) {
            if (timer == null) {
                timer = new Timer();
            }
            Handler handler = new Handler(Looper.getMainLooper());
            ScheduledPopupTask scheduleInvitePopup = new ScheduledPopupTask(this, handler, cmpgId, cmpData);
            timer.schedule(scheduleInvitePopup, delay);
        }
    }

    private void retryFetch(int cmpgId, int delay) {
        // The "skip" arguments stand in for the user's email and mobile on the retry request.
        CampaignManager.create(context).requestCampaign(cmpgId, (cmpData, status, msg) -> {
            scheduleShow(cmpgId, delay, cmpData, status, msg);
        }, "skip", "skip");
    }

    /**
     * On success, the popup is shown after delay ms. On failure, user data is sent at once, and
     * once the service has answered the campaign is fetched again one time.
     */
    private void handleFetchResult(int cmpgId, int delay, PreferenceStore prefs, JSONObject cmpData, String status, String msg) {
        if (status.equals("success") && cmpData != null && cmpData.length() > 0) {
            if (timer == null) {
                timer = new Timer();
            }
            // The task runs on the Timer's thread, so it gets a main-looper Handler to post the
            // dialog work back to the UI thread.
            Handler handler = new Handler(context.getMainLooper());
            DelayedPopupTask showInvitePopup = new DelayedPopupTask(this, handler, cmpgId, cmpData);
            // delay is in milliseconds; showIfEligible has already multiplied the configured
            // seconds by 1000.
            timer.schedule(showInvitePopup, delay);
        } else {
            // Posted to the main looper, so the user-detail request starts from the UI thread
            // rather than directly inside the fetch callback.
            new Handler(Looper.getMainLooper()).post(() -> sendUserDetails(cmpgId, prefs, () -> {
                retryFetch(cmpgId, delay);
            }));
        }
    }

    /**
     * Builds a CampaignLauncher from the popup's campaign data, which therefore needs campaignID
     * and templateID keys. Without them those ids stay 0 and the error is only logged.
     */
    private void onDialogButtonClick(JSONObject cmpgData, DialogInterface dialog, int btnId) {
        (new CampaignLauncher(context, cmpgData, userDetails)).fetchCampaign();
    }

    /**
     * Expects login_description, btnWidgetText and btnWidgetBgColor in cmpgData. A missing key
     * throws JSONException, which is logged, and no dialog appears. context is cast to Activity,
     * so it must be one.
     */
    final void showPopup(int cmpgId, JSONObject cmpgData) {
        try {
            String invitationMsg = cmpgData.getString("login_description");
            String inviteBtnText = cmpgData.getString("btnWidgetText");
            String inviteBtnBgColor = cmpgData.getString("btnWidgetBgColor");
            RelativeLayout layout = new RelativeLayout(context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            WebView webView = new WebView(context);
            webView.loadDataWithBaseURL(null, invitationMsg, "text/html", "utf-8", null);
            layout.addView(webView, layoutParams);
            // The listener returns false on every call, which cancels that draw pass. Once the
            // WebView has a measured height, it installs a client that resets the height to wrap
            // content when the page has loaded, then removes itself.
            webView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            if (webView.getMeasuredHeight() != 0) {
                                webView.setWebViewClient(new WebViewClient() {
                                    @Override
                                    public void onPageFinished(WebView view, String url) {
                                        webView.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                        webView.requestLayout();
                                    }
                                });
                                webView.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                            return false;
                        }
                    }
            );
            // The count goes up before the finishing check, so a popup skipped because the
            // activity is finishing still uses up one of the day's shows.
            if (!invitationMsg.isEmpty()) {
                PreferenceStore prefs = new PreferenceStore(context);
                int noOfTimesShown = prefs.getPreferences().getInt("no_of_times_" + cmpgId, 0);
                prefs.putInt("no_of_times_" + cmpgId, noOfTimesShown + 1);
                if (!((Activity) context).isFinishing()) {
                    AlertDialog.Builder    builder = new AlertDialog.Builder(context);
                    builder.setView(layout).setPositiveButton(inviteBtnText,
                                    (dialog, id) -> onDialogButtonClick(cmpgData, dialog, id));
                    AlertDialog dialog = builder.create();
                    // The buttons are styled only after show(), because AlertDialog creates its
                    // buttons then and getButton returns null before that.
                    dialog.show();
                    LinearLayout.LayoutParams positiveButtonLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    positiveButtonLL.setMargins(0, 0, 0, 10);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setLayoutParams(positiveButtonLL);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(new ResourceReader(context).getColor(inviteBtnBgColor, null, false));
                    Typeface typeface = new ResourceReader(context).getTypeface();
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(typeface);
                }
            } else {
                InviteLogger.log(LogLevel.WARN, logTag, "InviteMsgNull <<----->> IR!!!!", 1);
            }
        } catch (JSONException e) {
            InviteLogger.log(LogLevel.ERROR, logTag, "Error5 = " + e, 0);
        }
    }

    /**
     * Entry point. Returns silently when the manifest gives no business id or bid key, or when no
     * rule matches. Any exception along the way is logged.
     */
    public void showIfEligible() {
        try {
            PreferenceStore prefs = new PreferenceStore(context);
            ManifestConfig manifestConfig = new ManifestConfig(context);
            int businessId = manifestConfig.getBusinessId();
            String bIdKey = manifestConfig.getBidKey();
            if (businessId == 0 || bIdKey == null) {
                return;
            }
            AppChecker appChecker = new AppChecker(context);
            JSONObject widgetConfig = appChecker.readJsonFile("ir_widget_" + businessId + ".txt");
            JSONObject widgetSettings = null;
            if (widgetConfig != null) {
                JSONArray widgetSettingsArray = widgetConfig.getJSONArray("widgetSettings");
                if (widgetSettingsArray.length() > 0) {
                    // A non-empty default_campaign is parsed as the id, so "42" gives 42, while an
                    // empty one leaves 0. Writing the field means later calls keep this id.
                    if (campaignId == 0 && widgetConfig.has("default_campaign")) {
                        String defaultCampaign = widgetConfig.getString("default_campaign");
                        campaignId = !defaultCampaign.isEmpty() ? Integer.parseInt(defaultCampaign) : 0;
                    }
                    // Picks the first rule whose campaignID and url both match. Each non-matching
                    // rule is reset to null, so after a full pass without a match widgetSettings
                    // is null.
                    for (int i = 0; i < widgetSettingsArray.length(); i++) {
                        widgetSettings = widgetSettingsArray.getJSONObject(i);
                        if (campaignId == widgetSettings.getInt("campaignID")) {
                            if (url.equals(widgetSettings.getString("url"))) {
                                break;
                            }
                        }
                        widgetSettings = null;
                    }
                }
            } else {
                InviteLogger.log(LogLevel.ERROR, logTag, "InInvite >> Widget details not found for invite popup.", 1);
            }
            if (widgetSettings == null || widgetSettings.length() <= 0) {
                InviteLogger.log(LogLevel.WARN, logTag, "invite >> Campaign Rule not available.", 1);
                return;
            }
            // Converts seconds to milliseconds: a delay of 5 gives 5000.
            final int delay = widgetSettings.getInt("delay") * 1000;
            int noOfTimesValue = widgetSettings.getInt("no_of_times");
            int appLaunchesValue = widgetSettings.getInt("app_launches");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String todaysDate = sdf.format(new Date());
            String lastOpenedDate = prefs.getPreferences().getString("last_opened_date_" + campaignId, null);
            // On the first check of a new day (the yyyyMMdd string differs), the date is stored
            // and the campaign's show count resets to 0. This makes no_of_times a daily limit.
            if (lastOpenedDate == null || !lastOpenedDate.equals(todaysDate)) {
                prefs.putString("last_opened_date_" + campaignId, todaysDate);
                prefs.putInt("no_of_times_" + campaignId, 0);
            }
            int noOfTimesShown = prefs.getPreferences().getInt("no_of_times_" + campaignId, 0);
            int appLaunches = prefs.getPreferences().getInt("app_launches", 0);
            // Both limits must pass. With no_of_times 2, a count of 1 passes and 2 does not. With
            // app_launches 3, launch counts 0, 3 and 6 pass while 4 does not. The app_launches
            // count is only read here, never written.
            if (noOfTimesShown < noOfTimesValue && (appLaunches % appLaunchesValue) == 0) {
                // Copied into a local so the callback uses the id checked here, even if the field
                // changes later.
                int cmpgId = campaignId;
                CampaignManager.create(context).requestCampaign(campaignId, (cmpgData, status, msg) -> {
                    handleFetchResult(cmpgId, delay, prefs, cmpgData, status, msg);
                }, userDetails.optString("email"),userDetails.optString("mobile"));
            }
        } catch (Exception e) {
            InviteLogger.log(LogLevel.ERROR, logTag, "Error4 = " + e, 0);
        }
    }
}
