package com.ralvenix;

import android.os.Bundle;

import com.ralvenix.utils.AppExtensionsKt;
import com.ralvenix.utils.DebugLog;
import com.quickblox.users.model.QBUser;

import f.h.d.d_2;

public final class QbSignupCallback implements d_2<QBUser> {
    final QbSignInCallback signInCallback;

    QbSignupCallback(QbSignInCallback signInCallback) {
        this.signInCallback = signInCallback;
    }

    @Override
    public void a(f.h.d.p.a exception) {
        DebugLog.INSTANCE.log("qbSignup", "failure");
        this.signInCallback.loginActivity.dismissLoader();
        LoginActivity activity = this.signInCallback.loginActivity;
        AppExtensionsKt.showToast(activity, exception.getMessage());
    }

    @Override
    public void b(QBUser qbUser, Bundle bundle) {
        DebugLog.INSTANCE.log("qbSignup", "success");
        f.h.f.a.f(this.signInCallback.user).performAsync(new QbUserUpdateCallback(this));
    }
}
