/*
 * Checks a conversion event passed in as JSON, decides whether it can be attributed, and hands it
 * on a worker thread to the tracking layer's own EventTracker. Every rejection is reported through
 * the shared tracking callback. startTracking copies the JSON into fields. It then either parks
 * the event in ReferralApiImpl's pending slot when there is no referrer, or starts trackEvent on a
 * new thread. trackEvent applies the install and order-id rules and builds the request Bundle, and
 * sendCallbackResult wraps each rejection in one fixed JSON shape. trackPendingInstall later
 * replays a parked install through IxvoRaApi and clears the slot.
 */
package com.ixvora.ixvora.internal;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixvora.ixvora.IxvoRaApi;

import app.referral.wrapper.ReferralApiImpl;

import app.referral.util.DeepLinkParser;


import org.json.JSONObject;

public class EventTracker {

	private final String logTag = "IR-CT";
	public Context context;
	JSONObject eventData;
	String event, orderId, referCode, uniqueCode;
	int purchaseValue;
	PreferenceStore prefs;
	DeepLinkParser deepLinkParser;
	JSONObject userData;

	public EventTracker(Context context) {
		this.context = context;
	}

	public EventTracker(Context context, JSONObject eventData, JSONObject userData) {
		this.context = context;
		this.eventData = eventData;
		this.userData = userData;
	}

	/**
	 * Fields are read in order with getString and getInt, which throw on a missing key, so a
	 * missing referCode also leaves uniqueCode null. The exception is only logged, and processing
	 * goes on with whatever was read.
	 */
	public void startTracking() {
		try {
			if ((eventData != null) && (eventData.length() > 0)) {
				event = eventData.getString("event");
				orderId = eventData.getString("orderID");
				purchaseValue = eventData.getInt("purchaseValue");
				referCode = eventData.getString("referCode");
				uniqueCode = eventData.getString("unique_code");
			} else {
				InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error = No Campaign Data passed from the function.", 0);
			}
		} catch (Exception e) {
			InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error = " + e, 0);
		}
		try {
			prefs = new PreferenceStore(context);
			deepLinkParser = new DeepLinkParser(context);
			String referrer = prefs.getPreferences().getString("referrer", null);

			// Attribution needs one of three sources: a stored referrer, a referCode or a
			// unique_code. The text "null" counts as missing, since that is what getString returns
			// for a JSON null.
			if (referrer == null) {
				if (referCode == null || referCode.isEmpty() || referCode.equals("null")) {
					if (uniqueCode == null || uniqueCode.isEmpty() || uniqueCode.equals("null")) {
						InviteLogger.log(InviteLogger.LogLevel.WARN, logTag, "REFERRER is mandatory to track events. Currently, REFERRER is NULL.", 1);
						// The event name is parked in ReferralApiImpl's static slot so
						// trackPendingInstall can resend it later; only an install is resent
						// there.
						ReferralApiImpl.hasPendingEvent = true;
						ReferralApiImpl.pendingEvent = event;
						sendCallbackResult("fail", "No REFERRER found", null, "10");
						return;
					}
				}
			}
			// trackEvent reads prefs and deepLinkParser, set just above, so the thread must not
			// start before they exist.
			new Thread(this::trackEvent).start();
		} catch (Exception e) {
			InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
		}
	}

