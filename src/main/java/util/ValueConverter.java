package util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvora.ixvora.internal.PreferenceStore;

import app.referral.util.ResourceReader;

/**
 * Builds the share icons of InviteShareFragment; resource lookups go through ResourceReader.
 */
public class ValueConverter {
    private final Context context;
    private final ResourceReader resourceReader;

    public ValueConverter(Context context) {
        this.context = context;
        this.resourceReader = new ResourceReader(context);
    }

    /**
     * The app's drawable of that name, 0 when it has none.
     */
    public int getResourceId(String name) {
        return resourceReader.getDrawable(name);
    }

    public int dpToPx(int dp) {
        return resourceReader.toPixels(dp);
    }

    public Typeface loadFont() {
        return resourceReader.getTypeface();
    }

    /**
     * An icon of the size "ir_sharing_icon_width" x "ir_sharing_icon_height" (default 40 dp), in
     * one of the three grid slots of a row.
     */
    public ImageView createImageView() {
        ImageView imageView = new ImageView(context);
        int width = dpToPx(resourceReader.readDimension("ir_sharing_icon_width", 40));
        int height = dpToPx(resourceReader.readDimension("ir_sharing_icon_height", 40));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height, 1);
        params.setMargins(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        imageView.setLayoutParams(params);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        return imageView;
    }

    /**
     * imageView, or a new icon when it is null, showing the drawable resource.
     */
    public ImageView getImageView(ImageView imageView, int resource) {
        ImageView icon = imageView != null ? imageView : createImageView();
        icon.setImageResource(resource);
        return icon;
    }

    /**
     * Remembers that a share screen could not store the user's details, for the next campaign
     * screen to show its server error view.
     */
    public void setErrorFlag(boolean error) {
        new PreferenceStore(context).putBoolean("ir_server_error", error);
    }
}
