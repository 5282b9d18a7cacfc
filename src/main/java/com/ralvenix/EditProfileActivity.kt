/*
 * Loads the stored LoginRes and fills a three-column photo grid and the text fields from it.
 * Saving posts the edited values, new photos and removed photo ids as one multipart updateProfile
 * request. A tapped photo slot is remembered in selectedPosition, cropped by CropImage, then
 * loaded through the image loader with an ImageLoadListener; processLoadedImage runs face
 * detection before faceVerifyCoroutine. The place is chosen in a dialog that fetches countries,
 * states and cities in turn, and is kept in editLivingIn as "city, state, country" text, which
 * submitProfile splits again. A successful save replaces the stored login_info and finishes with
 * RESULT_OK.
 */
package com.ralvenix

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.NL4Better.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.ralvenix.adapters.ImageEditAdapter
import com.ralvenix.objects.CountryRes
import com.ralvenix.objects.LoginRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiUrls
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.FileHelper
import com.ralvenix.utils.RequestHelper
import com.ralvenix.utils.RequestParams
import com.ralvenix.utils.getTextString
import com.ralvenix.utils.isEmpty
import com.ralvenix.utils.setPref
import com.ralvenix.utils.setText as setTextValue
import com.ralvenix.utils.showToast
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Edits the stored profile: photos (each new one passes the face check), name, about, job,
 * company, university and where the user lives. Saving posts updateProfile.
 */
class EditProfileActivity : BaseActivity() {
    /**
     * Read in onCreate with !!, so the screen can open only when login info is stored.
     */
    lateinit var loginRes: LoginRes
    lateinit var mAdapter: ImageEditAdapter
    /**
     * Holds the grid slot tapped last; onActivityResult does not pass it along, so it is still set
     * when the cropped photo comes back.
     */
    var selectedPosition = 0
    /**
     * Sent on save as one comma-separated string; only items with a non-null id are added here.
     */
    private val deletedImageIds = ArrayList<String>()
    private var isFromHome = false

    private fun edit(id: Int) = findViewCached(id) as EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        // True when the screen is opened to force a complete profile; onBackPressed then blocks
        // leaving.
        isFromHome = intent.getBooleanExtra("isFromHome", false)
        loginRes = AppUtils.getLoginInfo(this)!!
        val user = loginRes.response

        mAdapter = ImageEditAdapter(this)
        val recycler = findViewCached(ViewIdResources.recyclerView) as RecyclerView
        recycler.layoutManager = GridLayoutManager(this, 3)
        recycler.adapter = mAdapter
        // Each stored photo becomes an item holding its server id and url, a null third argument
        // and its index in the stored list (0, 1, 2...); submitProfile uploads only items whose
        // file is set.
        mAdapter.setItems(user.profileImags.mapIndexed { index, image -> LoginRes.Response.ProfileImag(image.id, image.image, null, index) })
        mAdapter.setListener(object : ImageEditAdapter.ImageEditListener {
            override fun onItemClick(position: Int) {
                selectedPosition = position
                // The crop screen's result comes back through onActivityResult, JPEG-compressed at
                // quality 70.
                CropImage.activity().setGuidelines(CropImageView.Guidelines.OFF).setOutputCompressQuality(70).start(this@EditProfileActivity)
            }

            override fun onRemoveClick(position: Int) {
                // Only an item with an id is recorded for deletion on the server; it is removed
                // from the grid in every case.
                mAdapter.getItem(position).id?.let { deletedImageIds.add(it) }
                mAdapter.removeItem(position)
            }
        })

