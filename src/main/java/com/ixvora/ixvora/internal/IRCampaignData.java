/*
 * Carries a campaign ID and a template ID set through a Builder, and converts a builder into a
 * JSONObject with the keys campaignID and templateID.
 */
package com.ixvora.ixvora.internal;

import androidx.annotation.Keep;

import org.json.JSONObject;

@Keep
public class IRCampaignData {

    int campaignID;
    final String TAG = "IR-CD";

    /**
     * Reads only the builder, not this instance, so an instance from the no-arg constructor can
     * make the call; a null builder yields null. Example: calling only setCampaignID(12) gives
     * {"campaignID":12,"templateID":0}, because unset ints stay 0.
     */
    public JSONObject inspectValues(IRCampaignData.Builder builder) {
        JSONObject campaignDataJsonObject = null;
        try{
            if (builder != null) {
                IRCampaignData irCampaignData = new IRCampaignData(builder);
                int campaignId = irCampaignData.getCampaignID();
                int templateId = irCampaignData.getTemplateID();
                campaignDataJsonObject = new JSONObject();
                campaignDataJsonObject.put("campaignID", campaignId);
                campaignDataJsonObject.put("templateID", templateId);
            }
        }
        catch(Exception e){
            InviteLogger.log(InviteLogger.LogLevel.ERROR,TAG,"Error1 = "+e,0);
        }
        return campaignDataJsonObject;
    }

    int templateID;

    /**
     * Copies both values, so later setter calls on the same builder leave an instance that was
     * already built unchanged.
     */
    private IRCampaignData(IRCampaignData.Builder builder) {
        this.campaignID = builder.campaignID;
        this.templateID = builder.templateID;
    }

    public IRCampaignData(){}
    int getCampaignID() {
        return this.campaignID;
    }

    int getTemplateID() {
        return this.templateID;
    }

    public static class Builder {
        private int campaignID;
        private int templateID;

        @Keep
        public Builder() {
        }

        @Keep
        public IRCampaignData build() {
            return new IRCampaignData(this);
        }

        @Keep
        public void setCampaignID(int campaignID) {
            this.campaignID = campaignID;
        }

        @Keep
        public void setTemplateID(int templateID) {
            this.templateID = templateID;
        }
    }
}
