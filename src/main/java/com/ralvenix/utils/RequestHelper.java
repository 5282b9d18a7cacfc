/*
 * Builds OkHttp calls for GET and POST requests on the single client from the application object,
 * and defines an interceptor base that refuses requests while offline. When this interceptor is on
 * the client, a refused request throws NoConnectionException, an IOException, which the call
 * delivers to its callback's onFailure, where ApiCallback shows its localized message.
 */
package com.ralvenix.utils;

import android.content.Context;

import com.NL4Better.R;
import com.ralvenix.MyApplication;

import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class RequestHelper {
    /**
     * This is the shared factory; the marker argument is null and only selects the public
     * constructor.
     */
    public static final RequestFactory factory = new RequestFactory(null);

    public static final class RequestFactory {
        private RequestFactory() {
        }

        public RequestFactory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns an unstarted call, which the caller must run, for example with enqueue and an
         * ApiCallback.
         */
        public final Call createGetRequest(Context context, String url) {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            OkHttpClient httpClient = MyApplication.companion.getHttpClient();
            return httpClient.newCall(builder.build());
        }

        public final Call createPostRequest(Context context, RequestBody body, String url) {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.post(body);
            OkHttpClient httpClient = MyApplication.companion.getHttpClient();
            return httpClient.newCall(builder.build());
        }

        public abstract static class ConnectivityInterceptor implements Interceptor {
            private Context context;

            public abstract boolean isConnected();

            public ConnectivityInterceptor(Context context) {
                this.context = context;
            }

            public final Context getContext() {
                return this.context;
            }

            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                // Subclasses decide connectivity; when connected, the request is logged and passed
                // on unchanged.
                if (isConnected()) {
                    AppUtils.INSTANCE.logRequestBody(request.url().toString(), request);
                    return chain.proceed(request);
                }
                throw new NoConnectionException(this.context);
            }
        }

        public static final class NoConnectionException extends IOException {
            private Context context;

            public NoConnectionException(Context context) {
                this.context = context;
            }

            @Override
            public String getLocalizedMessage() {
                // The message comes from a string resource, so it follows the device language;
                // ApiCallback.onFailure toasts and reports this text.
                return this.context.getString(R.string.connection_title);
            }
        }
    }
}
