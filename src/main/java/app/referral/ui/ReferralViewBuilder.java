/*
 * Holds one campaign's referral settings and builds shared pieces of the referral screen.
 * readBundle copies known keys from a Bundle into private fields through private setters, and the
 * public getters then expose them; until a key has been read, strings stay null and ints stay 0.
 * The label builders return TextViews that, when tapped, open an AlertDialog with a WebView
 * showing HTML, and showStatsDialog fetches its HTML for the campaignId read from the bundle.
 * shareReferralLink opens the system share chooser and records the invite; ReferralLinkView calls
 * it with its own campaign id.
 */
package app.referral.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixvora.ixvora.IxvoRaApi;
import com.ixvora.ixvora.internal.InviteLogger;

import java.util.ArrayList;
import java.util.Arrays;

import app.referral.util.AppChecker;
import app.referral.util.DeepLinkParser;
import app.referral.util.ResourceReader;

public class ReferralViewBuilder {

	/**
	 * Text settings filled by readBundle. addStatsLabel callers compare showStatsView with "1",
	 * while tncText and hiwText are only handed back through getters here.
	 */
	private String showStatsView, tncText, hiwText;
	private String shareSubject;
	private String descText;
	private String moreShareText, referralLink, popupDesc, popupShareText, headText, inviteMail, whatsappText, simpleBanner;
	/**
	 * Both ids stay 0 when the bundle lacks campaignID or userID; a 0 campaignId is then what
	 * showStatsDialog asks stats for.
	 */
	private int campaignId = 0;
	private int userId = 0;
	private int homeFormType = 0;
	/**
	 * Raw list of share-button names parsed from the bundle's shareBtnList string; it stays null
	 * if that key is absent or its value is null or empty.
	 */
	private ArrayList shareBtnList;
	private final String logTag = "IR-Common";

	Activity activity;
	ResourceReader reader;

	/**
	 * Only stores the activity and a ResourceReader over it; every campaign field keeps its
	 * default until readBundle runs.
	 */
	public ReferralViewBuilder(Activity activity){
		this.activity = activity;
		reader = new ResourceReader(activity);
	}

	/**
	 * Positive-button handler of the hiw dialog. It only logs, since AlertDialog dismisses itself
	 * after a button click.
	 */
	private void onHowItWorksClosed(DialogInterface dialog, int which) {
		InviteLogger.log(InviteLogger.LogLevel.DEBUG, this.logTag,
				"HowItWorks Dialog Closed..!", 0);
	}

	/**
	 * Shows the hiw HTML given when the label was built, not the hiwText field, in a
	 * RelativeLayout that centres the WebView. The null base URL means relative references in the
	 * HTML resolve against about:blank.
	 */
	private void showHowItWorksDialog(String hiw, View v) {
		RelativeLayout container = new RelativeLayout(activity);
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		containerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		WebView webView = new WebView(activity);
		webView.loadDataWithBaseURL(null, hiw, "text/html", "UTF-8", null);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		container.addView(webView, containerParams);

		String closeText = reader.getString("ir_alert_close_text", "Close");
		new AlertDialog.Builder(activity)
				.setView(container)
				.setPositiveButton(closeText,
						this::onHowItWorksClosed).
				create().
				show();
	}

	/**
	 * Like onHowItWorksClosed, it only logs; the dialog dismisses itself.
	 */
	private void onTncClosed(DialogInterface dialog, int which) {
		InviteLogger.log(InviteLogger.LogLevel.DEBUG, this.logTag,
				"Terms & Conditions Dialog Closed..!", 0);
	}

