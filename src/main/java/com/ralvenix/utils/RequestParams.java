/*
 * Starts form, multipart and URL builders for API calls. The two body builders are pre-filled with
 * the saved userId and sessionId, and callers add their own fields before building.
 */
package com.ralvenix.utils;

import android.content.Context;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;

public final class RequestParams {
    public static final RequestParams INSTANCE = new RequestParams();

    private RequestParams() {
    }

    public static FormBody.Builder buildFormBody(Context context) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("userId", AppExtensionsKt.getStringPref(context, "userId"));
        builder.add("sessionId", AppExtensionsKt.getStringPref(context, "sessionId"));
        return builder;
    }

    public static MultipartBody.Builder buildMultipartBody(Context context) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("userId", AppExtensionsKt.getStringPref(context, "userId"));
        builder.addFormDataPart("sessionId", AppExtensionsKt.getStringPref(context, "sessionId"));
        return builder;
    }

    public final HttpUrl.Builder newUrlBuilder(Context context, String url) {
        // The url must be a valid http or https address, because HttpUrl.parse returns null
        // otherwise and newBuilder would then have no object to call.
        HttpUrl httpUrl = HttpUrl.parse(url);
        return httpUrl.newBuilder();
    }
}
