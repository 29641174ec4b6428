/*
 * Builds the two bordered rows that show a referral link for one campaign: createLinkLayout pairs
 * the link text with a share icon, and createCopyLayout pairs it with a copy button. Each row is a
 * horizontal LinearLayout whose colours, sizes, paddings and text styles come from ResourceReader
 * lookups, each with a built-in default. Sharing goes to a ReferralViewBuilder made in the
 * constructor. Invites are reported through trackInvite with the stored campaignId in three cases:
 * when the link is shared, when it is copied with the button, or, on Android M and later, when it
 * is seen on the clipboard while the link row is attached to a window.
 */
package app.referral.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvora.ixvora.IxvoRaApi;
import com.ixvora.ixvora.internal.InviteLogger;

import app.referral.util.ResourceReader;

/**
 * Keeps the link, share text, subject and campaign id from construction; the reader and typeface
 * are fetched once and reused by both layout builders.
 */
class ReferralLinkView {

	int campaignId;
	String linkText;
	String shareText;
	String shareSubject;
	ReferralViewBuilder widgetBuilder;
	Activity activity;
	ResourceReader reader;
	Typeface typeface;
	private final String logTag = "IR-RLUi";

	/**
	 * activity is kept for building views, reading resources, starting the share chooser and
	 * reaching the clipboard service. referralLink becomes linkText, which both rows display and
	 * which the clipboard listener compares against.
	 */
	ReferralLinkView(Activity activity, String referralLink, String shareText,
					 String shareSubject, int campaignId){
		this.activity = activity;
		reader = new ResourceReader(activity);
		this.widgetBuilder = new ReferralViewBuilder(activity);
		typeface = reader.getTypeface();
		this.linkText = referralLink;
		this.shareText = shareText;
		this.shareSubject = shareSubject;
		this.campaignId = campaignId;
	}

	/**
	 * Share icon click handler: shareText becomes the message body and shareSubject the subject,
	 * and the invite is recorded under this row's campaignId.
	 */
	private void onShareClicked(View v) {
        widgetBuilder.shareReferralLink(shareText, shareSubject, campaignId);
	}

	/**
	 * Counts an invite only when the whole primary clip text equals the referral link exactly. A
	 * clip holding the link plus other words is not counted, and neither is a clip with no text,
	 * which String.valueOf turns into "null".
	 */
	private void onClipboardChanged(ClipboardManager clipboard, String referralLink) {
		String link = String.valueOf(clipboard.getText());
		if(link.equals(referralLink)) {
			InviteLogger.log(InviteLogger.LogLevel.INFO, logTag,
					"Clipboard changed to: " + link, 1);
			IxvoRaApi.getInstance(activity).trackInvite("referral_link_invites_app", campaignId);
		}
	}

	/**
	 * Copies the text the TextView currently shows, not the linkText field. If the clipboard
	 * service comes back null, nothing is copied, no toast appears and no invite is tracked.
	 */
	private void copyLinkToClipboard(TextView linkView, View v) {
		ClipboardManager clipboard = (ClipboardManager)
				activity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip;
		clip = ClipData.newPlainText("IR Referral Link: ", linkView.getText());
		if (clipboard != null) {
			clipboard.setPrimaryClip(clip);
			Toast.makeText(activity, "IR ReferralLink copied successfully!! " + clip,
					Toast.LENGTH_SHORT).show();
			IxvoRaApi.getInstance(activity).trackInvite("referral_link_invites_app", campaignId);
		}
	}

