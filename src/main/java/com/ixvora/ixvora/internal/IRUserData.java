/*
 * Holds user details (name, email, mobile and two custom values) set through a Builder with void
 * setters, and converts a builder into a JSONObject. build() and the private constructor copy the
 * builder fields into an instance whose public getters read them back. inspectValues does the same
 * internally and then maps each value to a JSON key.
 */
package com.ixvora.ixvora.internal;

import androidx.annotation.Keep;

import org.json.JSONObject;

@Keep
public class IRUserData{

    private String userName;
    private String userEmail;
    final String TAG = "IR-UD";
    private String userMobile;
    private String customValueOne;
    private String customValueTwo;

    public String getCustomValueOne() {
        return this.customValueOne;
    }

    public String getCustomValueTwo() {
        return this.customValueTwo;
    }

    public String getUserEmail() {
        return this.userEmail;
    }

    public String getUserMobile() {
        return this.userMobile;
    }

    public String getUserName() {
        return this.userName;
    }

    /**
     * Works from the builder alone, so any instance can make the call, such as one from the public
     * no-arg constructor. A null builder returns null, and errors are logged, not thrown.
     */
    public JSONObject inspectValues(IRUserData.Builder builder){
        JSONObject userDataJsonObject = null;
        try{
            if (builder != null) {
                IRUserData irUserData = new IRUserData(builder);
                String fname = irUserData.getUserName();
                String email = irUserData.getUserEmail();
                String mobile = irUserData.getUserMobile();
                String customValueOne = irUserData.getCustomValueOne();
                String customValueTwo = irUserData.getCustomValueTwo();
                // The keys differ from the field names: userName goes to fname, customValueOne to
                // customValue and customValueTwo to customValue2. Null values become "", so all
                // five keys appear. Example: calling only setUserName("x") gives fname "x", email
                // "", mobile "", customValue "" and customValue2 "".
                userDataJsonObject = new JSONObject();
                userDataJsonObject.put("fname", fname != null ? fname : "");
                userDataJsonObject.put("email", email != null ? email : "");
                userDataJsonObject.put("mobile", mobile != null ? mobile : "");
                userDataJsonObject.put("customValue", customValueOne != null ? customValueOne : "");
                userDataJsonObject.put("customValue2",customValueTwo != null ? customValueTwo : "");
            }
        }
        catch(Exception e){
            InviteLogger.log(InviteLogger.LogLevel.ERROR,TAG,"Error1 = "+e,0);
        }
        return userDataJsonObject;
    }

    /**
     * Copies every field, so later setter calls on the same builder leave an instance that was
     * already built unchanged.
     */
    private IRUserData(IRUserData.Builder builder) {
        this.userName = builder.userName;
        this.userEmail = builder.userEmail;
        this.userMobile = builder.userMobile;
        this.customValueOne = builder.customValueOne;
        this.customValueTwo = builder.customValueTwo;
    }

    public IRUserData(){}

    public static class Builder {
        private String customValueOne;
        private String customValueTwo;
        private String userEmail;
        private String userMobile;
        private String userName;

        @Keep
        public Builder() {
        }

        @Keep
        public IRUserData build() {
            return new IRUserData(this);
        }

        @Keep
        public void setCustomValueOne(String customValueOne) {
            this.customValueOne = customValueOne;
        }

        @Keep
        public void setCustomValueTwo(String customValueTwo) {
            this.customValueTwo = customValueTwo;
        }

        @Keep
        public void setUserEmail(String userEmail) {
            this.userEmail = userEmail;
        }

        @Keep
        public void setUserMobile(String userMobile) {
            this.userMobile = userMobile;
        }

        @Keep
        public void setUserName(String userName) {
            this.userName = userName;
        }
    }
}