	/**
	 * Same layout as showHowItWorksDialog, filled with the tnc HTML. The close button text comes
	 * from ir_alert_close_text, which all three dialogs share.
	 */
	private void showTncDialog(String htmlTnc, View v) {
		RelativeLayout container = new RelativeLayout(activity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		WebView webView = new WebView(activity);
		webView.loadDataWithBaseURL(null, htmlTnc, "text/html", "UTF-8", null);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		container.addView(webView, params);

		String closeText = reader.getString("ir_alert_close_text", "Close");
		new AlertDialog.Builder(activity)
				.setView(container)
				.setPositiveButton(closeText,
						this::onTncClosed)
				.create()
				.show();
	}


	private void onStatsClosed(DialogInterface dialog, int which) {
		InviteLogger.log(InviteLogger.LogLevel.DEBUG, this.logTag,
				"Stats Dialog Closed..!", 0);
	}

	/**
	 * Unlike the other two dialogs, the HTML is fetched at tap time from AppChecker for the
	 * campaignId field. It therefore reflects the last readBundle call, not the moment the label
	 * was made.
	 */
	private void showStatsDialog(View v) {
		String htmlStats = new AppChecker(activity).getStatsHtml(campaignId);

		RelativeLayout container = new RelativeLayout(activity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		WebView webView = new WebView(activity);
		webView.loadDataWithBaseURL(null, htmlStats, "text/html", "UTF-8", null);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		container.addView(webView, params);

		String closeText = reader.getString("ir_alert_close_text", "Close");
		new AlertDialog.Builder(activity)
				.setView(container)
				.setPositiveButton(closeText,
						this::onStatsClosed)
				.create()
				.show();
	}

	/**
	 * The private setters, called only from readBundle, are the only writers of the campaign
	 * fields.
	 */
	private void setCampaignId(int campaignId) {
		this.campaignId = campaignId;
	}

	private void setHiwText(String hiwText) {
		this.hiwText = hiwText;
	}

	private void setDescText(String descText) {
		this.descText = descText;
	}

	private void setHomeFormType(int homeFormType) {
		this.homeFormType = homeFormType;
	}

	private void setHeadText(String headText) {
		this.headText = headText;
	}

	private void setSimpleBanner(String simpleBanner) {
		this.simpleBanner = simpleBanner;
	}

	private void setInviteMail(String inviteMail) {
		this.inviteMail = inviteMail;
	}

	private void setMoreShareText(String moreShareText) {
		this.moreShareText = moreShareText;
	}

	private void setPopupDesc(String popupDesc) {
		this.popupDesc = popupDesc;
	}

	private void setPopupShareText(String popupShareText) {
		this.popupShareText = popupShareText;
	}

	private void setReferralLink(String referralLink) {
		this.referralLink = referralLink;
	}

	private void setShareBtnList(ArrayList shareBtnList) {
		this.shareBtnList = shareBtnList;
	}

	private void setShareSubject(String shareSubject) {
		this.shareSubject = shareSubject;
	}

	private void setShowStatsView(String showStatsView) {
		this.showStatsView = showStatsView;
	}


	private void setTncText(String tncText) {
		this.tncText = tncText;
	}

	private void setUserId(int userId) {
		this.userId = userId;
	}

	private void setWhatsappText(String whatsappText) {
		this.whatsappText = whatsappText;
	}

	public int getUserId() {
		return userId;
	}

	public String getWhatsappText() {
		return whatsappText;
	}

	/**
	 * fillViewport stretches the single child to at least the ScrollView's height when its content
	 * is shorter. The FrameLayout params suit a FrameLayout parent, and both scroll bars are
	 * hidden.
	 */
	ScrollView createScrollView(){
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(Color.TRANSPARENT);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        return scrollView;
    }
	/**
	 * Adds the label to parentView only when showStatsView is exactly "1"; any other value builds
	 * the label without adding it. A null showStatsView throws in equals, the catch logs it,
	 * nothing is added and the caller sees no failure.
	 */
	void addStatsLabel(LinearLayout parentView, String showStatsView) {
		TextView statsLabel;
		try {
			int padding = reader.toPixels(16);

			statsLabel = new TextView(activity);
			LinearLayout.LayoutParams statsLabelLayoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			statsLabelLayoutParams.setMargins(padding, padding, padding, padding);
			statsLabel.setLayoutParams(statsLabelLayoutParams);

			statsLabel.setText(reader.getString("ir_stats", "My Referral Statistics"));
			statsLabel.setTextColor(reader.getColor("ir_stats_label_text_color", "#888888"));
			statsLabel.setTypeface(reader.getTypeface(), reader.getInt("ir_stats_label_text_style", Typeface.BOLD));
			statsLabel.setTextSize(reader.getFloat("ir_stats_label_text_size", 14));
			if(showStatsView.equals("1"))
				parentView.addView(statsLabel);
			// The click opens showStatsDialog, which reads this object's campaignId, not a value
			// passed here.
			statsLabel.setOnClickListener(this::showStatsDialog);
		} catch (Exception e) {
			InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag,
					"Error = " + e, 0);
		}
	}

	/**
	 * Transparent background, so the WebView shows whatever is behind it; both scroll bars are
	 * hidden.
	 */
	WebView createWebView() {
		WebView webView = new WebView(activity);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		return webView;
	}

	/**
	 * Sends a text/plain ACTION_SEND through a chooser titled "Share via", then records a
	 * "native_app" invite for the given campaign and a "More Share Option" event. Tracking runs as
	 * soon as the chooser starts, before the user picks a target or cancels. If startActivity
	 * throws, the catch logs it and neither tracking call runs.
	 */
	public void shareReferralLink(String mailMessage, String emailSubject, int campaignId) {
	    try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, mailMessage);
            activity.startActivity(Intent.createChooser(sharingIntent, "Share via"));
            IxvoRaApi.getInstance(activity).trackInvite("native_app", campaignId);
            new DeepLinkParser(activity).trackEvent("More Share Option");
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag,
                    "Error = " + e, 0);
        }
	}

	/**
	 * Returns a label showing "|" by default, with converted margins of 8 on every side; its
	 * resource keys place it between the tnc and hiw labels.
	 */
	public TextView createSeparatorView() {
		int padding = reader.toPixels(8);

		TextView separatorLabel = new TextView(activity);
		LinearLayout.LayoutParams separatorLabelLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		separatorLabelLayoutParams.setMargins(padding, padding, padding, padding);

		separatorLabel.setLayoutParams(separatorLabelLayoutParams);
		separatorLabel.setText(reader.getString("ir_slash_between_tnc_n_hiw_text", "|"));
		separatorLabel.setTextColor(reader.getColor("ir_slash_between_tnc_n_hiw_text_color" , "#808080"));
		separatorLabel.setTypeface(reader.getTypeface(),
				reader.getInt("ir_slash_between_tnc_n_hiw_text_style", Typeface.NORMAL));
		separatorLabel.setTextSize(reader.getFloat("ir_slash_between_tnc_n_hiw_text_size" , 14));
		return separatorLabel;
	}

	/**
	 * Copies each recognised key into its field and leaves fields for missing keys untouched, so
	 * repeated calls merge. It returns true only when the bundle is non-null and non-empty and
	 * parsing finishes. An exception is logged and gives false, but fields set before it keep
	 * their new values.
	 */
	boolean readBundle(Bundle bundle){
		boolean succ = false;
		try {
			if(bundle!=null && !bundle.isEmpty()) {
				if (bundle.containsKey("homeFormType")) {
					// Bundle.getInt gives 0 for a value that is not an int, and getString gives
					// null for a non-string value, so a wrongly typed entry resets that setting.
					int homeFormType = bundle.getInt("homeFormType");
					setHomeFormType(homeFormType);
				}
				if (bundle.containsKey("homeSimpleBanner")) {
					String simpleBanner = bundle.getString("homeSimpleBanner");
					setSimpleBanner(simpleBanner);
				}
				if (bundle.containsKey("homeHeadText")) {
					String headText = bundle.getString("homeHeadText");
					setHeadText(headText);
				}
				if (bundle.containsKey("homeDescText")) {
					String dText = bundle.getString("homeDescText");
					setDescText(dText);
				}
				if (bundle.containsKey("popupDesc")) {
					String pdText = bundle.getString("popupDesc");
					setPopupDesc(pdText);
				}
				if (bundle.containsKey("shareSubject")) {
					String subject = bundle.getString("shareSubject");
					setShareSubject(subject);
				}
				if (bundle.containsKey("moreShareText")) {
					String mShareText = bundle.getString("moreShareText");
					setMoreShareText(mShareText);
				}
				if (bundle.containsKey("campaignID")) {
					int cId = bundle.getInt("campaignID");
					setCampaignId(cId);
				}
				if (bundle.containsKey("referralLink")) {
					String rLink = bundle.getString("referralLink");
					setReferralLink(rLink);
				}
				if (bundle.containsKey("userID")) {
					int uId = bundle.getInt("userID");
					setUserId(uId);
				}
				if (bundle.containsKey("whatsappText")) {
					String wText = bundle.getString("whatsappText");
					setWhatsappText(wText);
				}
				if (bundle.containsKey("inviteMail")) {
                    String iMail = bundle.getString("inviteMail");
                    setInviteMail(iMail);
                }
				if (bundle.containsKey("popupShareText")) {
                    String pText = bundle.getString("popupShareText");
                    setPopupShareText(pText);
                }
				if (bundle.containsKey("showStatsView")) {
					String ssview = bundle.getString("showStatsView");
					setShowStatsView(ssview);
				}
				if (bundle.containsKey("tncText")) {
					String text = bundle.getString("tncText");
					setTncText(text);
				}
				if (bundle.containsKey("hiwText")) {
					String text = bundle.getString("hiwText");
					setHiwText(text);
				}
				if (bundle.containsKey("shareBtnList")) {
					String shareBtn = bundle.getString("shareBtnList");
					// A null or empty value leaves shareBtnList as it was. Example: for "[x, y z]"
					// the bracket splits give "x, y z", the comma split gives "x" and " y z", and
					// removing every space yields x and yz. Text without "[" makes index 1 throw,
					// and the outer catch turns that into a false result.
					if (shareBtn != null && !shareBtn.isEmpty()) {
						// Expects a list written as "[a, b, c]"; brackets and spaces are stripped.
						String shareStr = shareBtn.split("\\[")[1].split("]")[0];
						String[] sList = shareStr.split(",");
						for (int i = 0; i < sList.length; i++) {
							sList[i] = sList[i].replace(" ", "");
						}
						// Copies all items into a resizable ArrayList, since Arrays.asList alone
						// is fixed-size; subList(0, length) spans the whole array.
						ArrayList list = new ArrayList<>(Arrays.asList(sList).subList(0, sList.length));
						setShareBtnList(list);
					}
				}
				// Reached only after every key has been handled without an exception.
				succ = true;
			}
		}catch (Exception e){
			InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag,
					"Error = " + e, 0);
		}
		return succ;
	}

	public int getCampaignId() {
		return campaignId;
	}

	public String getHiwText() {
		return hiwText;
	}

	/**
	 * The hiw argument is captured by the click listener, so the dialog shows the HTML given here
	 * even if hiwText changes later.
	 */
	public TextView createHowItWorksLabel(String hiw) {
		int padding = reader.toPixels(8);

		TextView hiwLabel = new TextView(activity);
		LinearLayout.LayoutParams hiwLabelLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		hiwLabelLayoutParams.setMargins(padding, padding, padding, padding);

		hiwLabel.setLayoutParams(hiwLabelLayoutParams);
		hiwLabel.setText(reader.getString("ir_how_it_works", "How It Works"));
		hiwLabel.setTextColor(reader.getColor("ir_hiw_label_text_color", "#808080"));
		hiwLabel.setTypeface(reader.getTypeface(), reader.getInt("ir_hiw_label_text_style", Typeface.NORMAL));
		hiwLabel.setTextSize(reader.getFloat("ir_hiw_label_text_size", 14));
		hiwLabel.setOnClickListener(view -> showHowItWorksDialog(hiw, view));
		return hiwLabel;
	}

	public String getDescText() {
		return descText;
	}

	public int getHomeFormType() {
		return homeFormType;
	}

	public String getHeadText(){
		return headText;
	}

	public String getSimpleBanner(){
		return simpleBanner;
	}

	public String getInviteMail() {
        return inviteMail;
    }

	public String getMoreShareText() {
		return moreShareText;
	}

	public String getPopupDesc() {
		return popupDesc;
	}

    public String getPopupShareText() {
        return popupShareText;
    }

    public String getReferralLink() {
		return referralLink;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made by the caller show up in later
	 * calls.
	 */
	public ArrayList getShareBtnList() {
		return shareBtnList;
	}

	/**
	 * Wraps one icon in a container with a converted right padding of 5, which spaces icons placed
	 * side by side. The icon defaults to 30 by 30 before conversion. name is looked up as a
	 * drawable first; a nonzero id uses that image, and ir_more is also tinted black. With no
	 * drawable and a null info, the icon stays blank.
	 */
	public LinearLayout createShareButton(String name, ApplicationInfo info) {
		int shareButtonWidth, shareButtonHeight;
		LinearLayout shareButtonContainer;
		shareButtonContainer = new LinearLayout(activity);
		shareButtonContainer.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		shareButtonContainer.setPadding(0, 0, reader.toPixels(5), 0);
		ImageView builtInShareButton = new ImageView(activity);
		shareButtonContainer.addView(builtInShareButton);
		shareButtonHeight = reader.toPixels(reader.readDimension("ir_sharing_icon_height", 30));
		shareButtonWidth = reader.toPixels(reader.readDimension("ir_sharing_icon_width", 30));
		builtInShareButton.setLayoutParams(new LinearLayout.LayoutParams(shareButtonWidth, shareButtonHeight));

		int drawable = reader.getDrawable(name);
		if (drawable != 0) {
			builtInShareButton.setBackgroundColor(Color.TRANSPARENT);
			builtInShareButton.setImageResource(drawable);
			if (name.equals("ir_more"))
				builtInShareButton.setColorFilter(Color.BLACK);
		} else {
			// Fall back to the installed app's own icon.
			if(info!=null)
				builtInShareButton.setImageDrawable(info.loadIcon(activity.getPackageManager()));
		}

		return shareButtonContainer;
	}

	public String getShareSubject() {
		return shareSubject;
	}

	public String getShowStatsView() {
		return showStatsView;
	}

	public String getTncText() {
		return tncText;
	}

	/**
	 * Same pattern as createHowItWorksLabel: the tncText argument is captured and shown by
	 * showTncDialog on tap, and the label defaults to Terms And Conditions.
	 */
	public TextView createTncLabel(String tncText) {
		int padding = reader.toPixels(8);

		TextView tncLabel = new TextView(activity);
		LinearLayout.LayoutParams tncLabelLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tncLabelLayoutParams.setMargins(padding, padding, padding, padding);

		tncLabel.setLayoutParams(tncLabelLayoutParams);
		tncLabel.setText(reader.getString("ir_tnc", "Terms And Conditions"));
		tncLabel.setTextColor(reader.getColor("ir_tnc_label_text_color", "#808080"));
		tncLabel.setTypeface(reader.getTypeface(), reader.getInt("ir_tnc_label_text_style", Typeface.NORMAL));
		tncLabel.setTextSize(reader.getFloat("ir_tnc_label_text_size", 14));
		tncLabel.setOnClickListener(view -> showTncDialog(tncText, view));
		return tncLabel;
	}
}
