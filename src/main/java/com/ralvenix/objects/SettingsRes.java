/*
 * Holds a settings reply decoded by Gson: a success code, a message and one nested object whose
 * two settings arrive as strings. The nested object's equals and hashCode feed into the outer
 * ones. Readers go through getResponse and then the two nested getters; getResponse is null when
 * the response key is absent, so it needs a check first.
 */
package com.ralvenix.objects;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class SettingsRes {
    @SerializedName("success")
    private int success;

    @SerializedName("message")
    private String message;

    /**
     * A single object here, unlike the list under the same key in ProfileRes, so Gson fails to
     * decode a JSON array found under this key.
     */
    @SerializedName("response")
    private Response response;

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof SettingsRes) {
                SettingsRes res = (SettingsRes) other;
                if (success == res.success && Intrinsics.areEqual(message, res.message)
                        && Intrinsics.areEqual(response, res.response)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: success 1, message and response null gives (31+0)*31 + 0 = 961.
        int result = success * 31;
        result = (result + (message != null ? message.hashCode() : 0)) * 31;
        return result + (response != null ? response.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "SettingsRes(success=" + success + ", message=" + message + ", response=" + response + ")";
    }

    public final Response getResponse() {
        return response;
    }

    public final int getSuccess() {
        return success;
    }

    public static final class Response {

        /**
         * Both settings are strings, so any check against them is a text comparison chosen by the
         * caller.
         */
        @SerializedName("is_free_subscription")
        private String isFreeSubscription;

        @SerializedName("is_profile_verification")
        private String isProfileVerification;

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof Response) {
                    Response response = (Response) other;
                    if (Intrinsics.areEqual(isFreeSubscription, response.isFreeSubscription)
                            && Intrinsics.areEqual(isProfileVerification, response.isProfileVerification)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Both null hash to 0; isFreeSubscription "a" with the other null gives 97*31 + 0 =
            // 3007.
            int result = (isFreeSubscription != null ? isFreeSubscription.hashCode() : 0) * 31;
            return result + (isProfileVerification != null ? isProfileVerification.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "Response(isFreeSubscription=" + isFreeSubscription + ", isProfileVerification="
                    + isProfileVerification + ")";
        }

        public final String getIsFreeSubscription() {
            return isFreeSubscription;
        }

        public final String getIsProfileVerification() {
            return isProfileVerification;
        }
    }
}