        edit(ViewIdResources.editFName).setTextValue(user.firstName)
        edit(ViewIdResources.editAbout).setTextValue(user.about ?: "")
        edit(ViewIdResources.editJobTitle).setTextValue(user.jobTitle ?: "")
        edit(ViewIdResources.editCompany).setTextValue(user.company ?: "")
        edit(ViewIdResources.editUniversity).setTextValue(user.university ?: "")
        // Only non-empty parts are joined, so a profile with no state shows "city, country". That
        // gives two parts, and submitProfile then sends no location.
        edit(ViewIdResources.editLivingIn).setTextValue(listOf(user.city, user.state, user.country).filter { !it.isNullOrEmpty() }.joinToString(", "))
        edit(ViewIdResources.editLivingIn).setOnClickListener { showLocationDialog() }
        findViewCached(ViewIdResources.imgBack)!!.setOnClickListener { onBackPressed() }
        findViewCached(ViewIdResources.tvSave)!!.setOnClickListener { submitProfile() }
    }

    override fun onBackPressed() {
        // Opened by the incomplete-profile check, the screen stays until the profile is saved.
        if (isFromHome) showToast("Complete your profile first") else super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With no crop data there is nothing to handle, and the method returns here.
        val result = CropImage.getActivityResult(data) ?: return
        if (resultCode == Activity.RESULT_OK) {
            val file = File(FileHelper.getPath(this, result.uri))
            // The loader stays up through face detection; processLoadedImage dismisses it on both
            // of its failure paths.
            showLoader()
            MyApplication.imageLoader?.loadImage("file://" + file.absolutePath, ImageLoadListener(this, file))
        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            showToast(result.error.toString())
        }
    }

    /** Detects the faces in a picked photo, then lets faceVerifyCoroutine accept or refuse it. */
    suspend fun processLoadedImage(bitmap: Bitmap, file: File?) {
        try {
            val outputStream = ByteArrayOutputStream()
            // Detection takes a stream, so the bitmap is compressed in memory to JPEG bytes first.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)
            val faces = MyApplication.faceClient!!.detect(ByteArrayInputStream(outputStream.toByteArray()), true, false, null)
            // With no face found the photo is refused before faceVerifyCoroutine runs; toasts go
            // through runOnUiThread because this suspend function is not assumed to run on the UI
            // thread.
            if (faces.isEmpty()) {
                dismissLoader()
                runOnUiThread { showToast("Please upload a clear photo of your face") }
            } else {
                faceVerifyCoroutine(faces, file)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            dismissLoader()
            runOnUiThread { showToast("Face detection error") }
        }
    }

    fun showFaceNotMatchedDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle("Face Not Matched")
            .setMessage("This picture does not match the face of your profile.")
            .setPositiveButton(getString(R.string.btn_ok), EmptyClickListener.INSTANCE)
            .show()
    }

    fun submitProfile() {
        // Only the first name is required; the other text fields are sent even when blank.
        if (edit(ViewIdResources.editFName).isEmpty()) {
            showToast(getString(R.string.err_name))
            return
        }
        showLoader()
        val body = RequestParams.buildMultipartBody(this)
        body.addFormDataPart("firstName", edit(ViewIdResources.editFName).getTextString())
        body.addFormDataPart("about", edit(ViewIdResources.editAbout).getTextString())
        body.addFormDataPart("jobTitle", edit(ViewIdResources.editJobTitle).getTextString())
        body.addFormDataPart("company", edit(ViewIdResources.editCompany).getTextString())
        body.addFormDataPart("university", edit(ViewIdResources.editUniversity).getTextString())
        // "Lyon, Rhone, France" splits into three trimmed parts. A blank field or a name with an
        // extra comma gives a different count, and then city, state and country are all left out.
        val place = edit(ViewIdResources.editLivingIn).getTextString().split(",").map { it.trim() }
        if (place.size == 3) {
            body.addFormDataPart("city", place[0])
            body.addFormDataPart("state", place[1])
            body.addFormDataPart("country", place[2])
        }
        // Always sent; with nothing removed it is an empty string.
        body.addFormDataPart("deletedImageIds", deletedImageIds.joinToString(","))
        // Only items that carry a local file are uploaded, in ProfileImageComparator order. Each
        // one is a JPEG part under the shared name images[].
        mAdapter.items.filter { it.file != null }.sortedWith(ProfileImageComparator()).forEach {
            body.addFormDataPart("images[]", it.file.name, RequestBody.create(MediaType.parse("image/jpeg"), it.file))
        }
        RequestHelper.factory.createPostRequest(this, body.build(), ApiUrls.INSTANCE.updateProfileUrl)
            .enqueue(UpdateProfileCallback(this))
    }

    private fun showLocationDialog() {
        val content = layoutInflater.inflate(R.layout.dialog_location, null)
        val editCountry = content.findViewById<EditText>(R.id.editCountry)
        val editState = content.findViewById<EditText>(R.id.editState)
        val editCity = content.findViewById<EditText>(R.id.editCity)
        editCountry.setOnClickListener { loadPlaces(editCountry, ApiUrls.INSTANCE.countriesUrl) }
        // State needs a country and city needs a state, because each list is fetched with the
        // values above it; while the parent is empty the tap does nothing.
        editState.setOnClickListener {
            if (!editCountry.isEmpty()) loadPlaces(editState, ApiUrls.INSTANCE.statesUrl, "country" to editCountry.getTextString())
        }
        editCity.setOnClickListener {
            if (!editState.isEmpty()) loadPlaces(editCity, ApiUrls.INSTANCE.citiesUrl, "country" to editCountry.getTextString(), "state" to editState.getTextString())
        }
        val dialog = MaterialAlertDialogBuilder(this)
            .setView(content)
            .setPositiveButton("Set Location") { _, _ ->
                edit(ViewIdResources.editLivingIn).setTextValue(editCity.getTextString() + ", " + editState.getTextString() + ", " + editCountry.getTextString())
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .create()
        dialog.show()
        // getButton only returns the button after show, so it is disabled here, once the dialog is
        // on screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        // Each watcher receives the dialog and all three fields; they are added after show, so the
        // text set before this point does not trigger them.
        editCountry.addTextChangedListener(LocationWatcherClearState(dialog, editCountry, editState, editCity))
        editState.addTextChangedListener(LocationWatcherClearCity(dialog, editCountry, editState, editCity))
        editCity.addTextChangedListener(LocationWatcherValidateOnly(dialog, editCountry, editState, editCity))
    }

    private fun loadPlaces(editText: EditText, url: String, vararg fields: Pair<String, String>) {
        showLoader()
        val params = RequestParams.buildFormBody(this)
        // Each pair becomes one form field, so the country list is fetched with no filter and the
        // city list with both country and state.
        fields.forEach { params.add(it.first, it.second) }
        RequestHelper.factory.createPostRequest(this, params.build(), url).enqueue(PlacesCallback(this, editText))
    }

    inner class PlacesCallback(context: Activity, private val editText: EditText) : ApiCallback(context) {
        override fun hideProgress() = dismissLoader()

        override fun onError(message: String?) {}

        override fun onSuccess(response: String) {
            val res = Gson().fromJson(response, CountryRes::class.java)
            // A non-success response opens no list and shows nothing.
            if (res.success != 1) return
            // The field's id picks which listener handles the choice; anything not country or
            // state is treated as the city field.
            val listener = when (editText.id) {
                R.id.editCountry -> ChoiceTextListener(editText, res.response)
                R.id.editState -> OptionTextListener(editText, res.response)
                else -> SelectionTextListener(editText, res.response)
            }
            // -1 leaves no item pre-checked.
            MaterialAlertDialogBuilder(this@EditProfileActivity)
                .setSingleChoiceItems(res.response.toTypedArray(), -1, listener)
                .setNegativeButton(R.string.btn_cancel, null)
                .show()
        }
    }

    inner class UpdateProfileCallback(context: Activity) : ApiCallback(context) {
        override fun hideProgress() = dismissLoader()

        override fun onError(message: String?) {}

        override fun onSuccess(response: String) {
            val res = Gson().fromJson(response, LoginRes::class.java)
            // The server message is shown whether or not the save succeeded.
            showToast(res.message)
            if (res.success == 1) {
                // Stores the whole response as login_info, so later reads of the stored login info
                // see the saved profile.
                setPref("login_info", response)
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }
}
