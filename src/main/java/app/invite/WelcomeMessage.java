/*
 * Looks up a stored thank-you message on a background thread and shows it in a dialog on the main
 * thread. The message is read from PreferenceStore and removed. A per-referrer flag, set when the
 * dialog's close button is pressed, suppresses the dialog when the stored referrer matches the one
 * saved with the message.
 */
package app.invite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ixvora.ixvora.internal.InviteLogger;
import com.ixvora.ixvora.internal.InviteLogger.LogLevel;
import com.ixvora.ixvora.internal.PreferenceStore;

import app.referral.util.DeepLinkParser;
import app.referral.util.ResourceReader;

public class WelcomeMessage {
    Context context;
    PreferenceStore prefs;
    private String thankYouMessage = "";
    /**
     * Set only on the background thread, before the dialog is posted; false means the dialog may
     * show.
     */
    boolean alreadyShown = false;

    public WelcomeMessage(Context context) {
        this.context = context;
        this.prefs = new PreferenceStore(context);
    }

    public void showWelcomeMessage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls up to three times, sleeping one second after each miss, so the wait is at
                // most about three seconds. A message found on the second try is shown after about
                // one second.
                for(int i=0;i<3;i++) {
                    thankYouMessage = prefs.getPreferences().getString("thankYouMessage",null);
                    if (thankYouMessage!= null && !thankYouMessage.isEmpty()){
                        // Removing the key means a later call does not read the same message
                        // again.
                        prefs.remove("thankYouMessage");
                        break;
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // An interrupt only prints the trace, and polling goes on.
                            e.printStackTrace();
                        }
                    }
                }
                String referrer = prefs.getPreferences().getString("referrer",null);
                String refer = null;
                if (referrer != null) {
                    // Rebuilds the first three dash-separated parts. For example, "a-b-c-d" gives
                    // "a-b-c", which is compared with the stored referrer below; "a-b" stays "a-b".
                    String[] referrerArr = referrer.split("-");
                    for (int i = 0;i< Math.min(3, referrerArr.length);i++){
                        if (refer == null || refer.isEmpty()) {
                            refer = referrerArr[i];
                        } else {
                            refer = refer.concat("-" + referrerArr[i]);
                        }
                    }
                }
                DeepLinkParser deepLinkParser = new DeepLinkParser(context);
                // Uses the raw referrer, not the rebuilt refer. The result names the flag key that
                // is read below and written on close.
                String referrerInCustomer = deepLinkParser.splitPart(referrer,2,"-");

                String referrerInBusinessLocal = prefs.getPreferences().getString("irThankYouMsgReferrer",null);

                // The shown flag is checked only when the referrer saved for the message equals
                // refer. Otherwise alreadyShown stays false and the dialog can appear.
                if (referrerInBusinessLocal != null && !referrerInBusinessLocal.isEmpty()) {
                    if (referrerInBusinessLocal.equals(refer) ) {
                        alreadyShown = prefs.getPreferences().getBoolean("irIsWelcomeMsgShownAndClosed-" + referrerInCustomer, false);
                    }
                }

                if (!alreadyShown) {

                Handler mainHandler = new Handler(context.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread because the activity may have started
                        // finishing during the poll.
                        if ( thankYouMessage != null && !thankYouMessage.isEmpty() && !((Activity)context).isFinishing()) {
                            ViewGroup parent = new RelativeLayout(context);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            WebView webView = new WebView(context);
                            webView.loadDataWithBaseURL(null, thankYouMessage, "text/html", "UTF-8", null);
                            parent.addView(webView,layoutParams);

                            ResourceReader resourceReader = new ResourceReader(context);
                            resourceReader.init();
                            String close = resourceReader.getString("ir_alert_close_text","Close");

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setView(parent)
                                    .setPositiveButton(close, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Only this button sets the flag; closing the dialog
                                            // any other way leaves it unset.
                                            prefs.putBoolean("irIsWelcomeMsgShownAndClosed-" + referrerInCustomer,true);
                                            return;
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                };
                mainHandler.post(myRunnable);
                } else {
                    InviteLogger.log(LogLevel.INFO,"IR-WMA","Welcome message already shown once to the user with the current referrer..",0);
                }
            }
        }).start();
    }
}
