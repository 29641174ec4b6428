/*
 * Reads and writes single values in the app's private preferences. Every writer opens the file,
 * edits one key and applies it, logging under "IR-PM" instead of throwing on failure.
 * getPreferences is the only read path.
 */
package com.ixvora.ixvora.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Thin wrapper over the app-private SharedPreferences file "IxvoRa".
 */
public class PreferenceStore {
    private final String logTag = "IR-PM";
    Context context;
    public PreferenceStore(Context context) {
        this.context = context;
    }

    /**
     * Android returns the same SharedPreferences instance for a given name within a process, so
     * reopening on every call is cheap.
     */
    private SharedPreferences openPreferences() {
        return context.getSharedPreferences("IxvoRa", Context.MODE_PRIVATE);
    }

    /**
     * The class has no typed getters, so callers read values through the SharedPreferences object
     * returned here.
     */
    public SharedPreferences getPreferences() {
        return openPreferences();
    }



    public void remove(String name) {
        try {
            // apply updates memory at once and writes to disk asynchronously, so the call reports
            // no result. Removing a missing key is a no-op.
            openPreferences().edit().remove(name).apply();
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
        }
    }

    /**
     * Each put starts its own editor, so two consecutive puts are two separate apply calls rather
     * than one batch.
     */
    public void putInt(String name,int value) {
        try {
            openPreferences().edit().putInt(name, value).apply();
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }
    }

    public void putLong(String name, long value) {
        try {
            openPreferences().edit().putLong(name, value).apply();
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
        }
    }

    public void putString(String name, String value) {
        try {
            openPreferences().edit().putString(name, value).apply();
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
    }

    public void putBoolean(String name, boolean value) {
        try {
            openPreferences().edit().putBoolean(name, value).apply();
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
        }
    }
}
