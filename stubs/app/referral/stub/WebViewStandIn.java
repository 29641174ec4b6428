/*
 * Stand-in of the device's web engine for WebView on Robolectric (which has none): lays out the
 * HTML last loaded with loadDataWithBaseURL as styled text, so a WebView gets the height of its
 * content (it draws nothing). Used with @Config(shadows = WebViewStandIn.class).
 */
package app.referral.stub;

import android.text.Html;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {
    @RealObject
    private WebView webView;

    private StaticLayout layout(int width) {
        LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
        if (page == null || page.data == null || page.data.isEmpty() || width <= 0) {
            return null;
        }
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(14 * webView.getResources().getDisplayMetrics().scaledDensity);
        CharSequence text = Html.fromHtml(page.data, Html.FROM_HTML_MODE_COMPACT);
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).build();
    }

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reads only the width spec's size, whatever its mode, and ignores the height spec, so
        // even an exact height yields the text's height (or 0), unlike a real WebView.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        StaticLayout layout = layout(width);
        ReflectionHelpers.callInstanceMethod(View.class, webView, "setMeasuredDimension",
                ClassParameter.from(int.class, width), ClassParameter.from(int.class, layout == null ? 0 : layout.getHeight()));
    }
}
