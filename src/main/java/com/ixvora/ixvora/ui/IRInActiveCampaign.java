package com.ixvora.ixvora.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.referral.util.ResourceReader;

/**
 * The screen for an inactive campaign (intent extra "campaignID"): a notice and a close button.
 */
public class IRInActiveCampaign extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResourceReader reader = new ResourceReader(this);
        int padding = reader.toPixels(16);

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setPadding(padding, padding, padding, padding);
        reader.applyTheme(rootLayout);

        TextView message = new TextView(this);
        message.setText(reader.getString("ir_inactive_campaign_text", "This campaign is no longer active."));
        message.setTextColor(reader.getColor("ir_inactive_campaign_text_color", "#000000"));
        message.setTextSize(reader.getFloat("ir_inactive_campaign_text_size", 16));
        message.setTypeface(reader.getTypeface());
        message.setGravity(Gravity.CENTER);
        rootLayout.addView(message);

        Button close = new Button(this);
        close.setText(reader.getString("ir_alert_close_text", "Close"));
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(reader.getColor("ir_login_form_register_btn_bg_color", "#4cae4c"));
        close.setOnClickListener(view -> finish());
        rootLayout.addView(close);

        setContentView(rootLayout);
    }
}
