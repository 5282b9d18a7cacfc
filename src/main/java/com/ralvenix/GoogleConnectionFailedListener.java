/*
 * Shared Google API client listener that only logs a failed connection with its ConnectionResult.
 * It holds no state, so the single INSTANCE can serve every client.
 */
package com.ralvenix;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ralvenix.utils.DebugLog;

final class GoogleConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
    public static final GoogleConnectionFailedListener INSTANCE = new GoogleConnectionFailedListener();

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        DebugLog.INSTANCE.log("onConnectionFailed", "onConnectionFailed:" + connectionResult);
    }
}
