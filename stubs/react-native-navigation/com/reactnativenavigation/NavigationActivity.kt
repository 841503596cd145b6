// Stand-in for react-native-navigation's NavigationActivity: hosts the React root, asks for
// permissions for React modules, and forwards lifecycle, results, intents and permission answers
// to the React host.
package com.reactnativenavigation

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.facebook.react.runtime.ReactHostImpl

open class NavigationActivity : AppCompatActivity(), PermissionAwareActivity {
  private val permissionListeners = HashMap<Int, PermissionListener>()

  private val reactHost: ReactHost?
    get() = (application as? ReactApplication)?.reactHost

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The content is a bare FrameLayout handed to the host as the root for JS-made views; the
    // library's activity builds its navigator layout here instead.
    val root = FrameLayout(this)
    setContentView(root)
    (reactHost as? ReactHostImpl)?.rootView = root
    reactHost?.start()
  }

  override fun onResume() {
    super.onResume()
    reactHost?.onHostResume(this)
  }

  override fun onPause() {
    super.onPause()
    reactHost?.onHostPause(this)
  }

  override fun onDestroy() {
    super.onDestroy()
    reactHost?.onHostDestroy(this)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    reactHost?.onNewIntent(intent)
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    reactHost?.onActivityResult(this, requestCode, resultCode, data)
  }

  override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) {
    if (listener != null) permissionListeners[requestCode] = listener
    requestPermissions(permissions, requestCode)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    val listener = permissionListeners[requestCode] ?: return
    @Suppress("UNCHECKED_CAST")
    if (listener.onRequestPermissionsResult(requestCode, permissions as Array<String>, grantResults)) {
      permissionListeners.remove(requestCode)
    }
  }
}
