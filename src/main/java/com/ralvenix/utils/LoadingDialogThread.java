package com.ralvenix.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.NL4Better.R;

/**
 * Shows a full-screen progress dialog by starting a thread that posts the show to the UI thread.
 * Create it on the UI thread, because the constructor builds the dialog and inflates its layout.
 */
public final class LoadingDialogThread extends Thread {
    private Activity activity;
    private Dialog dialog;
    // Set by showDialog and cleared by dismissDialog or by the show itself, so a dismiss that comes
    // before the posted show has run cancels that show.
    private volatile boolean showPending;
    private volatile Looper looper;

    public LoadingDialogThread(Activity activity) {
        super();
        this.activity = activity;
        this.dialog = new Dialog(activity);
        this.dialog.setCancelable(true);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setOnDismissListener(d -> looper.quit());
        // Window features have to be requested before the setContentView call below.
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = this.dialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.dialog.setContentView(activity.getLayoutInflater().inflate(R.layout.thread_progress, null), new ViewGroup.LayoutParams(AppUtils.INSTANCE.getScreenWidth(activity), AppUtils.INSTANCE.getScreenHeight(activity)));
    }

    /**
     * The dismiss is posted to the UI thread, and isShowing is checked only when that post runs.
     * Dismissing before the show has run cancels that show.
     */
    public final void dismissDialog() {
        try {
            showPending = false;
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
        } catch (Exception e) {
            AppUtils.INSTANCE.logException(e);
        }
    }

    public final boolean isDialogShowing() {
        try {
            return showPending || this.dialog.isShowing();
        } catch (Exception e) {
            AppUtils.INSTANCE.logException(e);
            return false;
        }
    }

    /**
     * A Thread can be started only once. A second call throws, and the exception is caught and
     * logged.
     */
    public final void showDialog() {
        try {
            showPending = true;
            start();
        } catch (Exception e) {
            AppUtils.INSTANCE.logException(e);
        }
    }

    @Override
    public void run() {
        try {
            Looper.prepare();
            looper = Looper.myLooper();
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (showPending) {
                        dialog.show();
                        showPending = false;
                    } else looper.quit();
                }
            });
            // loop() blocks until the dialog is dismissed or its show is cancelled.
            Looper.loop();
        } catch (Exception e) {
            AppUtils.INSTANCE.logException(e);
        }
    }
}
