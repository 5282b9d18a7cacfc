/*
 * Shows the signed-in user's stored profile: photo, first name with age, optional about text, and
 * either a verified badge or a button to start verification. fillData reads saved login info
 * through AppUtils and fills the views. It runs when the listeners are set up in onViewCreated and
 * again whenever a local broadcast with action "verified" arrives. A fresh ProfileUpdateReceiver
 * is registered for each new view and unregistered in onDestroyView, so broadcasts only refresh a
 * live view.
 */
package com.ralvenix.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.button.MaterialButton;
import com.ralvenix.EditProfileActivity;
import com.ralvenix.VerificationActivity;
import com.ralvenix.ViewIdResources;
import com.ralvenix.objects.LoginRes;
import com.ralvenix.utils.AppExtensionsKt;
import com.ralvenix.utils.AppUtils;
import com.ralvenix.utils.DebugLog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

import kotlin.text.StringsKt;

/**
 * A simple {@link Fragment} subclass.
 */
public final class ProfileFragment extends BaseFragment {

    private HashMap viewCache;
    /**
     * The receiver for the current view, replaced in onViewCreated and unregistered in
     * onDestroyView and onDestroy.
     */
    private ProfileUpdateReceiver commonReceiver;

    private final void setupListeners() {

        ((ImageView) findCachedView(ViewIdResources.imgEdit)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {

                Intent intent = new Intent(getActivity(), EditProfileActivity.class);

                FragmentActivity activity = requireActivity();

                // Request code 666 lets the host activity recognise the result from the profile
                // editor.
                AppExtensionsKt.startNewActivityForResult(activity, intent, 666);
            }
        });

        ((MaterialButton) findCachedView(ViewIdResources.btnVerify)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {

                Intent intent = new Intent(getActivity(), VerificationActivity.class);

                FragmentActivity activity = requireActivity();

                AppExtensionsKt.startNewActivity(activity, intent);
            }
        });

        // Filling the data here means every newly created view is populated once, after its
        // buttons are wired.
        fillData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.NL4Better.R.layout.frag_profile, container, false);
    }

    @Override
    public void onDestroy() {

        // Any exception, such as requireActivity failing on a detached fragment, is only printed,
        // so super.onDestroy still runs.
        try {
            // Unregister the broadcast receiver
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(commonReceiver);

        } catch ( Exception e ) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onViewCreated registers a new receiver for the next view.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(commonReceiver);
        clearViewCache();
    }

    @Override
    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        IntentFilter iFilter = new IntentFilter();
        // The receiver matches this action ignoring case.
        iFilter.addAction("verified");

        // A new receiver per view pairs each registration with the unregister in onDestroyView.
        commonReceiver = new ProfileUpdateReceiver();
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(commonReceiver, iFilter);

        setupListeners();
    }

    /**
     * This memoises views by id for the current view and returns null when there is no view.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    /**
     * Populate user data
     */
    public final void fillData() {

        // Retrieve saved user data
        AppUtils appUtils = AppUtils.INSTANCE;

        FragmentActivity activity = requireActivity();

        // A null result means no saved login, and every view keeps its layout defaults.
        LoginRes loginPref = appUtils.getLoginInfo(activity);

        if (loginPref != null) {
            // With at least one image, the placeholder is set first so it shows while the first
            // image's URL loads; with none, only the placeholder is shown.
            if (!loginPref.getResponse().getProfileImags().isEmpty()) {
                ((CircleImageView) findCachedView(ViewIdResources.imgUserProfile)).setImageResource(com.NL4Better.R.mipmap.person_placeholder);

                CircleImageView circleImageView = ((CircleImageView) findCachedView(ViewIdResources.imgUserProfile));
                AppExtensionsKt.loadUrlWithPlaceholder(circleImageView, ((LoginRes.Response.ProfileImag) loginPref.getResponse().getProfileImags().get(0)).getImage());
            } else {
                ((CircleImageView) findCachedView(ViewIdResources.imgUserProfile)).setImageResource(com.NL4Better.R.mipmap.person_placeholder);
            }

            TextView tvUserName = ((TextView) findCachedView(ViewIdResources.tvUserName));

            String str = loginPref.getResponse().getFirstName();

            // The birthday is parsed with the pattern yyyy-MM-dd and turned into an age, giving
            // text of the form "<first name>, <age>".
            AppExtensionsKt.setText(tvUserName, str + ", " + appUtils.calculateAge(appUtils.parseDate(loginPref.getResponse().getBirthday(), "yyyy-MM-dd")));

            /*Set About*/
            if (loginPref.getResponse().getAbout().length() > 0) {

                TextView tvAbout = ((TextView) findCachedView(ViewIdResources.tvAbout));
                AppExtensionsKt.setText(tvAbout, loginPref.getResponse().getAbout());
                AppExtensionsKt.visible(tvAbout);

            } else {
                TextView tvAbout = ((TextView) findCachedView(ViewIdResources.tvAbout));
                AppExtensionsKt.gone(tvAbout);
            }

            DebugLog.INSTANCE.log("fillData", "called");

            // Only the exact string "1" counts as verified; calling equals on the literal also
            // copes with a null flag without throwing.
            if ("1".equals(loginPref.getResponse().getIsVerified())) {
                ImageView imgVerified = ((ImageView) findCachedView(ViewIdResources.imgVerified));
                AppExtensionsKt.visible(imgVerified);

                MaterialButton btnVerify = ((MaterialButton) findCachedView(ViewIdResources.btnVerify));
                AppExtensionsKt.gone(btnVerify);

            } else {
                MaterialButton btnVerify = ((MaterialButton) findCachedView(ViewIdResources.btnVerify));
                AppExtensionsKt.visible(btnVerify);

                ImageView imgVerified = ((ImageView) findCachedView(ViewIdResources.imgVerified));
                AppExtensionsKt.gone(imgVerified);
            }
        }
    }

    public final class ProfileUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // Passing true compares ignoring case, and a null action simply does not match.
                if (StringsKt.equals(intent.getAction(), "verified", true)) {
                    // This re-reads the stored login info, so the badge and verify button follow
                    // whatever verification flag is saved.
                    fillData();
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }
}
