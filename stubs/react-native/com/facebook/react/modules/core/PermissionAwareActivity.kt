// Stand-in for React Native's PermissionAwareActivity and PermissionListener.
package com.facebook.react.modules.core

/**
 * Lacks React Native's checkPermission, checkSelfPermission and
 * shouldShowRequestPermissionRationale.
 */
interface PermissionAwareActivity {
  fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?)
}

fun interface PermissionListener {
  fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<String>,
      grantResults: IntArray,
  ): Boolean
}
