/*
 * Holds event tracking values (event name, order ID, purchase value, refer code and unique code)
 * gathered through a Builder whose setters return void, so the calls cannot be chained.
 * inspectValues builds an instance from a builder and writes the values out as a flat JSONObject;
 * the public getters expose the same values on an instance made with build().
 */
package com.ixvora.ixvora.internal;

import androidx.annotation.Keep;

import org.json.JSONObject;

@Keep
public class IREventData{
    final String TAG = "IR-ED";

    /**
     * A null builder returns null, and exceptions are logged rather than thrown. Each null string
     * becomes "" so every key is present, and purchaseValue is 0 when never set. Example: calling
     * only setEventName("signup") yields event "signup", orderID "", purchaseValue 0, referCode ""
     * and unique_code "".
     */
    public JSONObject inspectValues(IREventData.Builder builder){
        JSONObject eventDataJsonObject = null;
        try{
            if (builder != null) {
                IREventData irEventData = new IREventData(builder);
                String eventname = irEventData.getEventName();
                String orderid = irEventData.getOrderID();
                int purvalue = irEventData.getPurchaseValue();
                String refercode = irEventData.getReferCode();
                String uniqueCode = irEventData.getUniqueCode();
                eventDataJsonObject = new JSONObject();
                eventDataJsonObject.put("event", eventname != null ? eventname : "");
                eventDataJsonObject.put("orderID", orderid != null ? orderid : "");
                eventDataJsonObject.put("purchaseValue", purvalue);
                eventDataJsonObject.put("referCode", refercode != null ? refercode : "");
                // This key is in snake_case, while the other keys are in camelCase.
                eventDataJsonObject.put("unique_code", uniqueCode != null ? uniqueCode : "");
            }
        }
        catch(Exception e){
            InviteLogger.log(InviteLogger.LogLevel.ERROR,TAG,"Error1 = "+e,0);
        }
        return eventDataJsonObject;
    }

    private String eventName;
    private String orderID;
    private int purchaseValue;
    private String referCode;
    private String uniqueCode;

    /**
     * Copies every builder field, so later setter calls on that builder leave an instance that was
     * already built unchanged.
     */
    private IREventData(IREventData.Builder builder) {
        this.eventName = builder.eventName;
        this.orderID = builder.orderID;
        this.purchaseValue = builder.purchaseValue;
        this.referCode = builder.referCode;
        this.uniqueCode = builder.uniqueCode;
    }

    public IREventData(){}
    public String getEventName() {
        return this.eventName;
    }

    public String getOrderID() {
        return this.orderID;
    }

    public int getPurchaseValue() {
        return this.purchaseValue;
    }

    public String getReferCode() {
        return this.referCode;
    }

    public String getUniqueCode() {
        return this.uniqueCode;
    }

    public static class Builder {
        private String eventName;
        private String orderID;
        private int purchaseValue;
        private String referCode;
        private String uniqueCode;

        @Keep
        public Builder() {
        }

        @Keep
        public IREventData build() {
            return new IREventData(this);
        }

        @Keep
        public void setEventName(String eventName) {
            this.eventName = eventName;
        }

        @Keep
        public void setOrderID(String orderID) {
            this.orderID = orderID;
        }

        @Keep
        public void setPurchaseValue(int purchaseValue) {
            this.purchaseValue = purchaseValue;
        }

        @Keep
        public void setReferCode(String referCode) {
            this.referCode = referCode;
        }

        @Keep
        public void setUniqueCode(String uniqueCode) {
            this.uniqueCode = uniqueCode;
        }
    }
}
