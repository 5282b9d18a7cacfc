/*
 * Receives the Google sign-out status and discards it, so sign-out results never reach the caller.
 */
package com.ralvenix;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class SignOutStatusCallback implements ResultCallback<Status> {
    SignOutStatusCallback() {
    }

    @Override
    public void onResult(Status status) {
    }
}
