// Stand-in for UGCKit's music screen (the kit is not served here; its music library is a remote
// service): it lists the device's MediaStore audio; a tap returns bgm_path, bgm_name and the
// bgm_position it was opened with.
package com.tencent.qcloud.ugckit.module.effect.bgm

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.tencent.qcloud.ugckit.R
import com.tencent.qcloud.ugckit.component.TitleBarLayout

class TCMusicActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val rows = LinearLayout(this).apply { id = R.id.picker_list; orientation = LinearLayout.VERTICAL }
    val titleBar = TitleBarLayout(this).apply { setOnBackClickListener { finish() } }
    setContentView(
        LinearLayout(this).apply {
          orientation = LinearLayout.VERTICAL
          addView(titleBar)
          addView(ScrollView(this@TCMusicActivity).apply { addView(rows) })
        })
    val position = intent.getIntExtra("bgm_position", -1)
    runCatching {
      contentResolver
          .query(
              MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
              arrayOf(MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE),
              null,
              null,
              MediaStore.Audio.Media.TITLE)
          ?.use { c ->
            while (c.moveToNext()) {
              val path = c.getString(0)
              val name = c.getString(1)
              rows.addView(
                  TextView(this).apply {
                    text = name
                    setPadding(32, 32, 32, 32)
                    setOnClickListener {
                      setResult(
                          RESULT_OK,
                          Intent().putExtra("bgm_path", path).putExtra("bgm_name", name).putExtra("bgm_position", position))
                      finish()
                    }
                  })
            }
          }
    }
  }
}
