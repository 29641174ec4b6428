/*
 * Reads the library's settings from the app's manifest meta-data once, inside the constructor, and
 * exposes them through getters. Callers build a fresh instance each time they need a value, so
 * each read reflects the installed manifest.
 */
package com.ixvora.ixvora.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ManifestConfig {

    final String logTag = "IR-MW";
    /**
     * Taken from "ixvora_bid". Bundle.getInt yields 0 when the key is absent or does not hold an
     * int.
     */
    private int businessId = 0;
    /**
     * Taken from "ixvora_bid_e"; it stays null when the key is absent.
     */
    private String bidKey = null;
    /**
     * These defaults remain if the package lookup fails or the app has no meta-data: business id
     * 0, no key, and logging not disabled.
     */
    private String disableLog = "no";

    private void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    private void setDisableLog(String disableLog) {
        this.disableLog = disableLog;
    }

    private void setBidKey(String bidKey) {
        this.bidKey = bidKey;
    }

    public int getBusinessId() {
        return businessId;
    }

    public String getDisableLog() {
        return disableLog;
    }

    public String getBidKey() {
        return bidKey;

    }

    public ManifestConfig(Context context) {

        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // An app without meta-data has none: it reads as an empty bundle.
            Bundle bundle = app.metaData != null ? app.metaData : new Bundle();

            setBusinessId(bundle.getInt("ixvora_bid"));

            setBidKey(bundle.getString("ixvora_bid_e"));

             // A key that is present but null, empty or the literal text "null" keeps "no".
             // Example: "yes" is stored as is, while "" leaves "no".
             if(bundle.containsKey("ixvora_disable_log")) {

                 String disableLg = bundle.getString("ixvora_disable_log");

                 if(disableLg!=null && !disableLg.isEmpty() && !disableLg.equals("null"))
                 setDisableLog(bundle.getString("ixvora_disable_log"));

             }
              else
                 setDisableLog("no");


        } catch (PackageManager.NameNotFoundException e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
    }
}
