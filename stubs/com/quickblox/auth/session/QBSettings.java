// Stand-in for the QuickBlox SDK's QBSettings: the application credentials and log level given at
// start. The in-process server needs no credentials, so they are only kept.
package com.quickblox.auth.session;

import android.content.Context;

import com.quickblox.core.LogLevel;

public class QBSettings {
    private static final QBSettings instance = new QBSettings();
    private Context context;
    private String applicationId;
    private String authorizationKey;
    private String authorizationSecret;
    private String accountKey;
    private LogLevel logLevel = LogLevel.NOTHING;

    public static QBSettings getInstance() {
        return instance;
    }

    /**
     * The credentials are only stored here, so any values work; the SDK uses them to create its
     * sessions.
     */
    public QBSettings init(Context context, String applicationId, String authorizationKey,
                           String authorizationSecret) {
        this.context = context;
        this.applicationId = applicationId;
        this.authorizationKey = authorizationKey;
        this.authorizationSecret = authorizationSecret;
        return this;
    }

    public QBSettings setAccountKey(String accountKey) {
        this.accountKey = accountKey;
        return this;
    }

    public QBSettings setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }
}
