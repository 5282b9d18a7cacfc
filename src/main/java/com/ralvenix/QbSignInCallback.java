package com.ralvenix;

import android.os.Bundle;

import com.ralvenix.objects.LoginRes;
import com.ralvenix.utils.AppExtensionsKt;
import com.ralvenix.utils.DebugLog;
import com.quickblox.users.model.QBUser;

import f.h.d.d_2;

import k.a0.d.r;

public final class QbSignInCallback implements d_2<QBUser> {
    final LoginActivity loginActivity;
    final QBUser user;
    final r loginRef;

    QbSignInCallback(LoginActivity loginActivity, QBUser user, r loginRef) {
        this.loginActivity = loginActivity;
        this.user = user;
        this.loginRef = loginRef;
    }

    @Override
    public void a(f.h.d.p.a exception) {
        // 401 on sign-in: sign the user up, then sign in again
        if(exception.b() == 401) {
            if(this.loginRef.e != null) {
                this.user.setFullName(((LoginRes)this.loginRef.e).getResponse().getFirstName());
                this.user.setCustomData(((LoginRes)this.loginRef.e).getResponse().getProfileImags().isEmpty() ? ""
                        : ((LoginRes.Response.ProfileImag)((LoginRes)this.loginRef.e).getResponse().getProfileImags().get(0)).getImage());
            }

            f.h.f.a.h(this.user).performAsync(new QbSignupCallback(this));
        } else {
            DebugLog.INSTANCE.log("qbSignIn", "failure");
            this.loginActivity.dismissLoader();
            AppExtensionsKt.showToast(this.loginActivity, exception.getMessage());
        }

    }

    @Override
    public void b(QBUser qbUser, Bundle bundle) {
        DebugLog.INSTANCE.log("qbSignIn", "success");
        this.loginActivity.onQbUserLoggedIn(this.user);
    }
}
