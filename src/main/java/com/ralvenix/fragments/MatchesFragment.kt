/*
 * Loads the user's matches from the server each time the tab resumes and shows them as a
 * two-column grid. onViewCreated builds the adapter once per view and keeps it in adapter.
 * loadMatches posts the form built by RequestParams to matchesLikeUrl. MatchesCallback parses the
 * reply into that adapter, hides the spinner and sets the empty-list placeholder. A tapped item
 * goes to the profile screen as JSON under "data".
 */
package com.ralvenix.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.NL4Better.R
import com.google.gson.Gson
import com.ralvenix.ProfileDetailActivity
import com.ralvenix.ViewIdResources
import com.ralvenix.adapters.LikesAdapter
import com.ralvenix.objects.ProfileRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiUrls
import com.ralvenix.utils.RequestHelper
import com.ralvenix.utils.RequestParams
import com.ralvenix.utils.gone
import com.ralvenix.utils.startNewActivity
import com.ralvenix.utils.visible
import com.ralvenix.utils.setText as setTextValue

/**
 * The Matches tab: the profiles the server answers for getMatchesLike (a ProfileRes list), shown
 * as the Likes grid; a tap opens the profile. Reloaded on every resume.
 */
class MatchesFragment : BaseFragment() {
    /**
     * Set in onViewCreated and read by loadMatches and the callback, which all use ?. so a null
     * adapter simply skips the work.
     */
    private var adapter: LikesAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_matches, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val likesAdapter = LikesAdapter(requireActivity())
        likesAdapter.setListener(object : LikesAdapter.LikesListener {
            override fun onItemClick(position: Int) {
                val intent = Intent(requireActivity(), ProfileDetailActivity::class.java)
                // The item is sent as a Gson JSON string, so the receiving screen gets text to
                // parse, not the object itself.
                intent.putExtra("data", Gson().toJson(likesAdapter.getItem(position)))
                requireActivity().startNewActivity(intent)
            }
        })
        val recycler = view.findViewById<RecyclerView>(ViewIdResources.mRecyclerView)
        recycler.layoutManager = GridLayoutManager(requireActivity(), 2)
        recycler.adapter = likesAdapter
        adapter = likesAdapter
        view.findViewById<TextView>(ViewIdResources.tvPlaceholderText).setTextValue(getString(R.string.chat_no_matches))
    }

    override fun onResume() {
        super.onResume()
        loadMatches()
    }

    private fun loadMatches() {
        // The spinner shows only while the list is empty; when items are already listed the
        // refresh runs without it. A null adapter gives null, not 0, so it shows no spinner
        // either.
        if (adapter?.itemCount == 0) view?.findViewById<View>(ViewIdResources.progressView)?.visible()
        val activity = requireActivity()
        RequestHelper.factory.createPostRequest(activity, RequestParams.buildFormBody(activity).build(), ApiUrls.INSTANCE.matchesLikeUrl)
            .enqueue(MatchesCallback(activity))
    }

    private fun updatePlaceholder() {
        val placeholder = view?.findViewById<View>(ViewIdResources.llPlaceHolder) ?: return
        if ((adapter?.itemCount ?: 0) > 0) placeholder.gone() else placeholder.visible()
    }

    inner class MatchesCallback(activity: Activity) : ApiCallback(activity) {
        override fun hideProgress() {
            view?.findViewById<View>(ViewIdResources.progressView)?.gone()
        }

        override fun onError(message: String?) {}

        override fun onSuccess(response: String) {
            // A reply that lands after the view is gone is ignored rather than filling the
            // adapter.
            if (view == null) return
            try {
                val res = Gson().fromJson(response, ProfileRes::class.java)
                // Only success == 1 replaces the list. Any other code, or a parse failure, keeps
                // the previous items, and a null response list empties the list.
                if (res.success == 1) adapter?.setItems(res.response ?: emptyList())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Runs even after a parse failure, so the placeholder always matches whatever the
            // adapter now holds.
            updatePlaceholder()
        }
    }
}
