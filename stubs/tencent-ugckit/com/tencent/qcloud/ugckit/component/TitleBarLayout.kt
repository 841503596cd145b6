// Stand-in for UGCKit's title bar (the kit is not served here): back, title and a next action.
package com.tencent.qcloud.ugckit.component

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.tencent.qcloud.ugckit.R

class TitleBarLayout(context: Context) : LinearLayout(context) {
  private val back = label("返回").apply { id = R.id.btn_back }
  private val title = label("").apply { gravity = Gravity.CENTER }
  private val next = label("").apply { id = R.id.btn_next; visibility = View.GONE }

  init {
    id = R.id.titleBar_layout
    orientation = HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    addView(back)
    addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    addView(next)
  }

  private fun label(text: String) =
      TextView(context).apply {
        this.text = text
        setTextColor(Color.WHITE)
        setPadding(32, 24, 32, 24)
      }

  fun setOnBackClickListener(listener: OnClickListener?) = back.setOnClickListener(listener)

  fun setTitle(text: String) {
    title.text = text
  }

  /** Shows the next action with this text. */
  fun setOnNextClickListener(text: String, listener: OnClickListener) {
    next.text = text
    next.visibility = View.VISIBLE
    next.setOnClickListener(listener)
  }
}
