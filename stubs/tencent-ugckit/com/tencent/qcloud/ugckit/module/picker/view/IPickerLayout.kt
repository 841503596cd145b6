// Stand-in for UGCKit's media pickers (the kit is not served here): a list of the device's
// MediaStore items of one kind, loaded off the main thread; taps select, next hands them over.
package com.tencent.qcloud.ugckit.module.picker.view

import android.content.ContentUris
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.tencent.qcloud.ugckit.R
import com.tencent.qcloud.ugckit.component.TitleBarLayout
import com.tencent.qcloud.ugckit.module.picker.data.TCVideoFileInfo

interface IPickerLayout {
  interface OnPickerListener {
    fun onPickedList(list: ArrayList<TCVideoFileInfo>)
  }
}

abstract class MediaPickerLayout(context: Context, attrs: AttributeSet?, private val collection: Uri) :
    LinearLayout(context, attrs) {
  val titleBar = TitleBarLayout(context)
  private val rows = LinearLayout(context).apply { id = R.id.picker_list; orientation = VERTICAL }
  private val selected = ArrayList<TCVideoFileInfo>()
  private var listener: IPickerLayout.OnPickerListener? = null

  init {
    orientation = VERTICAL
    addView(titleBar)
    addView(ScrollView(context).apply { addView(rows) }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    titleBar.setOnNextClickListener("下一步") { listener?.onPickedList(ArrayList(selected)) }
  }

  fun setOnPickerListener(listener: IPickerLayout.OnPickerListener?) {
    this.listener = listener
  }

  // Items are listed by name; no thumbnails are drawn, so there are no bitmap requests to hold.
  fun pauseRequestBitmap() {}

  fun resumeRequestBitmap() {}

  protected fun load() {
    val resolver = context.contentResolver
    val main = Handler(Looper.getMainLooper())
    Thread({
      val items = ArrayList<TCVideoFileInfo>()
      runCatching {
        resolver
            .query(
                collection,
                arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME),
                null,
                null,
                "${MediaStore.MediaColumns.DATE_ADDED} DESC")
            ?.use { c ->
              while (c.moveToNext()) {
                items += TCVideoFileInfo().apply {
                  fileUri = ContentUris.withAppendedId(collection, c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)))
                  filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
                  fileName = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))
                }
              }
            }
      }
      main.post { show(items) }
    }, "ugc-picker").start()
  }

  private fun show(items: List<TCVideoFileInfo>) {
    rows.removeAllViews()
    selected.clear()
    for (item in items) {
      rows.addView(
          TextView(context).apply {
            text = item.fileName ?: item.filePath
            setTextColor(Color.WHITE)
            setPadding(32, 32, 32, 32)
            setOnClickListener {
              if (!selected.remove(item)) selected += item
              setBackgroundColor(if (item in selected) Color.DKGRAY else Color.TRANSPARENT)
            }
          })
    }
  }
}
