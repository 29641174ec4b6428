/*
 * Declares the public referral API as an abstract class covering sharing, referrer codes, event
 * and invite tracking, campaigns, locale and clearing user details. Callers obtain an instance
 * only through the static getInstance, which delegates to ReferralApiImpl, so the concrete class
 * stays behind this type. Every member carries @Keep so code shrinking leaves the names callers
 * bind to intact.
 */
package com.ixvora.ixvora;

import android.content.Context;

import androidx.annotation.Keep;

import com.ixvora.ixvora.IRInterfaces.IRTrackReferrerCode;
import com.ixvora.ixvora.IRInterfaces.IRTrackingCallback;
import com.ixvora.ixvora.IRInterfaces.IxvoRaSharingInterface;
import com.ixvora.ixvora.internal.IRCampaignData;
import com.ixvora.ixvora.internal.IREventData;
import com.ixvora.ixvora.internal.IRUserData;

import app.referral.wrapper.ReferralApiImpl;

import callback.CampaignCallback;

import org.json.JSONObject;

public abstract class IxvoRaApi {

    /**
     * Takes builders rather than built objects; the data classes IRUserData and IRCampaignData
     * each have an inspectValues method that turns such a builder into a JSONObject, or returns
     * null when the builder is null.
     */
    @Keep
    public abstract void getSharingDetails(IxvoRaSharingInterface irCallback, IRUserData.Builder irUserDataBuilder, IRCampaignData.Builder irCampaignDataBuilder);

    @Keep
    public abstract void getReferrerCode(IRTrackReferrerCode trackReferrerCode);

    @Keep
    public abstract void onEventTrack(IRTrackingCallback trackingCallback);

    @Keep
    public abstract void setLocale(String countryCode);

    @Keep
    public abstract void clearUserDetails();

    @Keep
    public abstract void showWelcomeMessage();

    @Keep
    public abstract void trackInvite(String referCode, int trackingFlag);

    @Keep
    public abstract void tracking(IREventData.Builder irEventDataBuilder, IRUserData.Builder irUserDataBuilder);

    @Keep
    public abstract JSONObject getReferringParams();

    @Keep
    public abstract void campaignPopup(String render_to, IRUserData.Builder irUserDataBuilder, IRCampaignData.Builder irCampaignDataBuilder);

    @Keep
    public abstract void campaign(IRUserData.Builder irUserDataBuilder, IRCampaignData.Builder irCampaignDataBuilder, CampaignCallback callback);

    /**
     * Hands back whatever ReferralApiImpl.getInstance builds. Callers depend only on this
     * abstract type.
     */
    @Keep
    public static IxvoRaApi getInstance(Context context){
        return ReferralApiImpl.getInstance(context);
    }
}
