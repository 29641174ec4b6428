/*
 * Records that the app was updated: on each broadcast it reads the installed versionCode and
 * compares it with VER_CODE saved in the IxvoRa preferences. When the installed code is higher, it
 * sets IsUpdated to true and stores the new code.
 */
package com.ixvora.ixvora;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.ixvora.ixvora.internal.InviteLogger;

public class AppUpdateReceiver extends BroadcastReceiver {
    final String tag = "IR-AUR";
    @Override
    public void onReceive(Context context, Intent intent) {
        InviteLogger.log(InviteLogger.LogLevel.INFO,tag,"App Updating!!!",0);
        // This stays 1 if the package lookup fails; 1 is not greater than the default stored value
        // of 1, so nothing is written when no code was saved.
        int versionCode = 1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, tag, "Error1 = " + e, 0);
        }
        // Flag the app as updated when the installed version is newer than the stored one
        int oldVersion = context.getSharedPreferences("IxvoRa", Context.MODE_PRIVATE).getInt("VER_CODE", 1);
        // Example: with nothing stored and installed code 3, 3 > 1, so both keys are written; a
        // later broadcast with 3 sees 3 > 3 as false and leaves IsUpdated unchanged.
        if (versionCode > oldVersion) {
            SharedPreferences.Editor preferencesEditor = context.getSharedPreferences("IxvoRa", Context.MODE_PRIVATE).edit();
            preferencesEditor.putBoolean("IsUpdated", true);
            preferencesEditor.apply();
            preferencesEditor = context.getSharedPreferences("IxvoRa", Context.MODE_PRIVATE).edit();
            preferencesEditor.putInt("VER_CODE", versionCode);
            preferencesEditor.apply();
        }
    }
}
