/*
 * Wraps a version reply decoded by Gson. Its response key maps to a field named data, which holds
 * one version code string. Equality, hashing and toString cover the same fields, and the nested
 * object is compared by its own equals.
 */
package com.ralvenix.objects;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class VersionRes {
    @SerializedName("success")
    private int success;

    @SerializedName("message")
    private String message;

    /**
     * The JSON key is response, but the field, getter and toString label all use data.
     */
    @SerializedName("response")
    private Response data;

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof VersionRes) {
                VersionRes res = (VersionRes) other;
                if (success == res.success && Intrinsics.areEqual(message, res.message)
                        && Intrinsics.areEqual(data, res.data)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: success 1 with message and data null gives (31+0)*31 + 0 = 961.
        int result = success * 31;
        result = (result + (message != null ? message.hashCode() : 0)) * 31;
        return result + (data != null ? data.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "VersionRes(success=" + success + ", message=" + message + ", data=" + data + ")";
    }

    public final Response getData() {
        return data;
    }

    public final int getSuccess() {
        return success;
    }

    public static final class Response {
        @SerializedName("version_code")
        private String versionCode;

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof Response) {
                    Response response = (Response) other;
                    if (Intrinsics.areEqual(versionCode, response.versionCode)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Returns the version code's own String hash, or 0 when it is null; no 31 factor
            // applies with a single field.
            return versionCode != null ? versionCode.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "Response(versionCode=" + versionCode + ")";
        }

        /**
         * Comes back as a string, or null when absent, so callers must parse it before any numeric
         * comparison.
         */
        public final String getVersionCode() {
            return versionCode;
        }
    }
}
