// Stand-in for uCrop's crop screen (uCrop is not served here): an AppCompat toolbar over the
// picture named by the input uri.
package com.yalantis.ucrop

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

open class UCropActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.ucrop_activity_photobox)
    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    val input =
        if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(EXTRA_INPUT_URI, Uri::class.java)
        else @Suppress("DEPRECATION") intent.getParcelableExtra(EXTRA_INPUT_URI)
    input?.let { findViewById<ImageView>(R.id.image_view_crop).setImageURI(it) }
  }

  companion object {
    const val EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri"
  }
}
