/*
 * Stand-in of the Play Store's install-referrer service on the Robolectric device: installs the
 * package com.android.vending with the service GetInstallReferrerService and binds it, so the
 * installreferrer library's real client connects and reads the referrer URL held here.
 */
package app.referral.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.shadows.ShadowPackageManager;

public final class PlayInstallReferrerStandIn extends IGetInstallReferrerService.Stub {
    /** The referrer of the click that led to the install, e.g. "utm_source=google-play&ir_ref=..". */
    public static volatile String referrerUrl = "";
    private final long installSeconds = System.currentTimeMillis() / 1000;

    @Override
    public Bundle c(Bundle request) {
        Bundle details = new Bundle();
        details.putString("install_referrer", referrerUrl);
        // The request is ignored and the times are fixed offsets, 60 and 30 seconds before this
        // object was made, where the Play Store reports the real click and install times.
        details.putLong("referrer_click_timestamp_seconds", installSeconds - 60);
        details.putLong("install_begin_timestamp_seconds", installSeconds - 30);
        details.putBoolean("google_play_instant", false);
        return details;
    }

    public static void install(Application application) {
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        vending.versionCode = 80837300;
        vending.applicationInfo = new ApplicationInfo();
        vending.applicationInfo.packageName = vending.packageName;
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        packageManager.installPackage(vending);
        ComponentName service = new ComponentName(vending.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(application).setComponentNameAndServiceForBindService(service, new PlayInstallReferrerStandIn());
        // As on a device, unbinding does not report a disconnect (the client would reconnect).
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
    }
}