    /**
     * Builds the share row: a dashed-border container holding the selectable link text, a thin
     * divider and a share icon. On M and later it also ties clipboard tracking to the row's window
     * attachment. Each call returns new views with their own listener.
     */
    LinearLayout createLinkLayout() {
		int space = reader.toPixels(8);

		LinearLayout displayReferralLayout = new LinearLayout(activity);
		displayReferralLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams idLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Side margins are twice the converted 8, while the top 90 and bottom 20 are passed as raw
		// pixel values without toPixels.
		idLayoutParams.setMargins(space * 2, 90, space * 2, 20);
		displayReferralLayout.setLayoutParams(idLayoutParams);
		// A zero id from getDrawable means no "dotted" drawable was found; any nonzero id becomes
		// the whole background.
		int drawable = reader.getDrawable("dotted");
		if(drawable!=0)
			displayReferralLayout.setBackgroundResource(drawable);
		else {
			// No "dotted" drawable bundled: draw a dashed border instead.
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(Color.TRANSPARENT);
			// Stroke width, dash length and dash gap default to 1, 3 and 2 before toPixels, and
			// each can be overridden through its named dimension; the colour defaults to #aaaaaa.
			gd.setStroke(reader.toPixels(reader.readDimension("ir_referralLink_border_width", 1)),
					reader.getColor("ir_referralLink_border_color", "#aaaaaa"),
					reader.toPixels(reader.readDimension("ir_referralLink_border_dash_width", 3)),
					reader.toPixels(reader.readDimension("ir_referralLink_border_dash_gap", 2)));
			displayReferralLayout.setBackground(gd);
		}
		displayReferralLayout.setGravity(Gravity.CENTER_VERTICAL);
		// 1.405 is the sum of the child weights below (text 1.1 + divider 0.005 + icon 0.3). Every
		// child has width 0, so width is split by weight: in a 1405 px row the text gets 1100 px,
		// the divider 5 px and the icon 300 px.
		displayReferralLayout.setWeightSum(1.405f);
		int internalSpace = -7;
		displayReferralLayout.setPadding(0, internalSpace, 0, internalSpace);
		TextView referralIdTextView = new TextView(activity);
		// Selectable, so the user can long-press and copy the link by hand, which the clipboard
		// listener below can then count.
		referralIdTextView.setTextIsSelectable(true);
		LinearLayout.LayoutParams referralIdTextViewLayoutParams = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.1f);
		referralIdTextView.setLayoutParams(referralIdTextViewLayoutParams);
		referralIdTextView.setTextColor(reader.getColor("ir_referralLink_text_color", "#515A5A"));
		referralIdTextView.setText(linkText);
		// setTextSize(float) reads the value as scaled pixels, so the default 14 means 14 sp.
		referralIdTextView.setTextSize(reader.getFloat("ir_referralLink_text_size", 14));
		referralIdTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		int paddingLeft = reader.toPixels(reader.readDimension("ir_referralLinkLeftPadding", 10));
		int paddingRight = reader.toPixels(reader.readDimension("ir_referralLinkRightPadding", 10));
		int paddingTop = reader.toPixels(reader.readDimension("ir_referralLinkTopPadding", 5));
		int paddingBottom = reader.toPixels(reader.readDimension("ir_referralLinkBottomPadding", 5));
		referralIdTextView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		// The style int from the resource, Typeface.NORMAL by default, is applied on top of the
		// shared typeface.
		referralIdTextView.setTypeface(typeface, reader.getInt("ir_referralLink_text_style", Typeface.NORMAL));
		displayReferralLayout.addView(referralIdTextView);

