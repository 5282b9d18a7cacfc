package com.ralvenix.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;

import com.NL4Better.R;

/**
 * Shows a full-screen progress dialog by starting a thread that posts the show to the UI thread.
 * Create it on the UI thread, because the constructor builds the dialog and inflates its layout.
 */
public final class LoadingDialogThread extends Thread {
    private Activity activity;
    private Dialog dialog;

    public LoadingDialogThread(Activity activity) {
        super();
        this.activity = activity;
        this.dialog = new Dialog(activity);
        this.dialog.setCancelable(true);
        this.dialog.setCanceledOnTouchOutside(false);
        // Window features have to be requested before the setContentView call below.
        this.dialog.requestWindowFeature(1);
        Window window = this.dialog.getWindow();
        window.clearFlags(2);
        Window window2 = this.dialog.getWindow();
        window2.setBackgroundDrawable(new ColorDrawable(0));
        this.dialog.setContentView(activity.getLayoutInflater().inflate(R.layout.thread_progress, null), new ViewGroup.LayoutParams(AppUtils.INSTANCE.getScreenWidth(activity), AppUtils.INSTANCE.getScreenHeight(activity)));
    }

    public static final Dialog getDialog(LoadingDialogThread loadingDialogThread) {
        return loadingDialogThread.dialog;
    }

    /**
     * The dismiss is posted to the UI thread, and isShowing is checked only when that post runs.
     * Dismissing before the show has run therefore does nothing.
     */
    public final void dismissDialog() {
        try {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (getDialog(LoadingDialogThread.this).isShowing()) {
                        getDialog(LoadingDialogThread.this).dismiss();
                    }
                }
            });
        } catch (Exception e) {
            AppUtils.INSTANCE.logException(e);
        }
    }

    public final boolean isDialogShowing() {
        try {
            return this.dialog.isShowing();
        } catch (Exception e) {
            AppUtils.INSTANCE.logException(e);
            return false;
        }
    }

    /**
     * A Thread can be started only once. A second call throws, and the exception is caught and
     * logged.
     */
    public final void show2() {
        try {
            start();
        } catch (Exception e) {
            AppUtils.INSTANCE.logException(e);
        }
    }

    @Override
    public void run() {
        try {
            Looper.prepare();
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    getDialog(LoadingDialogThread.this).show();
                }
            });
            // loop() blocks, so this thread stays alive after the show has been posted.
            Looper.loop();
        } catch (Exception e) {
            AppUtils.INSTANCE.logException(e);
        }
    }
}
