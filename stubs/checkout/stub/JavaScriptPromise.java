/*
 * Keeps how a module settled a promise for tests: resolve stores the value, each reject overload a
 * "code: message" text; userInfo is dropped and later calls overwrite earlier ones.
 */
package checkout.stub;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/**
 * Stand-in for the JavaScript promise that React Native hands a @ReactMethod (its own one needs
 * the native bridge): keeps what the module settled it with.
 */
public final class JavaScriptPromise implements Promise {
    public boolean settled;
    public Object value;
    public String rejection;

    @Override
    public void resolve(Object value) {
        settled = true;
        this.value = value;
    }

    private void rejected(String code, String message, Throwable throwable) {
        settled = true;
        rejection = code + ": " + (message != null ? message : throwable != null ? throwable.getMessage() : null);
    }

    @Override
    public void reject(String code, String message) {
        rejected(code, message, null);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        rejected(code, null, throwable);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        rejected(code, message, throwable);
    }

    @Override
    public void reject(Throwable throwable) {
        rejected(null, null, throwable);
    }

    @Override
    public void reject(Throwable throwable, WritableMap userInfo) {
        rejected(null, null, throwable);
    }

    @Override
    public void reject(String code, WritableMap userInfo) {
        rejected(code, null, null);
    }

    @Override
    public void reject(String code, Throwable throwable, WritableMap userInfo) {
        rejected(code, null, throwable);
    }

    @Override
    public void reject(String code, String message, WritableMap userInfo) {
        rejected(code, message, null);
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        rejected(code, message, throwable);
    }

    @Override
    public void reject(String message) {
        rejected(null, message, null);
    }
}
