package com.ralvenix;

import android.os.Bundle;

import com.ralvenix.utils.DebugLog;

import f.h.d.d_2;

public final class DeleteSubscriptionCallback implements d_2<Void> {

   DeleteSubscriptionCallback() {
   }

   @Override
   public void a(f.h.d.p.a exception) {
      DebugLog.INSTANCE.log("deleteSubscription", "failure");
   }

   @Override
   public void b(Void result, Bundle bundle) {
      DebugLog.INSTANCE.log("deleteSubscription", "success");
   }
}
