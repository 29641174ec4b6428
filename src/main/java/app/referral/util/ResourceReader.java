/*
 * Reads the host app's optional "ir_" resources by name for the campaign screens, falling back to
 * caller-supplied defaults, and paints screens from them. Ids are always looked up in the app's
 * own resources, but values come from the resources init built, so they follow the custom locale.
 * init runs at construction and must be run again after "ir_custom_locale" changes. Colours accept
 * resource names or colour text with chained fallbacks, and dimensions come back in dp or sp. The
 * last methods read and flip static flags on ReferralApiImpl that are shared by every instance.
 */
package app.referral.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;

import com.ixvora.ixvora.internal.InviteLogger;
import com.ixvora.ixvora.internal.PreferenceStore;

import java.util.Locale;

import app.referral.wrapper.ReferralApiImpl;

import org.json.JSONObject;

/**
 * Looks up the app's "ir_" resources by name, each with the caller's default when the app has
 * none. Strings follow the locale set with setLocale ("ir_custom_locale").
 */
public class ResourceReader {
    private final String logTag = "IR-RR";
    private final Context context;
    private final PreferenceStore preferenceStore;
    private Resources resources;

    public ResourceReader(Context context) {
        this.context = context;
        this.preferenceStore = new PreferenceStore(context);
        init();
    }

    /**
     * Loads the resources for the stored custom locale, e.g. "fr" or "pt-BR"; without one, the
     * app's own.
     */
    public void init() {
        resources = context.getResources();
        String locale = preferenceStore.getPreferences().getString("ir_custom_locale", null);
        if (locale != null && !locale.isEmpty()) {
            // The copy keeps the rest of the app's configuration and changes only the locale. An
            // underscore form such as "pt_BR" is rewritten to "pt-BR", because forLanguageTag
            // reads the region only after a hyphen.
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(Locale.forLanguageTag(locale.replace('_', '-')));
            resources = context.createConfigurationContext(configuration).getResources();
        }
    }

    private int getId(String name, String type) {
        // Resource ids do not depend on locale, so the plain resources serve for lookup; 0 means
        // no such resource, and a null name never matches.
        return name == null ? 0 : context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public String getString(String name, String defaultValue) {
        int id = getId(name, "string");
        // The text comes from the locale-adjusted resources, e.g. the French string when the
        // custom locale is "fr".
        return id != 0 ? resources.getString(id) : defaultValue;
    }

    /**
     * The id of the string resource name, 0 when there is none.
     */
    public int getResId(String name) {
        return getId(name, "string");
    }

    public int getColor(String name, String defaultColor) {
        int id = getId(name, "color");
        // Without a colour resource the default is read as colour text, e.g.
        // ("ir_background_color", "#FFFFFF") gives white when the app defines no such colour.
        return id != 0 ? resources.getColor(id, null) : getColor(defaultColor, null, false);
    }

    /**
     * color is a colour text such as "#4cae4c", or with isResourceName a colour resource name;
     * anything unreadable gives defaultColor, or black without one.
     */
    public int getColor(String color, String defaultColor, boolean isResourceName) {
        if (isResourceName) {
            return getColor(color, defaultColor);
        }
        try {
            // Null or unreadable text throws and falls through to the default.
            return Color.parseColor(color);
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
            // The default is parsed with no further default, so ("#12", "#34") tries both and ends
            // at black.
            return defaultColor != null ? getColor(defaultColor, null, false) : Color.BLACK;
        }
    }

    /**
     * The font named by the string resource "ir_font_path" in the app's assets, else the default.
     */
    public Typeface getTypeface() {
        String fontPath = getString("ir_font_path", null);
        if (fontPath != null && !fontPath.isEmpty()) {
            try {
                // A path to a missing or unreadable asset throws, is logged, and gives the default
                // typeface.
                return Typeface.createFromAsset(context.getAssets(), fontPath);
            } catch (Exception e) {
                InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
            }
        }
        return Typeface.DEFAULT;
    }

    public int toPixels(float dp) {
        // E.g. 16 dp at density 2.5 gives 40 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * A dimension resource in dp, e.g. "ir_friend_form_top_margin".
     */
    public int readDimension(String name, int defaultDp) {
        int id = getId(name, "dimen");
        if (id == 0) {
            return defaultDp;
        }
        // getDimension returns pixels, so dividing by density turns them back into dp, e.g. 48 px
        // at density 2 gives 24; rounding makes the result whole.
        return Math.round(resources.getDimension(id) / resources.getDisplayMetrics().density);
    }

    /**
     * An integer resource, e.g. a text style or "ir_MobieNoDigitLimit".
     */
    public int getInt(String name, int defaultValue) {
        int id = getId(name, "integer");
        return id != 0 ? resources.getInteger(id) : defaultValue;
    }

    /**
     * A dimension resource in sp, e.g. a text size.
     */
    public float getFloat(String name, float defaultValue) {
        int id = getId(name, "dimen");
        if (id == 0) {
            return defaultValue;
        }
        // Dividing by scaledDensity turns the pixel value into sp, which follows the user's font
        // scale.
        return resources.getDimension(id) / resources.getDisplayMetrics().scaledDensity;
    }

    public int getDrawable(String name) {
        // The drawable's id, 0 when the app has none.
        return getId(name, "drawable");
    }

    /**
     * Fills webView: form type 0 shows the plain HTML description, any other the banner image,
     * heading and description.
     */
    public void loadWebContent(int formType, String banner, String heading, String description, WebView webView, String plainDescription) {
        String html;
        if (formType == 0) {
            // For form type 0 the caller's HTML is used as given. Otherwise banner, heading and
            // description are placed into the markup as they are, so they may carry their own
            // tags.
            html = plainDescription != null ? plainDescription : "";
        } else {
            html = "";
            if (banner != null && !banner.isEmpty()) {
                html += "<img src=\"" + banner + "\" style=\"width:100%\"/>";
            }
            html += "<h3 style=\"text-align:center\">" + (heading != null ? heading : "") + "</h3>";
            html += "<p style=\"text-align:center\">" + (description != null ? description : "") + "</p>";
        }
        // loadDataWithBaseURL takes the HTML as plain text, so characters such as '#' or '%' in it
        // need no escaping.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * Paints the screen's background and, for an activity, its status bar.
     */
    public void applyTheme(View root) {
        root.setBackgroundColor(getColor("ir_background_color", "#FFFFFF"));
        // Only an Activity context owns a window, so any other context gets the background alone;
        // the status bar defaults to "#4cae4c".
        if (context instanceof Activity) {
            ((Activity) context).getWindow().setStatusBarColor(getColor("ir_statusBarColor", "#4cae4c"));
        }
    }

    /**
     * Marks a campaign screen as showing once its content is in place.
     */
    public void finishSetup() {
        setSessionActive(true);
    }

    /**
     * While a campaign screen is active the invite widget stays off.
     */
    public void setSessionActive(boolean active) {
        // The flag is static, so every ResourceReader shares it; an active screen sets it to
        // false.
        ReferralApiImpl.widgetEnabled = !active;
    }

    /**
     * True once, after a share screen failed to read or store the user's details.
     */
    public boolean hasServerError(JSONObject campaign) {
        // Either source counts: the in-memory flag on ReferralApiImpl or the stored
        // "ir_server_error". Both are cleared before returning, so a second call gives false until
        // one is set again.
        boolean serverError = ReferralApiImpl.errorOccurred || preferenceStore.getPreferences().getBoolean("ir_server_error", false);
        ReferralApiImpl.errorOccurred = false;
        preferenceStore.remove("ir_server_error");
        return serverError;
    }
}
