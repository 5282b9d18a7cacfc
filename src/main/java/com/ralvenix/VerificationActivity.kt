/*
 * Verifies a user from an uploaded photo that must show their face and a handwritten code,
 * checking that face against their first profile image. The submit button starts a chain of
 * suspend calls on the IO dispatcher: face detection on the upload, then handwriting recognition
 * compared with code, then creation of a person in a large person group from the detected face,
 * training, and finally detection and identification of the profile image's face against that
 * person. Each step calls the next only on success; otherwise it dismisses the loader and shows a
 * toast, which ends the chain. The steps pass state through the bitmap, detectedFaces, personId
 * and code fields. A match posts personId to the server, and a successful reply triggers a second
 * request whose response is saved and broadcast as "verified" before the activity closes.
 */
package com.ralvenix

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.NL4Better.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.ralvenix.objects.LoginRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiUrls
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.DebugLog
import com.ralvenix.utils.FileHelper
import com.ralvenix.utils.RequestHelper
import com.ralvenix.utils.RequestParams
import com.ralvenix.utils.getBooleanPref
import com.ralvenix.utils.getStringPref
import com.ralvenix.utils.gone
import com.ralvenix.utils.setPref
import com.ralvenix.utils.showToast
import com.microsoft.projectoxford.face.contract.Face
import com.microsoft.projectoxford.face.contract.FaceRectangle
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import kotlinx.android.synthetic.main.activity_verification.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

class VerificationActivity : BaseActivity() {
    /**
     * Gives lambdas, anonymous listeners and inner callbacks a way to name this activity where
     * `this` would mean something else.
     */
    val activity: VerificationActivity get() = this

    /**
     * Limits the handwriting polling loop. The check runs before the counter is incremented, so at
     * most six polls take place.
     */
    private val maxRetries = 5
    /**
     * Set from the cropper result in onActivityResult. The submit button checks only this field,
     * not bitmap, before starting verification.
     */
    var imageFile: File? = null
        private set
    /**
     * The decoded upload. checkFace, checkText and addFace each compress it again and force-unwrap
     * it, so it must be loaded before submit starts the chain.
     */
    var bitmap: Bitmap? = null
    /**
     * Filled by createPerson with the new person's UUID. addFace and verifyFace parse it back with
     * UUID.fromString, so createPerson must run first.
     */
    var personId = ""
    /**
     * Starts as a single empty Face and is replaced by checkFace. addFace reads the rectangle of
     * element 0, so the upload's first detected face is the one added to the person.
     */
    var detectedFaces = arrayOf(Face())
    /**
     * The code the user must write by hand. It is fixed in initViews and compared with the first
     * recognised line in retrieveText.
     */
    var code = ""
        private set

