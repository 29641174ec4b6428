package com.ixvora.ixvora.internal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the service's campaign_data object (as cached in ir_user_<bid>.txt) into plain values for
 * the share data and the campaign screens. Absent keys read as "", 0 or null.
 */
public class CampaignParser {
    private static CampaignParser instance;
    private final String logTag = "IR-CP";

    private String campaignId, popupShareText, whatsappShareText, inviteMail, shareSubject;
    private String termsAndConditions, howItWorks, fbImage, popupDesc, showStatsView;
    private String homeHeadText, homeDescText, homeSimpleBanner;
    private String loginScreenData, shareScreenData;
    private JSONObject loginScreenJson, homeScreen, extraData;
    private JSONArray shareOptions;
    private int contactType, homeFormType;
    private boolean loginScreenEnabled, shareScreenEnabled;

    public CampaignParser() {
    }

    /**
     * One shared parser for the screens; each isValid call replaces all of its values.
     */
    public static synchronized CampaignParser getInstance() {
        if (instance == null) {
            instance = new CampaignParser();
        }
        return instance;
    }

    /**
     * Reads campaign. False, with nothing read, for null, empty or no "campaignID".
     */
    public synchronized boolean isValid(JSONObject campaign) {
        if (campaign == null || campaign.length() == 0 || !campaign.has("campaignID")) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Campaign data without campaignID.", 0);
            return false;
        }
        campaignId = campaign.optString("campaignID");
        popupShareText = campaign.optString("popup_shareText");
        whatsappShareText = campaign.optString("whatsapp_shareText");
        inviteMail = campaign.optString("inviteMail");
        shareSubject = campaign.optString("shareSubject");
        termsAndConditions = campaign.optString("tnc");
        howItWorks = campaign.optString("how_it_works");
        fbImage = campaign.optString("fb_image");
        popupDesc = campaign.optString("popup_desc");
        showStatsView = campaign.optString("showStatsView");
        contactType = campaign.optInt("login_type", 1);
        homeFormType = campaign.optInt("home_form_type");
        shareOptions = campaign.optJSONArray("shareOptions");
        if (shareOptions == null) {
            shareOptions = new JSONArray();
        }
        extraData = campaign.optJSONObject("extra_data");
        loginScreenEnabled = campaign.optInt("custom_login_screen") == 1;
        shareScreenEnabled = campaign.optInt("custom_share_screen") == 1;
        loginScreenData = campaign.optString("login_screen_data");
        shareScreenData = campaign.optString("share_screen_data");
        // Form type 0 carries login_description as text, any other type as an object.
        loginScreenJson = campaign.optJSONObject("login_description");
        homeScreen = campaign.optJSONObject("home_screen");
        homeHeadText = homeScreen != null ? homeScreen.optString("home_head_text") : "";
        homeDescText = homeScreen != null ? homeScreen.optString("home_desc_text") : "";
        homeSimpleBanner = homeScreen != null ? homeScreen.optString("home_simple_banner") : "";
        return true;
    }

    public String getCampaignIdString() {
        return campaignId;
    }

    public String getPopupShareText() {
        return popupShareText;
    }

    public String getWhatsappShareText() {
        return whatsappShareText;
    }

    public String getInviteMail() {
        return inviteMail;
    }

    public String getShareSubject() {
        return shareSubject;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public String getHowItWorks() {
        return howItWorks;
    }

    public String getFbImage() {
        return fbImage;
    }

    public String getPopupDesc() {
        return popupDesc;
    }

    public String getShowStatsView() {
        return showStatsView;
    }

    /**
     * The campaign's login_type: 2 is mobile, any other value email.
     */
    public int getContactType() {
        return contactType;
    }

    public int getHomeFormType() {
        return homeFormType;
    }

    /**
     * Channel ids such as "13" for WhatsApp and "9" for the referral link box.
     */
    public JSONArray getShareOptions() {
        return shareOptions;
    }

    public JSONObject getExtraData() {
        return extraData;
    }

    public boolean isLoginScreenEnabled() {
        return loginScreenEnabled;
    }

    public boolean isShareScreenEnabled() {
        return shareScreenEnabled;
    }

    public String getLoginScreenData() {
        return loginScreenData;
    }

    public String getShareScreenData() {
        return shareScreenData;
    }

    public JSONObject getLoginScreenJson() {
        return loginScreenJson;
    }

    public String getLoginHeading() {
        return loginScreenJson != null ? loginScreenJson.optString("head_text") : "";
    }

    public String getLoginDescription() {
        return loginScreenJson != null ? loginScreenJson.optString("desc_text") : "";
    }

    public String getLoginBanner() {
        return loginScreenJson != null ? loginScreenJson.optString("simple_banner") : "";
    }

    public JSONObject getHomeScreen() {
        return homeScreen;
    }

    public String getHomeHeadText() {
        return homeHeadText;
    }

    public String getHomeDescText() {
        return homeDescText;
    }

    public String getHomeSimpleBanner() {
        return homeSimpleBanner;
    }
}
