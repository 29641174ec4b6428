/*
 * The host app of the invite SDK on a Robolectric device: its application class is
 * ReferralApplication, its manifest carries the SDK's meta-data (ixvora_bid, ixvora_bid_e of the
 * stand-in service), and the device has an android id and the Play Store (PlayInstallReferrerStandIn)
 * before the app starts.
 */
package app.referral.stub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.provider.Settings;

import app.referral.wrapper.ReferralApplication;

public class DeviceApplication extends ReferralApplication {
    public static final String ANDROID_ID = "5a1e0d7c9b3f2e41";

    @Override
    public void onCreate() {
        Bundle metaData = new Bundle();
        metaData.putInt("ixvora_bid", ReferralServiceStub.BID);
        metaData.putString("ixvora_bid_e", ReferralServiceStub.BID_KEY);
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData = metaData;
        // The android id is this fixed value on every run, unlike a device, where Android
        // generates it.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        PlayInstallReferrerStandIn.install(this);
        super.onCreate();
    }
}