	/**
	 * Runs on the worker thread. Each rejection goes to sendCallbackResult with type 9 or 7, and
	 * nothing is then sent to the tracking layer.
	 */
	private void trackEvent() {
		if (event != null && !event.isEmpty()) {
			InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "ir-track 4", 1);
			InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "InTracking with event >> " + event, 1);
			if (event.equals("install")) {
				boolean isInstallTracked = prefs.getPreferences().getBoolean("install_tracked", false);
				if (isInstallTracked) {
					sendCallbackResult("fail", event + " already tracked or not eligible", "fail", "9");
					return;
				}
				// The install is refused when either the local flag or DeepLinkParser reports it
				// as already tracked.
				isInstallTracked = new DeepLinkParser(context).isInstallTracked();
				if (isInstallTracked) {
					sendCallbackResult("fail", event + " already tracked or not eligible", "fail", "9");
					return;
				}
				// With appLaunches at 2 the install still passes; at 3 it is refused.
				int appLaunches = prefs.getPreferences().getInt("app_launches", 0);
				InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "ir-track-l >> " + appLaunches, 1);
				// After more than 2 launches, install is not eligible.
				if (appLaunches > 2) {
					sendCallbackResult("fail", event + " already tracked or not eligible", "fail", "9");
					return;
				}
			}
			// Events other than install need an order id, while an install may have none.
			if (!event.equals("install") && TextUtils.isEmpty(orderId)) {
				sendCallbackResult("fail", event + " already tracked or not eligible", "fail", "9");
				return;
			}
			Bundle requestData = new Bundle();
			requestData.putString("event", event);
			requestData.putString("orderID", orderId);
			requestData.putInt("purchaseValue", purchaseValue);
			requestData.putString("referCode", referCode);
			requestData.putString("unique_code", uniqueCode);
			// If network info cannot be read, empty strings are sent so that both keys are always
			// present.
			try {
				Bundle networkInfo = deepLinkParser.getNetworkInfo(context);
				requestData.putString("networkType", networkInfo.getString("networkType"));
				requestData.putString("networkSSID", networkInfo.getString("wifi_ssid"));
			} catch (Exception e) {
				requestData.putString("networkType", "");
				requestData.putString("networkSSID", "");
			}
			new tracking.EventTracker(requestData, context, userData).trackEvent();
		} else {
			sendCallbackResult("fail", "Parameter missing, orderID or eventName cannot be empty or null", "fail", "7");
		}
	}

	/**
	 * Builds {eventName, Authentication, response: {conversion_details: {...}}} and adds each
	 * detail only when it is non-empty. For the no-referrer case the details are Error "No
	 * REFERRER found" and ErrorType "10", with no conversion key because error is null. Nothing is
	 * delivered when no callback is registered.
	 */
	public void sendCallbackResult(String authentication, String message, String error, String errorType) {
		JSONObject result;
		try {
			JSONObject data = new JSONObject();
			if ((error != null) && !error.isEmpty()) {
				data.put("conversion", error);
			}
			if ((message != null) && !message.isEmpty()) {
				data.put("Error", message);
			}
			if ((errorType != null) && !errorType.isEmpty()) {
				data.put("ErrorType", errorType);
			}
			JSONObject response = new JSONObject();
			response.put("conversion_details", data);
			result = new JSONObject();
			result.put("eventName", event);
			result.put("Authentication", authentication);
			result.put("response", response);
			if (ReferralApiImpl.trackingCallback != null) {
				ReferralApiImpl.trackingCallback.onEventHit(result);
			}
		} catch (Exception e) {
			InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
		}
	}

	/**
	 * Only a pending install is replayed; any other pending event stays parked. The pending flags
	 * are cleared only after tracking returns without throwing.
	 */
	public void trackPendingInstall() {
		InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "Checking for Tracking Status..!!", 1);
		try {
			if (ReferralApiImpl.hasPendingEvent) {
				if ((ReferralApiImpl.pendingEvent != null) && ReferralApiImpl.pendingEvent.equalsIgnoreCase("install")) {
					InviteLogger.log(InviteLogger.LogLevel.INFO, logTag, "Tracking INSTALL event..", 1);
					IREventData.Builder builder = new IREventData.Builder();
					builder.setEventName("install");
					builder.setOrderID(null);
					builder.setPurchaseValue(0);
					builder.setReferCode(null);
					builder.setUniqueCode(null);
					builder.build();
					IxvoRaApi.getInstance(context).tracking(builder, null);
					ReferralApiImpl.hasPendingEvent = false;
					ReferralApiImpl.pendingEvent = null;
				}
			}
		} catch (Exception e) {
			InviteLogger.log(InviteLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
		}
	}
}
