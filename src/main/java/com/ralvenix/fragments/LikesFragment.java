/*
 * Shows liked profiles in a two-column grid, but only for subscribed users; others see a subscribe
 * panel whose button opens the subscription screen. Each onResume re-checks the subscription and,
 * if it is active, posts a form built by RequestParams to the liked-profiles URL. LikesCallback
 * parses the JSON reply into ProfileRes, hands the list to the adapter, and toggles the
 * empty-state placeholder and progress bar. setupViews must run in onViewCreated before any load,
 * because loadLikes and getAdapter need the adapter it creates.
 */
package com.ralvenix.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.ralvenix.ProfileDetailActivity;
import com.ralvenix.SubscriptionActivity;
import com.ralvenix.ViewIdResources;
import com.ralvenix.adapters.LikesAdapter;
import com.ralvenix.objects.ProfileRes;
import com.ralvenix.utils.ApiCallback;
import com.ralvenix.utils.ApiUrls;
import com.ralvenix.utils.AppExtensionsKt;
import com.ralvenix.utils.AppUtils;
import com.ralvenix.utils.RequestHelper;
import com.ralvenix.utils.RequestParams;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.FormBody;

/**
 * A simple {@link Fragment} subclass.
 */
public final class LikesFragment extends BaseFragment {

    /**
     * This is null until setupViews runs in onViewCreated.
     */
    public LikesAdapter likesAdapter;
    public RecyclerView.LayoutManager layoutManager;
    /**
     * Views are memoised by id for the current view only and emptied in clearViewCache when the
     * view is destroyed.
     */
    private HashMap viewCache;

    /**
     * Requests the liked profiles and hands them to the adapter
     */
    private final void loadLikes() {

        try {

            // Before setupViews there is no adapter; throw null raises a NullPointerException that
            // the catch prints, so no request is sent.
            if (likesAdapter != null) {

                // The spinner appears only while the grid is still empty; on later resumes the
                // existing items stay on screen during the refresh.
                if (likesAdapter.getItemCount() == 0) {

                    if (findCachedView(ViewIdResources.progressView) != null) {

                        ProgressBar progressBar = ((ProgressBar) findCachedView(ViewIdResources.progressView));

                        AppExtensionsKt.visible(progressBar);
                    }
                }

                RequestParams requestParams = RequestParams.INSTANCE;
                FragmentActivity activity = requireActivity();
                FormBody.Builder formBuilder = requestParams.buildFormBody(activity);
                // enqueue runs the POST asynchronously, and the reply reaches LikesCallback.
                Call call = RequestHelper.factory.createPostRequest(activity, formBuilder.build(), ApiUrls.INSTANCE.getLikedProfileUrl());


                LikesCallback likesCallback = new LikesCallback(activity);

                // Call API
                call.enqueue(likesCallback);
            } else throw null;
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    private final void setupViews() {

        // The grid has two columns, so items fill rows of two.
        layoutManager = new GridLayoutManager(getActivity(), 2);

        RecyclerView mRecyclerView = ((RecyclerView) findCachedView(ViewIdResources.mRecyclerView));
        mRecyclerView.setLayoutManager(layoutManager);

        FragmentActivity activity = requireActivity();

        likesAdapter = new LikesAdapter(activity);

        mRecyclerView.setAdapter(likesAdapter);

        likesAdapter.setListener(new LikesAdapter.LikesListener() {

            @Override
            public void onItemClick(int position) {

                // Retrieveing profile object at selected position
                ProfileRes.Response profile = getAdapter().getItem(position);

                Intent intent = new Intent(getActivity(), ProfileDetailActivity.class);
                // The profile travels as a JSON string under the key "data", so the detail screen
                // must parse it back into the ProfileRes.Response shape.
                intent.putExtra("data", new Gson().toJson(profile));

                FragmentActivity hostActivity = requireActivity();

                // Request code 555 lets the host activity recognise the result coming back from
                // the detail screen.
                AppExtensionsKt.startNewActivityForResult(hostActivity, intent, 555);
            }
        });

        ((MaterialButton) findCachedView(ViewIdResources.btnSubscribe)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {

                Intent intent = new Intent(getActivity(), SubscriptionActivity.class);

                FragmentActivity hostActivity = requireActivity();
                AppExtensionsKt.startNewActivity(hostActivity, intent);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(com.NL4Better.R.layout.frag_likes, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void onResume() {
        super.onResume();

        AppUtils appUtils = AppUtils.INSTANCE;
        FragmentActivity activity = requireActivity();

        // Because the check runs on every resume, coming back subscribed from the subscription
        // screen hides the panel and loads likes without recreating the fragment.
        if (appUtils.isSubscribed(activity)) {

            LinearLayout llSubscribe = ((LinearLayout) findCachedView(ViewIdResources.llSubscribe));
            AppExtensionsKt.gone(llSubscribe);

            loadLikes();
        } else {
            LinearLayout llSubscribe = ((LinearLayout) findCachedView(ViewIdResources.llSubscribe));
            AppExtensionsKt.visible(llSubscribe);
        }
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
        setupViews();
    }

    /**
     * Looks the id up in the current root view and stores the result. It returns null before the
     * view exists or after it is destroyed; an id not found yields null, which is looked up again
     * on the next call.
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

    public final LikesAdapter getAdapter() {

        // This throw is not caught here, so callers get a NullPointerException if setupViews has
        // not run.
        if (likesAdapter != null) {
            return likesAdapter;
        } else {
            throw null;
        }
    }

    public final void updatePlaceholder() {

        // This is skipped when the view is gone, for example when a reply arrives after
        // onDestroyView.
        if (findCachedView(ViewIdResources.llPlaceHolder) != null) {

            if (likesAdapter != null) {

                // The placeholder is the empty state: hidden for one or more items, shown for
                // zero.
                if (likesAdapter.getItemCount() > 0) {

                    LinearLayout llPlaceHolder = ((LinearLayout) findCachedView(ViewIdResources.llPlaceHolder));
                    AppExtensionsKt.gone(llPlaceHolder);

                } else {

                    LinearLayout llPlaceHolder = ((LinearLayout) findCachedView(ViewIdResources.llPlaceHolder));
                    AppExtensionsKt.visible(llPlaceHolder);
                }
            } else throw null;
        }
    }

    /**
     * Implementation of {@link ApiCallback}
     */
    public final class LikesCallback extends ApiCallback {

        public LikesCallback(Activity activity) {
            super(activity);
        }

        /**
         * Failures leave the adapter items and the placeholder as they were.
         */
        @Override
        public void onError(String errorMessage) {
            // Errors are ignored
        }

        @Override
        public void hideProgress() {

            // The null check guards against a reply that arrives after the view was destroyed.
            if (findCachedView(ViewIdResources.progressView) != null) {

                ProgressBar progressBar = ((ProgressBar) findCachedView(ViewIdResources.progressView));

                AppExtensionsKt.gone(progressBar);
            }
        }

        @Override
        public void onSuccess(String responseBody) {

            try {
                // An empty body skips parsing but still updates the placeholder; a success flag
                // other than 1 keeps the current items.
                if (responseBody.length() > 0) {
                    ProfileRes profileRes = new Gson().fromJson(responseBody, ProfileRes.class);
                    if (profileRes.getSuccess() == 1) {
                        getAdapter().setItems(profileRes.getResponse());
                    }
                }
                updatePlaceholder();
            } catch ( Exception e ) {
                // If parsing throws, updatePlaceholder is skipped and the error is only printed.
                e.printStackTrace();
            }
        }
    }
}
