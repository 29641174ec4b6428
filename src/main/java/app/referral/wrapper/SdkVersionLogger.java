/*
 * Writes a fixed SDK version line to the SDK logger at INFO level each time runFirstLaunchSetup
 * starts.
 */
package app.referral.wrapper;

import com.ixvora.ixvora.internal.InviteLogger;

public abstract class SdkVersionLogger {
    static void logSdkVersion() {
        InviteLogger.log(InviteLogger.LogLevel.INFO, "IR-VD", "!SDK-VERSION! :: ixvora: v1.2.0.6", 1);
    }
}
