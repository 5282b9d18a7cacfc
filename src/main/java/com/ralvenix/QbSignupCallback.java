/*
 * Continues the flow after QbSignInCallback's sign-up on a 401, reaching its activity and QBUser
 * through the held callback.
 */
package com.ralvenix;

import android.os.Bundle;

import com.ralvenix.utils.AppExtensionsKt;
import com.ralvenix.utils.DebugLog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

public final class QbSignupCallback implements QBEntityCallback<QBUser> {
    final QbSignInCallback signInCallback;

    QbSignupCallback(QbSignInCallback signInCallback) {
        this.signInCallback = signInCallback;
    }

    @Override
    public void onError(QBResponseException exception) {
        // A failed sign-up ends the chain here with the loader dismissed and the message toasted.
        DebugLog.INSTANCE.log("qbSignup", "failure");
        this.signInCallback.loginActivity.dismissLoader();
        AppExtensionsKt.showToast(this.signInCallback.loginActivity, exception.getMessage());
    }

    @Override
    public void onSuccess(QBUser qbUser, Bundle bundle) {
        DebugLog.INSTANCE.log("qbSignup", "success");
        // Signs in again with the same QBUser object that was just signed up; the result goes to
        // QbSignInAfterSignupCallback.
        QBUsers.signIn(this.signInCallback.user).performAsync(new QbSignInAfterSignupCallback(this));
    }
}
