/*
 * One-method callback interface through which a bitmap load hands back its outcome.
 */
package callback;

import android.graphics.Bitmap;

/**
 * Receives the bitmap BitmapLoadTask loaded, or null when loading failed.
 */
public interface BitmapCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