    /**
     * Loads only the first profile image, and only once training is done, so the identify step can
     * run against the trained group. An empty list, a null bitmap, or a cancelled or failed load
     * just dismisses the loader, with no toast.
     */
    fun checkFirstImage(images: List<LoginRes.Response.ProfileImag>) {
        showLoader()
        if (images.isNotEmpty()) {
            MyApplication.imageLoader!!.run {
                loadImage(images[0].image, object : ImageLoadingListener {
                    override fun onLoadingStarted(imageUri: String?, view: View?) {

                    }

                    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                        if (loadedImage != null) {
                            try {
                                // Detection runs in a new coroutine because this listener method
                                // is not a suspend function.
                                GlobalScope.launch {
                                    detectFaceFromUrl(loadedImage)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else dismissLoader()
                    }

                    override fun onLoadingCancelled(imageUri: String?, view: View?) {
                        dismissLoader()
                    }

                    override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                        dismissLoader()
                    }
                })
            }
        } else dismissLoader()
    }

    /**
     * Recognition is asynchronous: the service returns an operation URL, and this method polls it
     * until its status leaves NotStarted and Running. For example, if the third poll reports
     * Succeeded, three one-second waits have passed and retryCount is 3. Timing out throws
     * InterruptedException, which the catch below turns into "Text retrieval error".
     */
    suspend fun retrieveText(operationUrl: String) {
        withContext(Dispatchers.IO) {
            val client = MyApplication.visionClient!!
            try {
                var retryCount = 0
                // Poll the recognition operation once a second until it finishes or the retries run out
                while (true) {
                    if (retryCount > maxRetries) {
                        throw InterruptedException("Can't get result after retry in time.")
                    } else {
                        retryCount++
                    }
                    // The wait comes before each request, so even the first poll happens one
                    // second after the operation was created.
                    delay(1000L)
                    val result = client.getHandwritingRecognitionOperationResultAsync(operationUrl)
                    // Any other status, including a failed one, ends the loop. A failed result
                    // with no lines then reads as "Code not detected".
                    if (result.status != "NotStarted" && result.status != "Running") {
                        DebugLog.log("retrieve text", Gson().toJson(result))
                        val text = result.recognitionResult.lines
                        if (text.isNullOrEmpty()) {
                            dismissLoader()
                            runOnUiThread {
                                showToast("Code not detected. Please try again.")
                            }
                        } else {
                            // Only the first recognised line is compared, and it must equal code
                            // exactly. For example, code "4821" matches a line reading "4821" but
                            // not "4821." or "48 21".
                            if (text[0].text == code) {
                                // createPerson has its own try/catch, so its failures show "Face
                                // verification error" rather than this method's "Text retrieval
                                // error".
                                createPerson()
                            } else {
                                dismissLoader()
                                runOnUiThread {
                                    showToast("Code is not correct. Please try again.")
                                }
                            }
                        }
                        break
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                dismissLoader()
                runOnUiThread {
                    showToast("Text retrieval error")
                }
            }
        }
    }

    /**
     * Creates a new person in the group under the app name each time it runs, keeps the returned
     * UUID in personId, and continues with addFace using the rectangle of the face found in the
     * upload.
     */
    suspend fun createPerson() {
        withContext(Dispatchers.IO) {
            val client = MyApplication.faceClient!!
            try {
                val person = client.createPersonInLargePersonGroup("1111", getString(R.string.app_name), getString(R.string.app_name))
                DebugLog.log("create person", "successfull with person id: ${person.personId}")
                personId = person.personId.toString()
                addFace(detectedFaces[0].faceRectangle)
            } catch (e: Exception) {
                e.printStackTrace()
                dismissLoader()
                runOnUiThread {
                    showToast("Face verification error")
                }
            }
        }
    }

    /**
     * Compresses the upload at full JPEG quality and starts a handwriting recognition operation on
     * it. Polling for the result is handed to retrieveText, whose own catch handles errors from
     * the later steps.
     */
    suspend fun checkText() {
        withContext(Dispatchers.IO) {
            val client = MyApplication.visionClient!!
            try {
                val outputStream = ByteArrayOutputStream()
                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                val inputStream = ByteArrayInputStream(outputStream.toByteArray())

                val operation = client.createHandwritingRecognitionOperationAsync(inputStream)
                DebugLog.log("check text", Gson().toJson(operation))
                retrieveText(operation.Url())
            } catch (e: Exception) {
                e.printStackTrace()
                dismissLoader()
                runOnUiThread {
                    showToast("Text detection error")
                }
            }
        }
    }

    /**
     * Posts the matched personId as face_id to the update-verification endpoint. FaceCheckCallback
     * continues the flow only when the server replies with success 1.
     */
    private fun checkFaceId() {
        try {
            val request = RequestParams.buildFormBody(activity)
            request.add("face_id", personId)
            val call = RequestHelper.factory.createPostRequest(activity, request.build(), ApiUrls.INSTANCE.getUpdateVerificationUrl())
            // enqueue runs the request asynchronously, so the try/catch only covers building the
            // request.
            call.enqueue(FaceCheckCallback(activity))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the loader again because verifyFace dismissed it before checkFaceId.
     * VerifiedResultCallback.hideProgress dismisses it.
     */
    private fun checkVerification() {
        try {
            showLoader()
            val request = RequestParams.buildFormBody(activity)
            val call = RequestHelper.factory.createPostRequest(activity, request.build(), ApiUrls.INSTANCE.getVerifiedPictureUrl())
            call.enqueue(VerifiedResultCallback(activity))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Training has to finish before identification can find the newly added face. So this step
     * fetches the stored login info and hands its profile images to checkFirstImage, which starts
     * the comparison.
     */
    suspend fun trainGroup() {
        withContext(Dispatchers.IO) {
            val client = MyApplication.faceClient!!
            try {
                client.trainLargePersonGroup("1111")
                DebugLog.log("train group", "successfull")
                // getLoginInfo is force-unwrapped, so missing login info throws here and is
                // reported as "Face verification error".
                AppUtils.getLoginInfo(activity)!!.run {
                    checkFirstImage(response.profileImags)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                dismissLoader()
                runOnUiThread {
                    showToast("Face verification error")
                }
            }
        }
    }

    /**
     * Adds the upload as a face of the person created in createPerson, limited to faceRectangle.
     * The rectangle came from detecting the same bitmap compressed the same way in checkFace, so
     * its coordinates fit this image.
     */
    suspend fun addFace(faceRectangle: FaceRectangle) {
        withContext(Dispatchers.IO) {
            val client = MyApplication.faceClient!!
            try {
                val outputStream = ByteArrayOutputStream()
                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)
                val inputStream = ByteArrayInputStream(outputStream.toByteArray())
                val add = client.addPersonFaceInLargePersonGroup("1111", UUID.fromString(personId), inputStream, getString(R.string.app_name), faceRectangle)
                DebugLog.log("add face", "successfull with persisted face id: ${add.persistedFaceId}")
                // Training runs only after the face was persisted. A failure in adding skips
                // training and the comparison.
                trainGroup()
            } catch (e: Exception) {
                e.printStackTrace()
                dismissLoader()
                runOnUiThread {
                    showToast("Face verification error")
                }
            }
        }
    }

    /**
     * Detects faces in the profile image rather than the upload, then passes every detected face
     * to verifyFace. An image with no face fails on result[0] and shows "Face detection error".
     */
    suspend fun detectFaceFromUrl(image: Bitmap) {
        withContext(Dispatchers.IO) {
            val client = MyApplication.faceClient!!
            try {
                val outputStream = ByteArrayOutputStream()
                image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                val inputStream = ByteArrayInputStream(outputStream.toByteArray())
                val result = client.detect(inputStream, true, false, null)
                DebugLog.log("detect face", "successfull with face id: ${result[0].faceId}")
                verifyFace(result)
            } catch (e: Exception) {
                e.printStackTrace()
                dismissLoader()
                runOnUiThread {
                    showToast("Face detection error")
                }
            }
        }
    }

    /**
     * Identifies the profile image's faces within the group, asking for at most one candidate per
     * face. Only the first face's result is inspected, and it counts as a match only when that
     * candidate is the person created from the upload.
     */
    suspend fun verifyFace(faces: Array<Face>) {
        withContext(Dispatchers.IO) {
            val client = MyApplication.faceClient!!
            try {
                val faceIds = arrayListOf<UUID>()
                faces.forEach {
                    faceIds.add(it.faceId)
                }
                val identify = client.identityInLargePersonGroup("1111", faceIds.toTypedArray(), 1)
                identify[0].run {
                    var isMatched = false
                    for (candidate in candidates) {
                        if (candidate.personId == UUID.fromString(personId)) {
                            isMatched = true
                            DebugLog.log("verify face", "successfull with face id: ${candidate.personId}")
                            break
                        }
                    }
                    // The loader is dismissed whatever the outcome. A match continues on the UI
                    // thread with checkFaceId, which sends a network request.
                    dismissLoader()
                    runOnUiThread {
                        if (!isMatched) {
                            showFaceNotMatchedDialog()
                        } else checkFaceId()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                dismissLoader()
                runOnUiThread {
                    showToast("Face verification error")
                }
            }
        }
    }

    /**
     * First step of the chain, run from the submit button. It detects faces in the upload at JPEG
     * quality 70, and checkText runs only when at least one face is found. detectedFaces is
     * overwritten here, so addFace later uses this detection.
     */
    suspend fun checkFace() {
        withContext(Dispatchers.IO) {
            val client = MyApplication.faceClient!!
            try {
                val outputStream = ByteArrayOutputStream()
                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)
                val inputStream = ByteArrayInputStream(outputStream.toByteArray())
                detectedFaces = client.detect(inputStream, true, false, null)
                if (detectedFaces.isNotEmpty()) {
                    DebugLog.log("detect face", "successfull with face id: ${detectedFaces[0].faceId}")
                    checkText()
                } else {
                    dismissLoader()
                    runOnUiThread {
                        showToast("Please upload a clear photo of your face period")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                dismissLoader()
                runOnUiThread {
                    showToast("Face detection error")
                }
            }
        }
    }

    /**
     * Wires the image picker and the submit button, then picks the code the user must write.
     * Submit needs a cropped image; otherwise it only shows a toast.
     */
    private fun initViews() {
        llImage.setOnClickListener { requestStoragePermission() }
        btnSubmit.setOnClickListener {
            if (imageFile != null) {
                showLoader()
                GlobalScope.launch {
                    checkFace()
                }
            } else {
                showToast("Upload picture")
            }
        }
        // With debug logging on, the code is the fixed value 4646 and is never stored in
        // preferences.
        if (DebugLog.isEnabled()) {
            code = "4646"
        } else {
            val codePref = getStringPref("verification_code")
            // The first code is saved under verification_code, so the same code appears on every
            // later launch until that preference is cleared.
            if (codePref.isEmpty()) {
                // The range is inclusive at both ends, so the code always has four digits, from
                // 1000 to 9999.
                code = (1000..9999).random().toString()
                tvCode.text = "Your code is $code"
                setPref("verification_code", code)
                // The early return skips the final assignment below, which would only set the same
                // text again.
                return
            } else {
                code = codePref
            }
        }
        tvCode.text = "Your code is $code"
    }

    /**
     * The selfie hint dialog appears until the user accepts it once. After that, the cropper opens
     * directly with guidelines off, rotation and flipping allowed, and output quality 70.
     */
    fun openCropper() {
        if (getBooleanPref("flip_dialog_shown", false)) {
            CropImage.activity().setGuidelines(CropImageView.Guidelines.OFF).setAllowRotation(true).setAllowFlipping(true).setOutputCompressQuality(70).start(this)
        } else showSelfieDialog()
    }

    /**
     * Before Android M, storage permissions are granted at install time, so the cropper opens
     * directly. Request code 9999 must match the branch in onRequestPermissionsResult.
     */
    private fun requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            if (!AppUtils.hasPermissions(activity, permissions)) {
                ActivityCompat.requestPermissions(activity, permissions, 9999)
            } else openCropper()
        } else openCropper()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)
        initViews()
    }

    /**
     * getActivityResult returns null when there is no data or no crop result in it, and such
     * results are ignored. A successful crop with RESULT_OK stores the file and shows it in
     * imgProof.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val result = CropImage.getActivityResult(data)
        if (result != null) {
            if (result.isSuccessful) {
                if (resultCode == Activity.RESULT_OK) {
                    val uri = result.uri
                    val path = FileHelper.getPath(activity, uri)
                    imageFile = File(path)
                    MyApplication.imageLoader?.displayImage("file://${imageFile?.absolutePath}", imgProof, object : ImageLoadingListener{
                        override fun onLoadingStarted(imageUri: String?, view: View?) {
                        }

                        override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                            // Only a completed load sets bitmap and enables submit. A failed or
                            // cancelled load leaves the previous bitmap in place.
                            bitmap = loadedImage
                            tvUpload.gone()
                            btnSubmit.isEnabled = true
                        }

                        override fun onLoadingCancelled(imageUri: String?, view: View?) {
                        }

                        override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                        }

                    })
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                showToast(result.error.toString())
            }
        }
    }

    /**
     * Opens the cropper after a grant. Only the first entry of grantResults is checked, which is
     * the write permission in the requested order.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            9999 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showToast(getString(R.string.permission_granted))
                    openCropper()
                } else showToast(getString(R.string.permission_denied))
            }
        }
    }

    /**
     * Handles the reply to checkFaceId. A reply that parses with success equal to 1 starts
     * checkVerification. An empty body, another success value, a parse error or an error response
     * ends the flow silently.
     */
    inner class FaceCheckCallback(context: Activity) : ApiCallback(context) {
        override fun hideProgress() {
            dismissLoader()
        }

        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    val res = Gson().fromJson(response, LoginRes::class.java)
                    if (res.success == 1) {
                        checkVerification()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onError(response: String) {

        }
    }

    /**
     * Handles the final verification reply. On success 1 it stores the raw response JSON under
     * login_info, sends a local "verified" broadcast so listening components can react, and closes
     * this activity.
     */
    inner class VerifiedResultCallback(context: Activity) : ApiCallback(context) {
        override fun hideProgress() {
            dismissLoader()
        }

        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    val res = Gson().fromJson(response, LoginRes::class.java)
                    if (res.success == 1) {
                        showToast("Your profile is verified")
                        setPref("login_info", response)
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("verified"))
                        finish()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onError(response: String) {

        }
    }

    /**
     * The dialog cannot be dismissed by back or outside touch, so pressing Ok is the only way out.
     * That button records the flag and calls openCropper again, which now reaches the cropper
     * branch.
     */
    fun showSelfieDialog() {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_flip_image, null, false)
        val dialog = MaterialAlertDialogBuilder(activity).setTitle("Are you going to take selfie?")
                .setView(view)
                .setMessage("After taking a selfie please click on the middle icon and select \"Flip horizontally\" to flip the image")
                .setCancelable(false)
                .setPositiveButton("Ok"
                ) { _, _ ->
                    setPref("flip_dialog_shown", true)
                    openCropper()
                }
                .create()
        dialog.show()
        dialog.setCanceledOnTouchOutside(false)
    }

    /**
     * Tells the user the faces did not match. The button uses the shared do-nothing listener, so
     * pressing it only closes the dialog and the user can retry with a new upload.
     */
    fun showFaceNotMatchedDialog() {
        val dialog = MaterialAlertDialogBuilder(activity)
                .setTitle("Face Not Matched")
                .setMessage("Your profile picture does not match with verified picture.")
                .setPositiveButton(getString(R.string.btn_ok), EmptyClickListener.INSTANCE)
                .create()
        dialog.show()
    }
}
