package com.ixvora.ixvora.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.referral.util.ResourceReader;

/**
 * The notice a campaign screen shows on top when the service's details could not be read or
 * stored.
 */
public class ServerErrorView {
    private final Activity activity;

    public ServerErrorView(Activity activity) {
        this.activity = activity;
    }

    public View createView() {
        ResourceReader reader = new ResourceReader(activity);
        TextView message = new TextView(activity);
        message.setText(reader.getString("ir_server_error_text", "Something went wrong. Please try again later."));
        message.setTextColor(Color.WHITE);
        message.setBackgroundColor(reader.getColor("ir_server_error_bg_color", "#C0392B"));
        message.setGravity(Gravity.CENTER);
        int padding = reader.toPixels(8);
        message.setPadding(padding, padding, padding, padding);
        message.setTypeface(reader.getTypeface());
        return message;
    }
}
