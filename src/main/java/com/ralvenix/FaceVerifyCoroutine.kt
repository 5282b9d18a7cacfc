/*
 * Checks faces detected in a new photo against the logged-in user's stored face before letting a
 * profile edit go through. It collects the face ids, asks the face service to identify them within
 * a large person group, and passes when any candidate's person id equals the stored face id. On
 * success it submits the profile if there is no file, or otherwise puts the image into the adapter
 * at the selected position. A mismatch shows a dialog, and any error dismisses the loader and
 * shows a toast.
 */
package com.ralvenix

import com.google.gson.Gson
import com.ralvenix.objects.LoginRes.Response.ProfileImag
import com.ralvenix.utils.DebugLog
import com.ralvenix.utils.showToast
import com.microsoft.projectoxford.face.FaceServiceClient
import com.microsoft.projectoxford.face.contract.Face
import java.io.File
import java.util.UUID

internal suspend fun EditProfileActivity.faceVerifyCoroutine(faces: Array<Face>, file: File?) {
    val faceServiceClient: FaceServiceClient = MyApplication.faceClient!!
    try {
        val list: MutableList<UUID> = java.util.ArrayList()
        for (face in faces) {
            list.add(face.faceId)
        }
        val faceIds = list.toTypedArray()
        // Up to 10 candidates are requested for each face.
        val result = faceServiceClient.identityInLargePersonGroup(
            "1111", faceIds, 10
        )
        dismissLoader()
        val data = Gson().toJson(result)
        DebugLog.log("data", data)

        // Without a stored face id any detected face is accepted
        var identifySuccessful = false
        if (loginRes.response.faceId.isNotEmpty()) {
            for (identifyResult in result) {
                val candidates = identifyResult.candidates
                for (candidate in candidates) {
                    // A malformed stored id makes fromString throw, which ends in the error toast.
                    if (candidate.personId == UUID.fromString(loginRes.response.faceId)) {
                        identifySuccessful = true
                        DebugLog.log(
                            "verify face", "successfull with face id: " + candidate.personId
                        )
                        break
                    }
                }
            }
        } else identifySuccessful = true

        // The result is applied on the UI thread because the adapter and dialogs are views.
        runOnUiThread(Runnable {
            if (identifySuccessful) {
                // A null file means the check guarded a plain save rather than adding an image.
                if (file == null) submitProfile()
                else {
                    (ProfileImag(null, null, file, selectedPosition)).also {
                        mAdapter.updateItem(
                            it
                        )
                    }
                }
            } else showFaceNotMatchedDialog()
        })
    } catch (e: java.lang.Exception) {
        e.printStackTrace()
        dismissLoader()
        runOnUiThread { showToast("Face verification error") }
    }
}
