/*
 * Builds a share-only version of the referral page: the same banner, optional referral-link row,
 * share icons, stats label and footer as FriendInvitePage, but with no friend form. loadAndBuild
 * creates the view builder and the resource reader, copies the values the builder read from the
 * Bundle into fields, then calls buildView. buildView stacks the views inside a ScrollView and
 * makes the passed layout the activity's content.
 */
package app.referral.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;

import java.util.ArrayList;

import app.invite.InviteShareFragment;

import app.referral.util.ResourceReader;

public class SharePanel {
    /**
     * These fields stay unset until loadAndBuild fills them after readBundle succeeds, and
     * buildView depends on that.
     */
    int sharingMode;
    ResourceReader theme;
    ReferralViewBuilder viewBuilder;
    String inviteHint, referralLink, whatsappText, bottomLabel, title, subtitle, buttonLabel;
    String footerLink, footerLabel, popupShareText, linkHint, shareSubject, inviteMail;
    int userId, campaignId;
    ArrayList<String> shareChannels;
    Activity activity;

    public SharePanel(Activity activity) {
        this.activity = activity;
    }

    /**
     * Same build order as FriendInvitePage.buildView, except the link row comes from
     * createLinkLayout and the share buttons from buildIconLayout, instead of the copy and row
     * layouts.
     */
    public void buildView(LinearLayout linearLayout) {

        ScrollView contentScroller = viewBuilder.createScrollView();
        linearLayout.addView(contentScroller);

        LinearLayout mainLayout = new LinearLayout(activity);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentScroller.addView(mainLayout);

        WebView bannerView = viewBuilder.createWebView();
        theme.loadWebContent(sharingMode, title, subtitle, buttonLabel, bannerView, linkHint);

        mainLayout.addView(bannerView);

        theme.finishSetup();

        // The link row needs channel "9" enabled and a non-empty link.
        if (shareChannels.contains("9") && referralLink != null && !referralLink.isEmpty()) {
            mainLayout.addView(new ReferralLinkView(activity, referralLink, inviteHint, shareSubject, campaignId).createLinkLayout());
        }

        Bundle iconData = new Bundle();
        iconData.putInt("userID", userId);
        iconData.putInt("campaignID", campaignId);
        iconData.putString("referral_link", referralLink);
        iconData.putString("popup_shareText", popupShareText);
        iconData.putString("inviteMail", inviteMail);
        iconData.putString("whatsp_txt", whatsappText);
        iconData.putString("shareSubject", shareSubject);
        // A null result from buildIconLayout leaves out the icon block.
        View iconView = new InviteShareFragment(activity, shareChannels, iconData).buildIconLayout();
        if (iconView != null) {
            mainLayout.addView(iconView);
        }

        // The stats label is added straight to mainLayout here, with no separate bottom layout or
        // background colour.
        viewBuilder.addStatsLabel(mainLayout, bottomLabel);

        LinearLayout footerLayout = new LinearLayout(activity);
        footerLayout.setOrientation(LinearLayout.HORIZONTAL);
        footerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        footerLayout.setWeightSum(2);
        mainLayout.addView(footerLayout);
        if (!TextUtils.isEmpty(footerLabel)) {
            footerLayout.addView(viewBuilder.createTncLabel(footerLabel));
        }
        // The separator appears only between two present footer labels.
        if (!TextUtils.isEmpty(footerLabel) && !TextUtils.isEmpty(footerLink)) {
            footerLayout.addView(viewBuilder.createSeparatorView());
        }
        if (!TextUtils.isEmpty(footerLink)) {
            footerLayout.addView(viewBuilder.createHowItWorksLabel(footerLink));
        }

        activity.setContentView(linearLayout);
    }

    /**
     * There is no try/catch here, so an exception reaches the caller and the activity is not
     * finished. If readBundle returns false, nothing is built.
     */
    public void loadAndBuild(Bundle data, LinearLayout mainLayout) {

        // The builder and reader are created before the Bundle is read, because buildView uses
        // both.
        viewBuilder = new ReferralViewBuilder(activity);
        theme = new ResourceReader(activity);

        if (viewBuilder.readBundle(data)) {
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
            bottomLabel = viewBuilder.getShowStatsView();
            footerLink = viewBuilder.getHiwText();
            footerLabel = viewBuilder.getTncText();
            buildView(mainLayout);
        }
    }
}
