/*
 * An Android screen that loads a referral campaign and then shows either a sign-up form or a share
 * page for the current user. It first shows a loading dialog that cannot be cancelled and reads
 * the campaign id and template from the intent. It then asks CampaignManager for the campaign. A
 * background thread parses that campaign and requests the user's data, and the result is posted
 * back to the main thread. There a success status builds the share page and any other status
 * builds the login form. Submitting the form sends the contact details through ShareDataRequest,
 * requests the user and campaign again, and swaps the form for the share page when user data comes
 * back. Config fields filled by applyConfig are shared by both builders, and reportStatus forwards
 * only the first outcome to CampaignLauncher.
 */
package com.ixvora.ixvora.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvora.ixvora.internal.CampaignManager;
import com.ixvora.ixvora.internal.CampaignParser;
import com.ixvora.ixvora.internal.InviteLogger;
import com.ixvora.ixvora.internal.InviteLogger.LogLevel;

import java.util.ArrayList;

import app.invite.CampaignLauncher;
import app.referral.ui.FriendInvitePage;
import app.referral.ui.ReferralViewBuilder;
import app.referral.ui.SharePanel;
import app.referral.util.ResourceReader;
import result.ResultType;
import tracking.ShareDataRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IRCampaignScreen extends Activity
{
    /**
     * Popup share text from the parsed config. buildShareScreen sends it on its own and also after
     * the referral link.
     */
    String shareText;
    String popupDesc;
    String homeHeadText;
    String homeDescText;
    String homeSimpleBanner;
    String loginHeadText;
    String loginDescText;
    String loginSimpleBanner;
    String whatsappText;
    String hiwText;
    String tncText;
    String inviteMail;
    String shareSubject;
    /**
     * Kept as the raw string from the config and passed through to the share page unchanged.
     */
    String showStatsView;
    /**
     * Holds the value typed into the form before submission. buildShareScreen later overwrites it
     * with the "fname" returned in the user data.
     */
    String firstName;
    /**
     * Typed email. submitForm turns a null value into an empty string, and buildShareScreen
     * replaces it with the "email" from the user data.
     */
    String email;
    String mobile;
    
    /**
     * With 1, the form always shows the email field and the mobile field is optional. With 2, the
     * mobile field is always shown and the email field is optional. It also picks which field the
     * submit handlers validate.
     */
    int contactType;
    /**
     * With 0, "login_description" is read as a plain string into popupDesc. Any other value reads
     * it as an object with head, description and banner texts.
     */
    int loginFormType;
    /**
     * Set to 1 only when contactType is 2 and the login options contain "6". Otherwise it keeps
     * its last value, which starts at 0.
     */
    int showEmailField;
    /**
     * Set to 1 only when contactType is 1 and the login options contain "4". Otherwise it keeps
     * its last value, which starts at 0.
     */
    int showMobileField;
    int homeFormType;
    /**
     * With 1, the share page is built by SharePanel. Any other value, including the default 0 used
     * when the intent omits the key, builds it with FriendInvitePage.
     */
    int template;
    
    /**
     * Starts from the intent. It can be replaced by the parsed config's id string or by the
     * "campaignID" of an inactive campaign, and every later request uses the current value.
     */
    protected int campaignId = 0;
    
    /**
     * Filled with the share option strings only once. It is passed on as String.valueOf of the
     * list, so options "1" and "2" become the text "[1, 2]".
     */
    ArrayList shareButtonList = new ArrayList();
    JSONObject extraData;
    /**
     * Starts as an empty array, so the copy loop in buildShareScreen runs zero times if no config
     * has been applied yet.
     */
    JSONArray shareOptions = new JSONArray();
    
    private ResourceReader uiHelper;
    
    ScrollView scrollView;
    LinearLayout rootLayout;
    CampaignManager dataLoader;
    
    Typeface typeface;
    AlertDialog progressDialog;
    ProgressBar progressBar;
    
    /**
     * 8 dp converted to pixels by the resource helper. doubleSpacing is twice that, 16 dp, and is
     * used for outer form margins and the gap above the submit button.
     */
    int spacing = 0;
    int doubleSpacing = 0;
    
    private final String logTag = "IR-CS";
    
    /**
     * Makes buildShareScreen do its work only on the first call. Later calls return at once and do
     * not touch the dialog.
     */
    boolean sharingInitialized = false;
    /**
     * Ensures that only the first reportStatus call reaches the launcher.
     */
    boolean statusReported = false;
    CampaignLauncher campaignLauncher;
    
    /**
     * Builds the root layout and a blocking progress dialog, then starts the campaign request.
     * Every load failure in this method reports a status and finishes the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        uiHelper = new ResourceReader(this);
        typeface = uiHelper.getTypeface();
        
        dataLoader = CampaignManager.create(this);
        
        campaignLauncher = new CampaignLauncher(this);
        
        spacing = uiHelper.toPixels(8);
        doubleSpacing = 2 * spacing;

        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        uiHelper.applyTheme(rootLayout);
        uiHelper.finishSetup();
        // The root is shown right away, so views added to it later, such as the server error view
        // and the share page, appear without another setContentView.
        setContentView(rootLayout);
        
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);
        progressBar.setIndeterminate(true);
        
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                                                   ViewGroup.LayoutParams.MATCH_PARENT,
                                                                   ViewGroup.LayoutParams.WRAP_CONTENT));
        mainLayout.setBackgroundColor(Color.WHITE);
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setPadding(0, 30, 0, 30);
        mainLayout.addView(progressBar);
        
        TextView tvText = new TextView(this);
        tvText.setText(uiHelper.getString("ir_loading_message", "Please wait. Page is loading..."));
        tvText.setTextColor(Color.GRAY);
        tvText.setTypeface(null, Typeface.BOLD);
        tvText.setBackgroundColor(Color.WHITE);
        tvText.setPadding(30, 0, 0, 0);
        tvText.setTextSize(14);
        tvText.setGravity(Gravity.CENTER_VERTICAL);
        tvText.setTypeface(typeface);
        mainLayout.addView(tvText);
        
        AlertDialog.Builder progressDialogBuilder = new AlertDialog.Builder(IRCampaignScreen.this);
        // The dialog cannot be dismissed by the user. Only the login builder, the share builder, a
        // failed user lookup after submission, or onDestroy close it.
        progressDialogBuilder.setView(mainLayout).setCancelable(false);
        progressDialog = progressDialogBuilder.create();
        progressDialog.show();
        
        try
        {
            // This is false only when the intent has no "ir_campaign_screen_params" bundle.
            boolean intentReceived = readIntentParams();
            if(intentReceived)
            {
                InviteLogger.log(LogLevel.INFO, logTag, "CampaignData checking for Campaign Screen UI...", 1);
                // The error string that the callback receives is passed on as the campaign status.
                // processUserData compares it with "Campaign is Inactive.". The two "skip"
                // arguments fill the slots where fetchUserDetails later passes the typed email and
                // mobile.
                dataLoader.requestCampaign(campaignId, (data, status, error) -> onCampaignData(data, status, error), "skip", "skip");
            }
            else
            {
                InviteLogger.log(LogLevel.ERROR, logTag, "Error1 = Something went wrong while fetching campaignID.", 0);
                reportStatus("fail", "Something went wrong while fetching campaignID.", ResultType.CAMPAIGN_ID_NOT_RECEIVED);
                finish();
            }
        }
        catch (Exception e)
        {
            InviteLogger.log(LogLevel.ERROR, logTag, "Error2 = "+e, 0);
            reportStatus("fail", "Something went wrong with the following error --> "+e, ResultType.SCREEN_START_ERROR);
            finish();
        }
    }
    
    /**
     * Reads campaignID and template from the intent's parameter bundle and returns whether that
     * bundle exists. A bundle that lacks either key still returns true, and the missing value
     * becomes 0.
     */
    private boolean readIntentParams()
    {
        Bundle bundle = getIntent().getBundleExtra("ir_campaign_screen_params");
        
        if (bundle != null)
        {
            
            campaignId = bundle.containsKey("campaignID") ? bundle.getInt("campaignID"): 0;

            template = bundle.containsKey("template") ? bundle.getInt("template"): 0;
            
            return true;
        }
        else
        {
            return false;
        }

        
    }
    
    /**
     * Copies the parsed campaign settings from CampaignParser into fields that the login and share
     * builders read. Callers use it only after isValid accepts the campaign.
     */
    private void applyConfig(CampaignParser configHolder)
    {
        
        shareText = configHolder.getPopupShareText();
        whatsappText = configHolder.getWhatsappShareText();
        tncText = configHolder.getTermsAndConditions();
        hiwText = configHolder.getHowItWorks();
        inviteMail = configHolder.getInviteMail();
        shareSubject = configHolder.getShareSubject();
        
        shareOptions = configHolder.getShareOptions();
        homeFormType = configHolder.getHomeFormType();
        showStatsView = configHolder.getShowStatsView();
        popupDesc = configHolder.getPopupDesc();
        extraData = configHolder.getExtraData();
        homeHeadText = configHolder.getHomeHeadText();
        homeDescText = configHolder.getHomeDescText();
        homeSimpleBanner = configHolder.getHomeSimpleBanner();
        contactType = configHolder.getContactType();

        try
        {
            String idString = configHolder.getCampaignIdString();
            // Turns the id string into an int, for example "42" gives 42. A null or empty string
            // gives 0. Non-numeric text throws NumberFormatException, which is caught below, so
            // campaignId keeps its previous value.
            campaignId = (idString != null && !idString.isEmpty()) ? Integer.parseInt(idString) : 0;
        }
        catch (Exception e)
        {
            InviteLogger.log(LogLevel.ERROR, logTag, "Error15 = "+e, 0);
        }
    }
    
    /**
     * Handles the first campaign response. A "success" status with a non-empty object moves on to
     * the user check. A failed status or an empty object reports a failure and finishes.
     */
    private void onCampaignData(JSONObject campaign, String status, String error)
    {
        if(status.equals("success"))
        {
            if(campaign!=null && campaign.length()>0)
            {
                // The error text goes forward as the status, because it carries the
                // inactive-campaign message that processUserData looks for.
                checkUserData(error, campaign);
            }
            else
            {
                reportStatus("fail", "Campaign data not found", ResultType.SCREEN_CAMPAIGN_DATA_NOT_FOUND);
                finish();
            }
        }
        else
        {
            reportStatus("fail", "Data not found", ResultType.SCREEN_DATA_NOT_FOUND);
            finish();
        }
    }
    
    private void checkUserData(String campaignStatus, JSONObject campaign)
    {
        InviteLogger.log(LogLevel.INFO, logTag, "UserData checking for Campaign Screen UI...", 1);

        try
        {
            // Parsing and the user request run on a new thread, and views are only touched after
            // Handler posts back to the main looper. The catch only covers a failure to start the
            // thread.
            new Thread(() -> processUserData(campaignStatus, campaign)).start();
        } catch (Exception e)
        {
            InviteLogger.log(LogLevel.ERROR, logTag, "Error5 = " + e, 0);
            reportStatus("fail", "Something went wrong with the following error --> "+e, ResultType.USER_CHECK_ERROR);
            finish();
        }
    }

    /**
     * Runs on the background thread. It sends an inactive campaign to its own screen. Otherwise it
     * applies the parsed config and then requests the user's data.
     */
    private void processUserData(String status, JSONObject campaignData)
    {
        try
        {
            // Requires an exact match with the text, so any other wording is treated as an active
            // campaign.
            if(status.equals("Campaign is Inactive."))
            {
                // Throws if the campaign has no int "campaignID". The catch below then reports
                // CAMPAIGN_PARSE_ERROR and finishes.
                campaignId = campaignData.getInt("campaignID");
                // Starting the next activity and finishing touch the UI, so this work is posted to
                // the main looper.
                new Handler(getMainLooper()).post(() -> openInactiveCampaign());
                return;
            }
            
            CampaignParser configHolder = CampaignParser.getInstance();
            // When isValid returns false, the fields keep their previous values and user data is
            // still requested with the current campaignId.
            if(configHolder.isValid(campaignData))
            {
                applyConfig(configHolder);
            }
            
        } catch (Exception e)
        {
            InviteLogger.log(LogLevel.ERROR, logTag, "Error3 = " + e, 0);
            reportStatus("fail", "Something went wrong while parsing with the following error --> " + e, ResultType.CAMPAIGN_PARSE_ERROR);
            finish();
            return;
        }
        
        // Reached only when the try block neither returned nor threw. The callback goes through
        // postRenderScreen so that the views are built on the main thread.
        dataLoader.requestUserData(campaignId, (data, usrStatus, error) -> postRenderScreen(campaignData, data, usrStatus, error));
    }
    
    /**
     * Posts the user-data result to the main looper. The error text is dropped, and the arguments
     * are reordered to match renderScreen.
     */
    private void postRenderScreen(JSONObject campaignData, JSONObject userData, String status, String error)
    {
        new Handler(Looper.getMainLooper()).post(() -> renderScreen(campaignData, status, userData));
    }
    
    /**
     * Picks the share page on a "success" user status and the login form for any other status. An
     * exception while building the share page also falls back to the login form.
     */
    private void renderScreen(JSONObject campaignData, String status, JSONObject userData)
    {
        try
        {
            if (uiHelper.hasServerError(campaignData))
            {
                // The server error view is added on top of the normal flow, and the share or login
                // screen is still built below it.
                rootLayout.addView(new ServerErrorView(this).createView());
                rootLayout.setFitsSystemWindows(true);
            }
            
            if (status.equals("success"))
            {
                buildShareScreen(userData, campaignData);
            }
            else
            {
                buildLoginScreen(campaignData);
            }
            
            
        } catch ( Exception e)
        {
            InviteLogger.log(LogLevel.ERROR, logTag, "Error4 = " + e, 0);
            
            buildLoginScreen(campaignData);
        }
    }
    
    /**
     * Builds the registration form inside a ScrollView under the root. It reads the login layout
     * options from the campaign, adds the contact fields that contactType and the login options
     * allow, and then reports LOGIN_SCREEN_LOADED and closes the dialog. A missing
     * "login_form_type" or any other exception reports LOGIN_SCREEN_ERROR and finishes.
     */
    private void buildLoginScreen(JSONObject campaign)
    {
        InviteLogger.log(LogLevel.INFO, logTag, "Preparing login screen ui...", 0);
        
        try
        {
            loginFormType = campaign.getInt("login_form_type");
            if(loginFormType==0)
            {
                // This replaces the popupDesc that applyConfig set, and it is later passed to
                // loadWebContent.
                popupDesc = campaign.getString("login_description");
            }
            else
            {
                if(campaign.has("login_description"))
                {
                    JSONObject loginObject = campaign.getJSONObject("login_description");
                    // An empty object leaves the login head, description and banner texts as they
                    // were, which is null on the first build.
                    if(loginObject.length()>0)
                    {
                        loginHeadText = loginObject.getString("head_text");
                        loginDescText = loginObject.getString("desc_text");
                        loginSimpleBanner = loginObject.getString("simple_banner");
                    }
                }
                
                if(campaign.has("loginOptions"))
                {
                    
                    JSONArray loginArray = campaign.getJSONArray("loginOptions");
                    if (loginArray.length() > 0)
                    {
                        ArrayList loginOptions = new ArrayList();
                        for (int i = 0; i < loginArray.length(); i++)
                        {
                            try
                            {
                                // Entries that cannot be read as strings are logged and skipped,
                                // and the rest are still checked.
                                loginOptions.add(loginArray.getString(i));
                            } catch (JSONException e)
                            {
                                InviteLogger.log(LogLevel.ERROR, logTag, "Error9 = " + e, 0);
                            }
                            
                        }
                        
                        // For example, contactType 2 with options ["1","6"] sets showEmailField to
                        // 1. The flags change only when the options array exists and is not empty.
                        if (contactType == 1)
                        {
                            if (loginOptions.contains("4"))
                            {
                                showMobileField = 1;
                            }
                            else
                            {
                                showMobileField = 0;
                            }
                        }
                        else if (contactType == 2)
                        {
                            if (loginOptions.contains("6"))
                            {
                                showEmailField = 1;
                            }
                            else
                            {
                                showEmailField = 0;
                            }
                        }
                        
                    }
                }

            }
            
            scrollView = new ScrollView(this);
            // The root is stretched to fill the screen. The form sits in the scrollView field so
            // that onUserDataLoaded can remove it whole when the share page replaces it.
            rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                                ViewGroup.LayoutParams.MATCH_PARENT));
            rootLayout.addView(scrollView);
            
            LinearLayout loginLayout = new LinearLayout(this);
            loginLayout.setOrientation(LinearLayout.VERTICAL);
            loginLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                                                      ViewGroup.LayoutParams.MATCH_PARENT,
                                                                      ViewGroup.LayoutParams.WRAP_CONTENT));
            loginLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            scrollView.addView(loginLayout);
            
            WebView loginFormWeb = new WebView(this);
            loginFormWeb.setBackgroundColor(Color.TRANSPARENT);
            
            // Fills the WebView from the login texts that were chosen according to loginFormType
            // above.
            uiHelper.loadWebContent(loginFormType, loginSimpleBanner, loginHeadText, loginDescText, loginFormWeb, popupDesc);
            
            loginLayout.addView(loginFormWeb);
            uiHelper.finishSetup();
            
            LinearLayout editTextLayout = new LinearLayout(this);
            editTextLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(
                                                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                ViewGroup.LayoutParams.WRAP_CONTENT);
            txtParams.setMargins(doubleSpacing, doubleSpacing, doubleSpacing, doubleSpacing);
            editTextLayout.setLayoutParams(txtParams);
            editTextLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            loginLayout.addView(editTextLayout);
            
            final AutoCompleteTextView userName = new AutoCompleteTextView(this);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                                                                                 ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                 ViewGroup.LayoutParams.WRAP_CONTENT);
            nameParams.setMargins(0, 0, 0, spacing);
            userName.setLayoutParams(nameParams);
            userName.setTextColor(uiHelper.getColor("ir_login_form_field_text_color", "#000000"));
            userName.setHintTextColor(uiHelper.getColor("ir_login_form_field_hint_color", "#808080"));
            userName.setHint(uiHelper.getString("ir_login_userNameHint", "Enter Name"));
            userName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            userName.setMaxLines(1);
            userName.setSingleLine(true);
            userName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            
            final AutoCompleteTextView userEmail = new AutoCompleteTextView(this);
            LinearLayout.LayoutParams emailParams = new LinearLayout.LayoutParams(
                                                                                  ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                  ViewGroup.LayoutParams.WRAP_CONTENT);
            emailParams.setMargins(0, 0, 0, spacing);
            userEmail.setLayoutParams(emailParams);
            userEmail.setTextColor(uiHelper.getColor("ir_login_form_field_text_color", "#000000"));
            userEmail.setHintTextColor(uiHelper.getColor("ir_login_form_field_hint_color", "#808080"));
            userEmail.setHint(uiHelper.getString("ir_login_userEmailHint", "Enter Email Address"));
            userEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            userEmail.setMaxLines(1);
            userEmail.setSingleLine();
            
            // A digit count that defaults to 10. It formats the hint, caps input through the
            // LengthFilter, and sets the minimum length in validation, so a valid number has
            // exactly this many characters.
            int mobileDigits = uiHelper.getInt("ir_MobieNoDigitLimit", 10);
            String mobileHint = getResources().getString(uiHelper.getResId("ir_login_userMobileHint"), mobileDigits);
            
            LinearLayout.LayoutParams mobileParams = new LinearLayout.LayoutParams(
                                                                                   ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                   ViewGroup.LayoutParams.WRAP_CONTENT);
            mobileParams.setMargins(0, 0, 0, spacing);
            InputFilter inputFilter = new InputFilter.LengthFilter(mobileDigits);
            
            final AutoCompleteTextView userMobile = new AutoCompleteTextView(this);
            userMobile.setLayoutParams(mobileParams);
            userMobile.setTextColor(uiHelper.getColor("ir_login_form_field_text_color", "#000000"));
            userMobile.setHintTextColor(uiHelper.getColor("ir_login_form_field_hint_color", "#808080"));
            userMobile.setHint(mobileHint);
            userMobile.setInputType(InputType.TYPE_CLASS_PHONE);
            userMobile.setMaxLines(1);
            userMobile.setSingleLine();
            userMobile.setFilters(new InputFilter[]{inputFilter});
            
            // Enter or Done in the email or mobile field validates and submits just like the
            // button. The name field only moves focus on through IME_ACTION_NEXT.
            userEmail.setOnEditorActionListener((textview, id, event) -> onEmailEditorAction(userName, userEmail, userMobile, mobileDigits, textview, id, event));
            userMobile.setOnEditorActionListener((textview, id, event) -> onMobileEditorAction(userName, userEmail, userMobile, mobileDigits, textview, id, event));
            
            // The name field is always shown. Which contact fields follow depends on contactType
            // and the show flags.
            editTextLayout.addView(userName);
            // add screen view according to contact type
            if (contactType == 1)
            {
                editTextLayout.addView(userEmail);
                
                if (showMobileField == 1)
                {
                    editTextLayout.addView(userMobile);
                }
            }
            if (contactType == 2)
            {
                if (showEmailField == 1)
                {
                    editTextLayout.addView(userEmail);
                }
                editTextLayout.addView(userMobile);
            }
            
            Button formSubmit = new Button(this);
            LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(
                                                                                   ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                   ViewGroup.LayoutParams.WRAP_CONTENT);
            submitParams.setMargins(0, doubleSpacing, 0, 0);
            formSubmit.setLayoutParams(submitParams);
            formSubmit.setText(uiHelper.getString("ir_login_buttonText", "Register"));
            formSubmit.setTypeface(typeface);
            formSubmit.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            formSubmit.setBackgroundColor(uiHelper.getColor("ir_login_form_register_btn_bg_color", "#4cae4c"));
            formSubmit.setTextColor(uiHelper.getColor("ir_login_form_register_btn_text_color", "#FFFFFF"));
            formSubmit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editTextLayout.addView(formSubmit);
            
            // Each handler receives the three field views and the digit limit, so validation reads
            // the text present at the moment of submission.
            formSubmit.setOnClickListener(view -> onRegisterClick(userName, userEmail, userMobile, mobileDigits, view));
            
            LinearLayout linksLayout = new LinearLayout(this);
            linksLayout.setOrientation(LinearLayout.HORIZONTAL);
            linksLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            linksLayout.setWeightSum(2);
            loginLayout.addView(linksLayout);
            
            final ReferralViewBuilder composer = new ReferralViewBuilder(this);

            
            if(!TextUtils.isEmpty(tncText))
            {
                linksLayout.addView(composer.createTncLabel(tncText));
            }
            // The separator is added only when both links are present, so a single link stands
            // alone.
            if(!TextUtils.isEmpty(tncText) && !TextUtils.isEmpty(hiwText))
            {
                linksLayout.addView(composer.createSeparatorView());
            }
            
            if(!TextUtils.isEmpty(hiwText))
            {
                linksLayout.addView(composer.createHowItWorksLabel(hiwText));
            }
            
            // Sets the same root as content again, now holding the form's scroll view.
            setContentView(rootLayout);
            // This is usually the first reported status, so the share success reported after a
            // later registration does not reach the launcher.
            reportStatus("success", "Campaign UI <LOGIN> successfully loaded.", ResultType.LOGIN_SCREEN_LOADED);
            progressDialog.dismiss();
        }
        catch (Exception e)
        {
            InviteLogger.log(LogLevel.ERROR, logTag, "Error13 = "+e, 0);
            reportStatus("fail", "Something went wrong while loading UI with the following error --> "+e, ResultType.LOGIN_SCREEN_ERROR);
            finish();
        }
    }
    
    /**
     * Returns false in every case, so the editor action is never marked as consumed and the
     * default handling still runs.
     */
    private boolean onEmailEditorAction(AutoCompleteTextView userName, AutoCompleteTextView userEmail, AutoCompleteTextView userMobile, int maxDigits, TextView textview, int id, KeyEvent event)
    {
        // Submits on hardware Enter (once, on its key-down) or the IME Done action. A null event
        // with any other action id is ignored.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) || (id == EditorInfo.IME_ACTION_DONE))
        {
            
            firstName = userName.getText().toString();
            email = userEmail.getText().toString();
            mobile = userMobile.getText().toString();
            
            if (TextUtils.isEmpty(firstName))
            {
                // An empty name is allowed and stored as an empty string.
                firstName = "";
            }
            
            if (contactType == 2)
            {
                
                // For contactType 2 the number must match the platform phone pattern and be at
                // least maxDigits long. With the length filter, a 10-digit limit accepts
                // "9876543210" and rejects "98765".
                if (TextUtils.isEmpty(mobile) || !android.util.Patterns.PHONE.matcher(mobile).matches() || mobile.length() < maxDigits)
                {
                    showInvalidInputError();
                    return false;
                }
            }
            else
            {
                // Every contactType other than 2 validates the email field against the platform
                // email pattern.
                if (TextUtils.isEmpty(email) || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())
                {
                    showInvalidInputError();
                    return false;
                }
            }
            try
            {
                // Hides the soft keyboard before submitting. A failure here is only logged and
                // does not stop the submission.
                InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null && this.getCurrentFocus() != null)
                {
                    inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
                }
            } catch (Exception e)
            {
                InviteLogger.log(LogLevel.ERROR, logTag, "Error10 = " + e, 0);
            }
            submitForm();
        }
        return false;
    }
    
    /**
     * Same validation and submission as the email handler. It is attached to the mobile field, so
     * Enter or Done there submits the form too.
     */
    private boolean onMobileEditorAction(AutoCompleteTextView userName, AutoCompleteTextView userEmail, AutoCompleteTextView userMobile, int maxDigits, TextView textview, int id, KeyEvent event)
    {
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) || (id == EditorInfo.IME_ACTION_DONE))
        {
            firstName = userName.getText().toString();
            email = userEmail.getText().toString();
            mobile = userMobile.getText().toString();
            
            if (TextUtils.isEmpty(firstName))
            {
                firstName = "";
            }
            
            if (contactType == 2)
            {
                
                if (TextUtils.isEmpty(mobile) || !android.util.Patterns.PHONE.matcher(mobile).matches() || mobile.length() < maxDigits)
                {
                    showInvalidInputError();
                    return false;
                }
            }
            else
            {
                if (TextUtils.isEmpty(email) || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())
                {
                    showInvalidInputError();
                    return false;
                }
            }
            try
            {
                InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null && this.getCurrentFocus() != null)
                {
                    inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
                }
            } catch (Exception e)
            {
                InviteLogger.log(LogLevel.ERROR, logTag, "Error11 = " + e, 0);
            }
            submitForm();
        }
        return false;
    }
    
    /**
     * Handles the register button with the same checks as the editor handlers. On invalid input it
     * shows a toast and returns without submitting.
     */
    private void onRegisterClick(AutoCompleteTextView userName, AutoCompleteTextView userEmail, AutoCompleteTextView userMobile, int maxDigits, View view)
    {
        firstName = userName.getText().toString();
        email = userEmail.getText().toString();
        mobile = userMobile.getText().toString();
        
        if (TextUtils.isEmpty(firstName))
        {
            firstName = "";
        }
        
        if (contactType == 2)
        {
            
            if (TextUtils.isEmpty(mobile) || !android.util.Patterns.PHONE.matcher(mobile).matches() || mobile.length() < maxDigits)
            {
                showInvalidInputError();
                return;
            }
        }
        else
        {
            if (TextUtils.isEmpty(email) || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())
            {
                showInvalidInputError();
                return;
            }
        }
        try
        {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null && this.getCurrentFocus() != null)
            {
                inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e)
        {
            InviteLogger.log(LogLevel.ERROR, logTag, "Error12 = " + e, 0);
        }
        submitForm();
    }
    
    /**
     * Normalizes the entered values and sends them with the campaign id through ShareDataRequest.
     * Any exception is only logged, so the form stays on screen.
     */
    private void submitForm()
    {
        try
        {
            // The literal text "null" is cleared along with a real null, so neither is sent as a
            // name.
            if(firstName==null || firstName.equals("null"))
            {
                firstName = "";
            }
            if(email==null || email.equals("null"))
            {
                email = "";
            }
            if(mobile==null || mobile.equals("null"))
            {
                mobile = "";
            }

            // This bundle carries the keys email, mobile, fname and campaignID. The request is
            // created with "0" as its third argument.
            Bundle bundle = new Bundle();
            bundle.putString("email", email);
            bundle.putString("mobile", mobile);
            bundle.putString("fname", firstName);
            bundle.putInt("campaignID", campaignId);
            
            // The user details are requested again once the service has answered.
            new ShareDataRequest(this, bundle, "0").execute(() -> requestUser());
        }
        catch (Exception e)
        {
            InviteLogger.log(LogLevel.ERROR, logTag, "Error14 = "+e, 0);
        }
    }
    
    /**
     * Runs after the share request completes. It uses a new CampaignManager, not dataLoader, and
     * chains a user-data request, then a campaign request, then onUserDataLoaded.
     */
    private void requestUser()
    {
        CampaignManager dataSource = CampaignManager.create(this);
        dataSource.requestUserData(campaignId, (userData, userStatus, error) -> fetchUserDetails(dataSource, userData, userStatus, error));
    }

    /**
     * Requests the campaign again, this time with the typed email and mobile in the two slots that
     * onCreate fills with "skip". The user-data error text is dropped.
     */
    private void fetchUserDetails(CampaignManager dataSource, JSONObject userData, String userStatus, String error)
    {
        dataSource.requestCampaign(campaignId, (campaign, status, err) -> onUserDataLoaded(userStatus, userData, campaign, status, err), email, mobile);
    }

    /**
     * Only a "success" user status with non-empty data removes the form and builds the share page.
     * The campaign status passed here is not checked.
     */
    private void onUserDataLoaded(String userStatus, JSONObject userData, JSONObject campaign, String status, String error)
    {

        if (userStatus.equals("success") && userData!=null && userData.length()>0)
        {
            rootLayout.removeView(scrollView);
            buildShareScreen(userData, campaign);
        }
        else
        {
            // On failure the loading dialog is closed and the session flag is cleared. The form
            // stays visible, so the user can submit again.
            progressDialog.dismiss();
            uiHelper.setSessionActive(false);
        }
    }
    
    /**
     * Builds the share page once from the user data and the current config. It copies the share
     * options, re-applies the campaign config, and bundles the texts and the user's link for
     * SharePanel or FriendInvitePage. Missing or invalid "stats" clears the session and finishes.
     */
    private void buildShareScreen(JSONObject userData, JSONObject campaign)
    {
        InviteLogger.log(LogLevel.INFO, logTag, "Preparing sharing screen ui..", 0);
        if(!sharingInitialized)
        {
            sharingInitialized = true;
            
            // shareOptions is empty until an applyConfig sets it. The campaign is parsed again
            // only after this loop, so the button list reflects the first parse.
            for (int i = 0; i < shareOptions.length(); i++)
            {
                try
                {
                    shareButtonList.add(shareOptions.getString(i));
                } catch (JSONException e)
                {
                    InviteLogger.log(LogLevel.ERROR, logTag, "Error6 = " + e, 0);
                }
            }

            CampaignParser configHolder = CampaignParser.getInstance();
            if(configHolder.isValid(campaign))
            {
                applyConfig(configHolder);
            }

            try
            {
                // Missing keys fall back to 0 for the user id and to empty strings for email, name
                // and referral link.
                int userID = userData.has("userID") ? userData.getInt("userID"): 0;
                
                email = userData.has("email") ? userData.getString("email"): "";
                
                firstName = userData.has("fname") ? userData.getString("fname"): "";
                
                String referralLink = userData.has("referral_link") ? userData.getString("referral_link"): "";
                
                try
                {
                    JSONObject stats = userData.has("stats") ? userData.getJSONObject("stats") : null;
                    
                    // Share UI is built only when "stats" is a non-empty object. A missing or
                    // empty one reports USER_STATS_MISSING, and a non-object value makes getJSONObject throw,
                    // which reports USER_STATS_INVALID.
                    if (stats != null && stats.length()>0)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putInt("homeFormType", homeFormType);
                        bundle.putInt("campaignID", campaignId);
                        bundle.putString("homeSimpleBanner", homeSimpleBanner);
                        bundle.putString("homeHeadText", homeHeadText);
                        bundle.putString("homeDescText", homeDescText);
                        bundle.putString("popupDesc", popupDesc);
                        bundle.putString("shareBtnList", String.valueOf(shareButtonList));
                        bundle.putString("referralLink", referralLink);
                        bundle.putString("shareSubject", shareSubject);
                        // The referral link comes first, followed by one space and the share text.
                        // A link "L" with text "T" gives "L T".
                        bundle.putString("moreShareText", referralLink + " " + shareText);
                        bundle.putString("popupShareText", shareText);
                        bundle.putString("inviteMail", inviteMail);
                        bundle.putString("whatsappText", whatsappText);
                        bundle.putInt("userID", userID);
                        bundle.putString("showStatsView", showStatsView);
                        bundle.putString("tncText", tncText);
                        bundle.putString("hiwText", hiwText);
                        
                        // SharePanel and FriendInvitePage each receive the same bundle and add
                        // their views into rootLayout.
                        if (template == 1)
                        {
                            new SharePanel(this).loadAndBuild(bundle, rootLayout);
                        }
                        else
                        {
                            new FriendInvitePage(this).loadAndBuild(bundle, rootLayout);
                        }
                        
                        reportStatus("success", "Campaign UI <SHARE> successfully loaded.", ResultType.SHARE_SCREEN_LOADED);
                    }
                    else
                    {
                        InviteLogger.log(LogLevel.ERROR, logTag, "Parameter missing in response from user details.", 1);
                        uiHelper.setSessionActive(false);
                        reportStatus("fail", "Parameter missing in response from user details.", ResultType.USER_STATS_MISSING);
                        finish();
                    }
                    
                } catch (Exception e)
                {
                    InviteLogger.log(LogLevel.ERROR, logTag, "Parameter missing in response from user details.", 1);
                    uiHelper.setSessionActive(false);
                    reportStatus("fail", "Parameter missing in response from user details.", ResultType.USER_STATS_INVALID);
                    finish();
                }
                
            } catch (Exception e)
            {
                InviteLogger.log(LogLevel.ERROR, logTag, "Error7 = " + e, 0);
                uiHelper.setSessionActive(false);
                reportStatus("fail", "Something went wrong with the following error --> "+e, ResultType.SHARE_SCREEN_ERROR);
                finish();
            }
            
            // Reached after both the success and the failure branches above, so the dialog closes
            // in both cases.
            progressDialog.dismiss();
        }
    }

    /**
     * Reports CAMPAIGN_INACTIVE with the campaign id in the message. It then opens
     * IRInActiveCampaign with that id under "campaignID" and finishes this screen.
     */
    private void openInactiveCampaign()
    {
        reportStatus("fail", "CAMPAIGNID = "+campaignId+"; Campaign is Inactive.", ResultType.CAMPAIGN_INACTIVE);
        Intent userIntent = new Intent(IRCampaignScreen.this, IRInActiveCampaign.class);
        userIntent.putExtra("campaignID", campaignId);
        startActivity(userIntent);
        finish();
    }
    
    /**
     * The toast text matches the branch that failed validation: mobile for contactType 2, email
     * for any other value.
     */
    private void showInvalidInputError()
    {
        String message;
        
        if(contactType==2)
        {
            message = uiHelper.getString("ir_Invalid_mobie", "Enter Mobile Number");
        }
        else
        {
            message = uiHelper.getString("ir_valid_email", "Enter Valid Email ID");
        }
        
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Only the first call reaches CampaignLauncher. For example, a SHARE_SCREEN_LOADED that
     * follows an earlier LOGIN_SCREEN_LOADED or a failure is silently dropped.
     */
    private void reportStatus(String status, String msg, ResultType type)
    {
        if(!statusReported)
        {
            statusReported = true;
            campaignLauncher.sendResult(status, msg, type);
        }
    }
    
    /**
     * Closes the progress dialog if it is still showing, so it is not left attached to the window
     * of a finished activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }
}
