/*
 * Builds a scrolling referral page that offers share options and also lets the user submit a
 * friend's name, email and mobile number. loadAndBuild creates the view builder and the resource
 * reader, copies the campaign values the builder read from the Bundle into fields, and then calls
 * buildView. buildView stacks a web banner, an optional referral-link copy row, share buttons, the
 * friend form and a footer, and finally sets the root layout as the activity's content. The submit
 * button calls submitFriendForm, which checks the fields and then either sends a
 * ReferralSubmitRequest or shows an error message.
 */
package app.referral.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.ixvora.ixvora.internal.InviteLogger;

import java.util.ArrayList;

import tracking.ReferralSubmitRequest;

import app.invite.InviteShareFragment;

import app.referral.util.DeepLinkParser;
import app.referral.util.ResourceReader;

public class FriendInvitePage {
    /**
     * Every field below except activity and logTag stays unset until loadAndBuild copies it from
     * viewBuilder after a successful readBundle. buildView reads these fields and assumes that
     * copy has already happened.
     */
    int sharingMode;
    ResourceReader theme;
    ReferralViewBuilder viewBuilder;

    Activity activity;
    int userId, campaignId;
    String referralLink, whatsappText, bottomLabel, footerLink, footerLabel, popupShareText;

    /**
     * Tag passed to InviteLogger for both of the errors this class logs.
     */
    private final String logTag = "IR-SD";

    String title, subtitle, buttonLabel, linkHint, shareSubject, inviteHint, inviteMail;
    /**
     * Channel codes held as strings. buildView checks the list for "9" to decide on the
     * referral-link copy row and passes the whole list to InviteShareFragment, so it must be
     * non-null when buildView runs.
     */
    ArrayList<String> shareChannels;

