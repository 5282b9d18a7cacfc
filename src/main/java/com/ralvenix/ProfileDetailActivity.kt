/*
 * Parses the profile JSON in the "data" extra once, fills the photo pager and text fields from it,
 * and hides every section that has nothing to show. Like, dislike and report each post a form
 * carrying the profile's id. A successful like or dislike closes the screen with RESULT_OK;
 * "isLike" and "pos" are returned only when the caller sent "pos". A report only shows the
 * server's message and leaves the screen open.
 */
package com.ralvenix

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.NL4Better.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.ralvenix.adapters.ImagePagerAdapter
import com.ralvenix.adapters.PictureAdapter
import com.ralvenix.objects.ProfileRes
import com.ralvenix.objects.Res
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiUrls
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestHelper
import com.ralvenix.utils.RequestParams
import com.ralvenix.utils.gone
import com.ralvenix.utils.showToast
import com.ralvenix.utils.startNewActivity
import com.ralvenix.utils.visible

/**
 * A profile from Discover ("data", "pos") or Likes ("data"): photos, details, Instagram pictures
 * and the intro video; like, dislike and report.
 */
class ProfileDetailActivity : BaseActivity() {
    /**
     * Set once in onCreate from the "data" extra and read by every request the screen makes.
     */
    private lateinit var profile: ProfileRes.Response

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_detail)
        profile = Gson().fromJson(intent.getStringExtra("data"), ProfileRes.Response::class.java)

        val pagerAdapter = ImagePagerAdapter(this)
        (findViewCached(ViewIdResources.pager) as ViewPager).adapter = pagerAdapter
        // The pager receives only the image URLs, in the order they were stored.
        pagerAdapter.addImages(ArrayList(profile.profileImags.map { it.image }))

        (findViewCached(ViewIdResources.tvName) as TextView).setText(profile.firstName)
        (findViewCached(ViewIdResources.tvAge) as TextView).setText(AppUtils.calculateAge(AppUtils.parseDate(profile.birthday, "yyyy-MM-dd")))
        showField(ViewIdResources.tvAbout, profile.about)
        showField(ViewIdResources.tvJob, profile.jobTitle)
        showField(ViewIdResources.tvUniversity, profile.university)
        // Only non-empty parts are joined; when all three are empty the result is "", and
        // showField hides the view.
        showField(ViewIdResources.tvLivesIn, listOf(profile.city, profile.state, profile.country).filter { !it.isNullOrEmpty() }.joinToString(", "))

        // A null list counts as empty, so the section is hidden.
        val instagramImages = profile.instaGramImages ?: emptyList()
        if (instagramImages.isNotEmpty()) {
            val pictureAdapter = PictureAdapter(this)
            val recycler = findViewCached(ViewIdResources.recyclerView) as RecyclerView
            recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            recycler.adapter = pictureAdapter
            pictureAdapter.setItems(instagramImages)
        } else {
            findViewCached(ViewIdResources.llInstagram)!!.gone()
        }

        // A null or empty URL hides the video entry; otherwise a tap plays the URL full screen.
        if (!profile.introductionVideo.isNullOrEmpty()) {
            findViewCached(ViewIdResources.llVideo)!!.setOnClickListener {
                startNewActivity(Intent(this, FullScreenVideoActivity::class.java).putExtra("url", profile.introductionVideo))
            }
        } else {
            findViewCached(ViewIdResources.llVideo)!!.gone()
        }

        findViewCached(ViewIdResources.imgBack)!!.setOnClickListener { onBackPressed() }
        findViewCached(ViewIdResources.fabLike)!!.setOnClickListener { sendLike(true) }
        findViewCached(ViewIdResources.fabDislike)!!.setOnClickListener { sendLike(false) }
        findViewCached(ViewIdResources.tvReport)!!.setOnClickListener { showReportDialog() }
    }

    private fun showField(id: Int, text: String?) {
        val view = findViewCached(id) as TextView
        // Null or empty text hides the view. Otherwise the text is set and the view is made
        // visible, whatever its layout default.
        if (text.isNullOrEmpty()) view.gone() else view.setText(text).also { view.visible() }
    }

    private fun sendLike(isLike: Boolean) {
        showLoader()
        val params = RequestParams.buildFormBody(this)
        params.add("profileId", profile.id)
        // The server takes the choice as "1" for like and "0" for dislike.
        params.add("isLike", if (isLike) "1" else "0")
        RequestHelper.factory.createPostRequest(this, params.build(), ApiUrls.INSTANCE.addLikeUrl)
            .enqueue(LikeCallback(this, isLike))
    }

    private fun showReportDialog() {
        val reason = EditText(this)
        reason.hint = getString(R.string.report_hint)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.report_title)
            .setView(reason)
            .setPositiveButton(R.string.report_button) { _, _ ->
                showLoader()
                val params = RequestParams.buildFormBody(this)
                params.add("profileId", profile.id)
                // The reason is trimmed and sent even when empty.
                params.add("reason", reason.text.toString().trim())
                RequestHelper.factory.createPostRequest(this, params.build(), ApiUrls.INSTANCE.addReportUrl)
                    .enqueue(ReportCallback(this))
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    inner class LikeCallback(context: Activity, private val isLike: Boolean) : ApiCallback(context) {
        override fun hideProgress() = dismissLoader()

        override fun onError(message: String?) {}

        override fun onSuccess(response: String) {
            val res = Gson().fromJson(response, Res::class.java)
            // A failed like shows the server message and keeps the screen open.
            if (res.success != 1) {
                showToast(res.message)
                return
            }
            // Only a card from Discover carries "pos"; without it nothing is dropped there.
            val data = Intent()
            if (intent.hasExtra("pos")) data.putExtra("isLike", isLike).putExtra("pos", intent.getIntExtra("pos", -1))
            // RESULT_OK is returned even without "pos"; the intent is then empty.
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    inner class ReportCallback(context: Activity) : ApiCallback(context) {
        override fun hideProgress() = dismissLoader()

        override fun onError(message: String?) {}

        override fun onSuccess(response: String) {
            // The message is shown whatever the success value, and the screen stays open.
            showToast(Gson().fromJson(response, Res::class.java).message)
        }
    }
}
