/*
 * Timer task for the popup scheduled after the retry fetch in InviteWidget. Apart from using an
 * anonymous Runnable, it does the same as DelayedPopupTask.
 */
package app.invite;

import android.os.Handler;

import java.util.TimerTask;

import org.json.JSONObject;

class ScheduledPopupTask extends TimerTask {
    final int campaignId;
    final JSONObject popupData;
    final Handler handler;
    final InviteWidget widget;

    ScheduledPopupTask(InviteWidget widget, Handler handler, int campaignId, JSONObject popupData) {
        this.widget = widget;
        this.handler = handler;
        this.campaignId = campaignId;
        this.popupData = popupData;
    }

    private void showPopup(int campaignId, JSONObject popupData) {
        widget.showPopup(campaignId,popupData);
    }

    @Override
    public void run() {
        // Timer runs this off the UI thread, so the dialog work is posted to the handler, which
        // InviteWidget binds to the main looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showPopup(campaignId, popupData);
            }
        });
    }
}
