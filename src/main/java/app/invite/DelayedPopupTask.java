/*
 * Timer task that shows the invite popup scheduled after a successful first campaign fetch. It
 * posts to the given Handler because Timer runs tasks on its own background thread and dialogs
 * need the UI thread.
 */
package app.invite;

import android.os.Handler;

import java.util.TimerTask;

import org.json.JSONObject;

class DelayedPopupTask extends TimerTask {
    final int campaignId;
    final JSONObject popupData;
    final Handler handler;
    final InviteWidget widget;

    DelayedPopupTask(InviteWidget widget, Handler handler, int campaignId, JSONObject popupData) {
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
        handler.post(() -> {
            showPopup(campaignId, popupData);
        });
    }
}