		View divider = new View(activity);
		// Width 0 with weight 0.005 and height MATCH_PARENT gives a hairline that spans the row's
		// height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT
				, 0.005f);
		divider.setLayoutParams(params);
		divider.setBackgroundColor(reader.getColor("ir_referralLink_divider_color", "#000000"));

		displayReferralLayout.addView(divider);

		ImageView shareButton = new ImageView(activity);
		shareButton.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT, 0.3f));
		// drawable is reused for the share icon lookup. With no "share" drawable the icon stays
		// empty but still takes clicks, and only an info log records the gap.
		drawable = reader.getDrawable("share");
		if(drawable != 0)
			shareButton.setImageResource(drawable);
		else {
			InviteLogger.log(InviteLogger.LogLevel.INFO, logTag,
					"Image Unavailable :: No 'share.png' image is available in res/drawable folder.",
					1);
		}
		// The method reference binds to this instance, so the share uses this row's text, subject
		// and campaignId.
		shareButton.setOnClickListener(this::onShareClicked);
		displayReferralLayout.addView(shareButton);
		// The clipboard listener is registered only on M and later; on older releases, copying the
		// link by hand is not tracked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ClipboardManager clipboard = (ClipboardManager)
					activity.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				// Counts an invite whenever the referral link itself lands on the clipboard, while
				// the row is in a window: the listener goes when the row leaves it.
				ClipboardManager.OnPrimaryClipChangedListener listener = () ->
						this.onClipboardChanged(clipboard, linkText);
				// The listener is created once and captured by both callbacks, so
				// removePrimaryClipChangedListener gets the same instance that was added. A new
				// lambda in each callback would leave the old one registered. Repeated attach and
				// detach cycles add it and remove it again.
				displayReferralLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
					public void onViewAttachedToWindow(View v) {
						clipboard.addPrimaryClipChangedListener(listener);
					}

					public void onViewDetachedFromWindow(View v) {
						clipboard.removePrimaryClipChangedListener(listener);
					}
				});
			}
		}
		return displayReferralLayout;
	}

	/**
	 * Builds the copy row with the same border, weights, text and divider as createLinkLayout. In
	 * place of the share icon it has a tappable Copy block, and it does no clipboard listening.
	 * Its margins all pass through toPixels: 32 on the sides, 0 on top and 20 at the bottom.
	 */
	LinearLayout createCopyLayout() {
		LinearLayout displayReferralLayout = new LinearLayout(activity);
		displayReferralLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams idLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		idLayoutParams.setMargins(reader.toPixels(32), reader.toPixels(0), reader.toPixels(32), reader.toPixels(20));
		displayReferralLayout.setLayoutParams(idLayoutParams);
		int drawable = reader.getDrawable("dotted");
		if(drawable!=0)
			displayReferralLayout.setBackgroundResource(drawable);
		else {
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(Color.TRANSPARENT);
			gd.setStroke(reader.toPixels(reader.readDimension("ir_referralLink_border_width", 1)),
					reader.getColor("ir_referralLink_border_color", "#aaaaaa"),
					reader.toPixels(reader.readDimension("ir_referralLink_border_dash_width", 3)),
					reader.toPixels(reader.readDimension("ir_referralLink_border_dash_gap", 2)));
			displayReferralLayout.setBackground(gd);
		}
		displayReferralLayout.setGravity(Gravity.CENTER_VERTICAL);
		displayReferralLayout.setWeightSum(1.405f);
		TextView referralIdTextView = new TextView(activity);
		referralIdTextView.setTextIsSelectable(true);
		LinearLayout.LayoutParams referralIdTextViewLayoutParams = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.1f);
		referralIdTextView.setLayoutParams(referralIdTextViewLayoutParams);
		referralIdTextView.setTextColor(reader.getColor("ir_referralLink_text_color", "#515A5A"));
		referralIdTextView.setText(linkText);
		referralIdTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		int paddingLeft = reader.toPixels(reader.readDimension("ir_referralLinkLeftPadding", 10));
		int paddingRight = reader.toPixels(reader.readDimension("ir_referralLinkRightPadding", 10));
		int paddingTop = reader.toPixels(reader.readDimension("ir_referralLinkTopPadding", 5));
		int paddingBottom = reader.toPixels(reader.readDimension("ir_referralLinkBottomPadding", 5));
		referralIdTextView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		referralIdTextView.setTypeface(typeface, reader.getInt("ir_referralLink_text_style", Typeface.NORMAL));
		referralIdTextView.setTextSize(reader.getFloat("ir_referralLink_text_size", 14));
		displayReferralLayout.addView(referralIdTextView);

		View divider = new View(activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT
				, 0.005f);
		divider.setLayoutParams(params);
		divider.setBackgroundColor(reader.getColor("ir_referralLink_divider_color", "#000000"));

		displayReferralLayout.addView(divider);

		// copyButton is a vertical LinearLayout that stacks the icon over the label, centred. It
		// uses the same top and bottom padding as the link text, so the two sides share vertical
		// spacing.
		LinearLayout copyButton = new LinearLayout(activity);
		copyButton.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT, 0.3f));
		displayReferralLayout.addView(copyButton);
		copyButton.setOrientation(LinearLayout.VERTICAL);
		copyButton.setGravity(Gravity.CENTER);
		copyButton.setPadding(0, paddingTop, 0, paddingBottom);
		ImageView imageView = new ImageView(activity);
		// The icon size defaults to 25 by 25 before toPixels, read with getFloat rather than
		// readDimension.
		imageView.setLayoutParams(new LinearLayout.LayoutParams(reader.toPixels(reader.getFloat("ir_referralLink_copy_btn_width", 25)),
				reader.toPixels(reader.getFloat("ir_referralLink_copy_btn_height", 25))));
		imageView.setImageResource(reader.getDrawable("ir_copy"));
		// The colour filter tints the copy icon, black by default.
		imageView.setColorFilter(reader.getColor("ir_referralLink_copy_btn_color_filter", "#000000"));
		copyButton.addView(imageView);

		TextView copyLabel = new TextView(activity);
		copyLabel.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Label text, style (bold by default), colour and size all come from resources.
		copyLabel.setText(reader.getString("ir_referralLink_copy_btn_text", "Copy"));
		copyLabel.setTypeface(typeface, reader.getInt("ir_referralLink_copy_btn_text_style", Typeface.BOLD));
		copyLabel.setTextColor(reader.getColor("ir_referralLink_copy_btn_text_color", "#707B7C"));
		copyLabel.setTextSize(reader.getFloat("ir_referralLink_copy_btn_text_size", 14));
		copyButton.addView(copyLabel);
		// The click passes referralIdTextView, so the copy takes whatever that view currently
		// shows.
		copyButton.setOnClickListener(view -> copyLinkToClipboard(referralIdTextView, view));

		return displayReferralLayout;
	}
}
