/*
 * Checks for and requests the media-read permission that the Paipai pickers need, choosing the
 * permission set by API level. The calling activity gets the answer in onRequestPermissionsResult
 * under REQUEST_CODE and passes grantResults to isGranted.
 */
package com.nordario.paipai

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** 相册读取权限：API 33 起为图片、视频媒体权限，之前为外部存储读取权限。 */
object PaipaiStoragePermission {

    /** PaipaiVideoPickerActivity and PaipaiPicturePickerActivity match this request code. */
    const val REQUEST_CODE = 8449

    private fun permissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    fun hasPermission(activity: Activity): Boolean =
        permissions().all {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }

    fun request(activity: Activity) {
        ActivityCompat.requestPermissions(activity, permissions(), REQUEST_CODE)
    }

    /** An empty result (the request was interrupted) counts as not granted. */
    fun isGranted(grantResults: IntArray): Boolean =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
}
