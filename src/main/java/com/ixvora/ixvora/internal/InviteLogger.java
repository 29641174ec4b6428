/*
 * Filters and prints the library's diagnostic messages. log hands off to logInternal, which uses
 * the mode and, for mode 0, the manifest setting and the app's debuggable flag to decide whether
 * to print. LogLevel.print then maps each level to the matching android.util.Log call.
 */
package com.ixvora.ixvora.internal;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import app.referral.wrapper.ReferralApiImpl;

/**
 * Writes every message under the one Android tag "IxvoRa", with the caller's tag in
 * braces, e.g. "{IR-HC} Error1 = ...".
 */
public abstract class InviteLogger {

    // mode 1 always prints; mode 0 prints only when logging is enabled in the manifest and the app is debuggable
    public static void log(LogLevel level, String TAG, String message, int mode) {
        logInternal(level, TAG, message, mode);
    }

    /**
     * Modes other than 0 and 1 print nothing. Mode 0 rereads the manifest through
     * ReferralApiImpl's context on every call. Failures inside that path are logged under "IR-L"
     * instead of the message, and only an exception escaping to the outer catch prints the message
     * anyway.
     */
    private static void logInternal(LogLevel level, String TAG, String message, int mode) {

        try {
            if (mode == 1) {
                level.print(TAG, message);
            } else if (mode == 0) {
                try {
                    ManifestConfig manifestConfig = new ManifestConfig(ReferralApiImpl.getContext());
                    // Only the exact value "no" lets messages through. ManifestConfig reports "no"
                    // when the key is absent, so an app without it still logs in debuggable
                    // builds.
                    if(manifestConfig.getDisableLog() != null && manifestConfig.getDisableLog().equals("no")) {
                        try {
                            // FLAG_DEBUGGABLE is clear in release builds, so mode-0 messages never
                            // appear there.
                            if (0 != (ReferralApiImpl.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                                level.print(TAG, message);
                            }
                        } catch (Exception e) {
                           Log.e("IR-L","Error1 = " + e);
                        }
                    }
                } catch (Exception e) {
                    Log.e("IR-L","Error2 = " + e);
                }
            }
        } catch (Exception e) {
            level.print(TAG, message);

        }

    }

    public enum LogLevel {
        ERROR, INFO, VERBOSE, DEBUG, WARN, WTF;

        /**
         * Each of the six levels has its own case, so no message falls through unprinted.
         */
        private void print(String TAG, String message) {
            switch (this) {
                case WTF:
                    Log.wtf("IxvoRa", "{" + TAG + "} " + message);
                    break;
                case INFO:
                    Log.i("IxvoRa", "{" +TAG+ "} "+message);
                    break;
                case WARN:
                    Log.w("IxvoRa", "{" + TAG + "} " + message);
                    break;
                case DEBUG:
                    Log.d("IxvoRa", "{" + TAG + "} " + message);
                    break;
                case ERROR:
                    Log.e("IxvoRa", "{" + TAG + "} " + message);
                    break;
                case VERBOSE:
                    Log.v("IxvoRa", "{" + TAG + "} " + message);
                    break;
            }
        }

    }
}
