/*
 * Common base for this package's fragments. It keeps a single loading dialog that subclasses show
 * and dismiss around their work. It also clears a view cache whenever the fragment's view is
 * destroyed, and subclasses here override clearViewCache so that their own cache is the one
 * cleared.
 */
package com.ralvenix.fragments;

import android.app.ProgressDialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralvenix.utils.LoadingDialogThread;

import java.util.HashMap;

public class BaseFragment extends Fragment {

    private HashMap cachedViews;
    private LoadingDialogThread loadingDialog;

    private ProgressDialog progressDialog;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This runs after super, so the cached references to the destroyed view's children are
        // dropped; a subclass override of clearViewCache runs here.
        clearViewCache();
    }

    public void clearViewCache() {
        HashMap hashMap = this.cachedViews;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Dismisses the loading dialog if it is showing
     */
    public final void dismissLoader() {
        try {
            // A null loader means none has been created yet, so there is nothing to dismiss.
            if (loadingDialog != null) {

                if (loadingDialog.isDialogShowing()) {
                    loadingDialog.dismissDialog();
                }
            }
        } catch ( Exception e ) {
            // Errors from the dialog are only printed, so dismissing never throws to the caller.
            e.printStackTrace();
        }
    }

    /**
     * Dismissing progressbar
     */
    protected final void dismissProgressDialog() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows the loading dialog unless it is already showing
     */
    public final void showLoader() {
        try {
            // This avoids stacking a second loader on one already shown; a loader that exists but
            // is no longer showing is replaced below.
            if (loadingDialog != null) {

                if (loadingDialog.isDialogShowing()) {
                    return;
                }
            }

            // requireActivity throws IllegalStateException when the fragment is detached; the
            // catch prints it and no loader is shown.
            FragmentActivity activity = requireActivity();

            loadingDialog = new LoadingDialogThread(activity);

            loadingDialog.showDialog();

        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }
}
