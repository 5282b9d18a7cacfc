/*
 * Holds a parsed code-request reply: a success code, a message, and a nested object whose otp
 * string is read directly.
 */
package com.ralvenix.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OTPRes {
    @Expose
    @SerializedName("success")
    public int success;
    @Expose
    @SerializedName("message")
    public String message;
    @Expose
    @SerializedName("response")
    public Response response;

    public class Response {

        @Expose
        @SerializedName("otp")
        public String otp;
    }
}