    public FriendInvitePage(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reads the three form fields and checks them. On success it sends one ReferralSubmitRequest
     * with the raw strings plus the page's campaignId and userId; otherwise it shows a failure
     * message through DeepLinkParser. Nothing is cleared or disabled afterwards, so each tap can
     * submit again.
     */
    private void submitFriendForm(TextInputEditText nameInput, TextInputEditText emailInput, TextInputEditText mobileInput, int mobieNoDigitLimit, View view) {
        // String.valueOf turns a null Editable into the text "null", which is why the checks below
        // compare against that string.
        String name = String.valueOf(nameInput.getText());
        String email = String.valueOf(emailInput.getText());
        String mobile = String.valueOf(mobileInput.getText());
        DeepLinkParser deepLinkParser = new DeepLinkParser(activity);
        // A valid email or a valid mobile number is required; a filled field must be valid
        boolean isValid = true;
        boolean isEmailValid;
        boolean isEmailEmpty;
        // An empty email is tracked separately, so a blank email field does not block a valid
        // mobile number.
        if (!email.isEmpty()) {
            isEmailValid = !email.equals("null") && Patterns.EMAIL_ADDRESS.matcher(email).matches();
            isEmailEmpty = false;
        } else {
            isEmailValid = false;
            isEmailEmpty = true;
        }
        if (!mobile.isEmpty()) {
            // The input filter set in buildView caps the mobile field at mobieNoDigitLimit
            // characters. Combined with this length check, a number is accepted only at exactly
            // that length, for example 10 with the default limit.
            if (mobile.equals("null") || (Patterns.PHONE.matcher(mobile).matches() && mobile.length() >= mobieNoDigitLimit)) {
                if (!isEmailEmpty) {
                    isValid = isEmailValid;
                }
            } else {
                isValid = false;
            }
        } else if (!isEmailValid) {
            isValid = false;
        }
        if (isValid) {
            new ReferralSubmitRequest(email, name, campaignId, mobile, userId).submit();
        } else {
            deepLinkParser.showMessage("Incorrect EmailID or Mobile Number", "fail");
        }
    }

    /**
     * Builds the full page into rootLayout from top to bottom, then installs rootLayout as the
     * activity's content view. Callers should go through loadAndBuild so that viewBuilder, theme
     * and the data fields are set first.
     */
    public void buildView(LinearLayout rootLayout) {
        ScrollView scrollView = viewBuilder.createScrollView();
        rootLayout.addView(scrollView);
        LinearLayout contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollView.addView(contentLayout);
        WebView webView = viewBuilder.createWebView();
        // The banner content is loaded through theme, with sharingMode as the first argument.
        // finishSetup is called only after the WebView has been added to the layout.
        theme.loadWebContent(sharingMode, title, subtitle, buttonLabel, webView, linkHint);
        contentLayout.addView(webView);
        theme.finishSetup();
        // The copy row appears only when channel "9" is enabled and there is an actual link to
        // copy.
        if (shareChannels.contains("9") && referralLink != null && !referralLink.isEmpty()) {
            contentLayout.addView(new ReferralLinkView(activity, referralLink, inviteHint, shareSubject, campaignId).createCopyLayout());
        }
        TextView shareLabel = new TextView(activity);
        MarginLayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Every size and style comes from a theme lookup with an inline default. Dimension values
        // pass through toPixels before being used as margins; for example, the default 20 for the
        // bottom margin goes through toPixels rather than being set directly.
        labelParams.setMargins(theme.toPixels(theme.readDimension("ir_sharing_view_label_left_margin", 0)), theme.toPixels(theme.readDimension("ir_sharing_view_label_top_margin", 0)), theme.toPixels(theme.readDimension("ir_sharing_view_label_right_margin", 0)), theme.toPixels(theme.readDimension("ir_sharing_view_label_bottom_margin", 20)));
        shareLabel.setLayoutParams(labelParams);
        shareLabel.setText(theme.getString("ir_sharing_view_label", "REFER THROUGH ANY OF THESE!"));
        shareLabel.setTypeface(theme.getTypeface(), theme.getInt("ir_sharing_view_label_text_style", Typeface.BOLD));
        shareLabel.setTextColor(theme.getColor("ir_sharing_view_label_text_color", "#000000"));
        shareLabel.setTextSize(theme.getFloat("ir_sharing_view_label_text_size", 15));
        contentLayout.addView(shareLabel);
        // Share data for the channel buttons is handed over in this Bundle under fixed keys.
        // String values may be null when the builder had none.
        Bundle bundle = new Bundle();
        bundle.putInt("userID", userId);
        bundle.putInt("campaignID", campaignId);
        bundle.putString("referral_link", referralLink);
        bundle.putString("popup_shareText", popupShareText);
        bundle.putString("inviteMail", inviteMail);
        bundle.putString("whatsp_txt", whatsappText);
        bundle.putString("shareSubject", shareSubject);
        View row = new InviteShareFragment(activity, shareChannels, bundle).buildRowLayout();
        // buildRowLayout may return null, in which case the page simply has no share row.
        if (row != null) {
            contentLayout.addView(row);
        }
        LinearLayout formLayout = new LinearLayout(activity);
        MarginLayoutParams formParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        formParams.topMargin = theme.toPixels(theme.readDimension("ir_friend_form_top_margin", 20));
        formParams.leftMargin = theme.toPixels(theme.readDimension("ir_friend_form_left_margin", 30));
        formParams.rightMargin = theme.toPixels(theme.readDimension("ir_friend_form_right_margin", 30));
        formParams.bottomMargin = theme.toPixels(theme.readDimension("ir_friend_form_bottom_margin", 0));
        formLayout.setLayoutParams(formParams);
        formLayout.setOrientation(LinearLayout.VERTICAL);
        formLayout.setGravity(Gravity.CENTER);
        contentLayout.addView(formLayout);
        TextView formLabel = new TextView(activity);
        formLabel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        formLabel.setText(theme.getString("ir_friend_form_label", "Enter your friend's details"));
        formLabel.setTypeface(theme.getTypeface(), theme.getInt("ir_friend_form_label_text_style", Typeface.BOLD));
        formLabel.setTextColor(theme.getColor("ir_friend_form_label_text_color", "#000000"));
        formLabel.setTextSize(theme.getFloat("ir_friend_form_label_text_size", 17));
        formLayout.addView(formLabel);
        formLabel.setGravity(Gravity.CENTER);
        // One GradientDrawable instance backs all three input fields, so a change to it shows on
        // each of them.
        GradientDrawable fieldBackground = new GradientDrawable();
        fieldBackground.setCornerRadius(theme.toPixels(theme.readDimension("ir_friend_form_label_field_border_corner_radius", 7)));
        fieldBackground.setStroke(theme.toPixels(theme.readDimension("ir_friend_form_label_field_border_width", 1)), theme.getColor("ir_friend_form_label_field_border_color", "#000000"));
        int fieldPadding = theme.toPixels(theme.readDimension("ir_friend_form_label_field_padding", 10));
        TextInputEditText nameInput = new TextInputEditText(activity);
        MarginLayoutParams nameParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = theme.toPixels(theme.readDimension("ir_friend_form_label_name_field_top_margin", 20));
        nameInput.setLayoutParams(nameParams);
        nameInput.setHint(theme.getString("ir_friend_form_label_name_field_hint", "Name"));
        nameInput.setTextSize(theme.getFloat("ir_friend_form_label_field_text_size", 14));
        nameInput.setPadding(fieldPadding, fieldPadding, fieldPadding, fieldPadding);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        nameInput.setHintTextColor(theme.getColor("ir_friend_form_label_field_hint_color", "#aaaaaa"));
        nameInput.setBackground(fieldBackground);
        formLayout.addView(nameInput);
        TextInputEditText emailInput = new TextInputEditText(activity);
        MarginLayoutParams emailParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        emailParams.topMargin = theme.toPixels(theme.readDimension("ir_friend_form_label_email_field_top_margin", 16));
        emailInput.setLayoutParams(emailParams);
        emailInput.setHint(theme.getString("ir_friend_form_label_email_field_hint", "Email"));
        emailInput.setTextSize(theme.getFloat("ir_friend_form_label_field_text_size", 14));
        emailInput.setPadding(fieldPadding, fieldPadding, fieldPadding, fieldPadding);
        emailInput.setHintTextColor(theme.getColor("ir_friend_form_label_field_hint_color", "#aaaaaa"));
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setBackground(fieldBackground);
        formLayout.addView(emailInput);
        TextInputEditText mobileInput = new TextInputEditText(activity);
        MarginLayoutParams mobileParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mobileParams.topMargin = theme.toPixels(theme.readDimension("ir_friend_form_label_mobile_field_top_margin", 16));
        mobileInput.setLayoutParams(mobileParams);
        mobileInput.setHint(theme.getString("ir_friend_form_label_mobile_field_hint", "Mobile"));
        mobileInput.setTextSize(theme.getFloat("ir_friend_form_label_field_text_size", 14));
        mobileInput.setPadding(fieldPadding, fieldPadding, fieldPadding, fieldPadding);
        mobileInput.setInputType(InputType.TYPE_CLASS_PHONE);
        mobileInput.setHintTextColor(theme.getColor("ir_friend_form_label_field_hint_color", "#aaaaaa"));
        mobileInput.setBackground(fieldBackground);
        // The same limit drives both this field's length filter and the minimum length checked in
        // submitFriendForm, so both stay tied to this one value.
        final int mobieNoDigitLimit = theme.getInt("ir_MobieNoDigitLimit", 10);
        mobileInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mobieNoDigitLimit)});
        formLayout.addView(mobileInput);
        // If building the submit button throws, the error is logged and the button is left out,
        // but the rest of the page is still built and shown.
        try {
            GradientDrawable buttonBackground = new GradientDrawable();
            buttonBackground.setCornerRadius(theme.toPixels(theme.readDimension("ir_friend_form_label_submit_btn_border_corner_radius", 30)));
            buttonBackground.setColor(theme.getColor("ir_statusBarColor", "#4cae4c"));
            buttonBackground.setStroke(theme.toPixels(theme.readDimension("ir_friend_form_label_submit_btn_border_width", 1)), theme.getColor("ir_friend_form_label_submit_btn_border_color", "#00A300"));
            Button button = new Button(activity);
            MarginLayoutParams buttonParams = new LayoutParams(theme.toPixels(theme.readDimension("ir_friend_form_label_submit_btn_width", 160)), theme.toPixels(theme.readDimension("ir_friend_form_label_submit_btn_height", 40)));
            buttonParams.topMargin = theme.toPixels(theme.readDimension("ir_friend_form_label_submit_btn_top_margin", 18));
            buttonParams.bottomMargin = theme.toPixels(theme.readDimension("ir_friend_form_label_submit_btn_bottom_margin", 0));
            buttonParams.leftMargin = theme.toPixels(theme.readDimension("ir_friend_form_label_submit_btn_left_margin", 0));
            buttonParams.rightMargin = theme.toPixels(theme.readDimension("ir_friend_form_label_submit_btn_right_margin", 0));
            button.setLayoutParams(buttonParams);
            button.setText(theme.getString("ir_friend_form_label_submit_btn_text", "Submit"));
            button.setTextColor(theme.getColor("ir_friend_form_label_submit_btn_text_color", "#FFFFFF"));
            button.setTextSize(theme.getFloat("ir_friend_form_label_submit_btn_text_size", 14));
            button.setBackground(buttonBackground);
            formLayout.addView(button);
            // The listener captures the three inputs and the limit, so validation reads whatever
            // the fields hold at the moment of the tap.
            button.setOnClickListener(view -> {
                FriendInvitePage.this.submitFriendForm(nameInput, emailInput, mobileInput, mobieNoDigitLimit, view);
            });
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error = " + e, 0);
        }
        LinearLayout bottomLayout = new LinearLayout(activity);
        MarginLayoutParams bottomParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomParams.topMargin = theme.toPixels(theme.readDimension("ir_bottom_layout_top_margin", 18));
        bottomLayout.setLayoutParams(bottomParams);
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        bottomLayout.setGravity(Gravity.CENTER);
        bottomLayout.setBackgroundColor(theme.getColor("ir_bottom_layout_background_color", "#F5F5F5"));
        contentLayout.addView(bottomLayout);
        // The stats label goes into the bottom area before the footer row, so it sits above the
        // links.
        viewBuilder.addStatsLabel(bottomLayout, bottomLabel);
        LinearLayout footerLayout = new LinearLayout(activity);
        footerLayout.setOrientation(LinearLayout.HORIZONTAL);
        footerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        footerLayout.setWeightSum(2.0f);
        bottomLayout.addView(footerLayout);
        // The footer shows the terms label, the how-it-works label, or both. The separator is
        // added only when both texts are present, so a lone label gets no stray divider.
        if (!TextUtils.isEmpty(footerLabel)) {
            footerLayout.addView(viewBuilder.createTncLabel(footerLabel));
        }
        if (!TextUtils.isEmpty(footerLabel) && !TextUtils.isEmpty(footerLink)) {
            footerLayout.addView(viewBuilder.createSeparatorView());
        }
        if (!TextUtils.isEmpty(footerLink)) {
            footerLayout.addView(viewBuilder.createHowItWorksLabel(footerLink));
        }
        // Called last, after the whole view tree is assembled.
        activity.setContentView(rootLayout);
    }

    /**
     * Creates a fresh viewBuilder and theme, then reads the Bundle. Only if readBundle returns
     * true does it copy every value into fields and build the page; a false result sets no content
     * here. Any exception inside the try, including one thrown from buildView, is logged and
     * finishes the activity.
     */
    public void loadAndBuild(Bundle bundle, LinearLayout rootLayout) {
        viewBuilder = new ReferralViewBuilder(activity);
        theme = new ResourceReader(activity);
        try {
            if (viewBuilder.readBundle(bundle)) {
                sharingMode = viewBuilder.getHomeFormType();
                title = viewBuilder.getSimpleBanner();
                subtitle = viewBuilder.getHeadText();
                buttonLabel = viewBuilder.getDescText();
                linkHint = viewBuilder.getPopupDesc();
                shareChannels = viewBuilder.getShareBtnList();
                shareSubject = viewBuilder.getShareSubject();
                inviteHint = viewBuilder.getMoreShareText();
                referralLink = viewBuilder.getReferralLink();
                campaignId = viewBuilder.getCampaignId();
                userId = viewBuilder.getUserId();
                popupShareText = viewBuilder.getPopupShareText();
                inviteMail = viewBuilder.getInviteMail();
                whatsappText = viewBuilder.getWhatsappText();
                // This value becomes the text later given to addStatsLabel.
                bottomLabel = viewBuilder.getShowStatsView();
                footerLink = viewBuilder.getHiwText();
                footerLabel = viewBuilder.getTncText();
                buildView(rootLayout);
            }
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error = " + e, 0);
            activity.finish();
        }
    }
}
