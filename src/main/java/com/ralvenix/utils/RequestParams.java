package com.ralvenix.utils;

import android.content.Context;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;

public final class RequestParams {
    public static final RequestParams INSTANCE = new RequestParams();

    private RequestParams() {
    }

    /**
     * Every form body starts with userId and sessionId from preferences. Callers add their request
     * fields after these.
     */
    public final FormBody.Builder buildFormBody(Context context) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("userId", AppExtensionsKt.getStringPref$default(context, "userId", null, 2, null));
        builder.add("sessionId", AppExtensionsKt.getStringPref$default(context, "sessionId", null, 2, null));
        return builder;
    }

    public final MultipartBody.Builder buildMultipartBody(Context context) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        // FORM makes the body multipart/form-data.
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("userId", AppExtensionsKt.getStringPref$default(context, "userId", null, 2, null));
        builder.addFormDataPart("sessionId", AppExtensionsKt.getStringPref$default(context, "sessionId", null, 2, null));
        return builder;
    }

    public final HttpUrl.Builder newUrlBuilder(Context context, String url) {
        // parse returns null for anything that is not a valid http or https URL, and newBuilder
        // then throws.
        HttpUrl httpUrl = HttpUrl.Companion.parse(url);
        return httpUrl.newBuilder();
    }
}
