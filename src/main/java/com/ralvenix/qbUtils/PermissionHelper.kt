/*
 * Checks and requests Android runtime permissions for external storage writing and the camera
 * through the held Activity. The request path narrows the asked permissions to those not yet
 * granted and sends only those to the platform, under request code 1010.
 */
package com.ralvenix.qbUtils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionHelper(private var activity: Activity) {

    fun requestStorageAndCameraPermissions() {
        requestMissingPermissions(
            1010,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )
    }

    private fun requestMissingPermissions(requestCode: Int, vararg permissions: String) {
        // The denied list is built twice, once for this test and once for the request; when
        // nothing is denied, no request is sent.
        if (getDeniedPermissions(*permissions).isNotEmpty()) {
            sendPermissionRequest(requestCode, *getDeniedPermissions(*permissions))
        }
    }

    fun hasStoragePermission(): Boolean {
        return isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun getDeniedPermissions(vararg permissions: String): Array<String> {
        // Keeps only permissions whose self-check is not PERMISSION_GRANTED. For example, with the
        // camera already granted, only WRITE_EXTERNAL_STORAGE remains.
        return permissions.filterNot { isPermissionGranted(it) }.toTypedArray()
    }

    private fun isPermissionGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun sendPermissionRequest(requestCode: Int, vararg permissions: String) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }
}
