/*
 * Exercises the record screen and its pickers on Robolectric: the music and album buttons,
 * duration clamping and camera-permission gating of the preview, the video picker's one-video rule
 * and storage request, and the picture path from picker through join back to the cut screen. Media
 * serves the files the pickers list. Results pass between screens by hand with receiveResult.
 */
package com.nordario.paipai

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import com.nordario.R
import com.nordario.testing.Js
import com.tencent.qcloud.ugckit.UGCKitPictureJoin
import com.tencent.qcloud.ugckit.UGCKitVideoRecord
import com.tencent.qcloud.ugckit.basic.UGCKitResult
import com.tencent.qcloud.ugckit.module.effect.bgm.TCMusicActivity
import com.tencent.qcloud.ugckit.module.record.UGCKitRecordConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.tencent.qcloud.ugckit.R as UR

@RunWith(RobolectricTestRunner::class)
class RecorderScreensTest {
  /**
   * Opens the record screen with MainActivity up and with every permission it or the pickers ask
   * for already granted.
   */
  private fun record(): PaipaiUgcRecordActivity {
    nav()
    grant(CAMERA, RECORD_AUDIO, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)
    return open()
  }

  /**
   * Waits until the list shows count rows, selects each of them, then taps next; the rows are
   * returned for further taps.
   */
  private fun pickAll(picker: android.app.Activity, count: Int): ViewGroup {
    val rows = picker.view<ViewGroup>(UR.id.picker_list)
    Js.idleUntil { rows.childCount == count }
    for (i in 0 until count) rows.getChildAt(i).performClick()
    tap(picker, UR.id.btn_next)
    return rows
  }

  @Test
  fun musicResultReachesTheRecordViewAndTheAlbumButtonsOpenThePickers() {
    val record = record()
    tap(record, UR.id.btn_music)
    val music = shadowOf(record).nextStartedActivityForResult.intent
    assertEquals(TCMusicActivity::class.java.name, music.component!!.className)
    // The music screen's result must put bgm_name on the record screen's music panel.
    shadowOf(record).receiveResult(music, RESULT_OK, Intent().putExtra("bgm_path", "/m/s.mp3").putExtra("bgm_name", "Song"))
    assertEquals("Song", record.view<TextView>(UR.id.record_music_pannel).text.toString())
    val opened = listOf(UR.id.btn_video_album, UR.id.btn_picture_album).map {
      tap(record, it)
      shadowOf(record).nextStartedActivityForResult.intent.component!!.className
    }
    assertEquals(listOf(PaipaiVideoPickerActivity::class.java.name, PaipaiPicturePickerActivity::class.java.name), opened)
  }

  @Test
  fun configIsClampedThePreviewWaitsForTheCameraAndADenialCancels() {
    nav()
    val screen = Robolectric.buildActivity(PaipaiUgcRecordActivity::class.java,
        Intent().putExtra("maxDuration", 500).putExtra("minDuration", 0)).setup()
    val record = screen.get()
    val config = UGCKitRecordConfig.getInstance()
    assertEquals(300_000 to 1_000, config.mMaxDuration to config.mMinDuration)
    val view = record.view<UGCKitVideoRecord>(R.id.paipai_video_record_layout)
    val asked = shadowOf(record).lastRequestedPermission
    assertEquals(listOf(CAMERA, RECORD_AUDIO), asked.requestedPermissions.toList())
    // With camera and audio not yet granted, the preview waits.
    assertFalse(view.isPreviewing)
    grant(CAMERA, RECORD_AUDIO)
    // 0 is PERMISSION_GRANTED for both, and the preview starts once the looper runs.
    record.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
    Js.idle()
    assertTrue(view.isPreviewing)
    // Pausing and stopping the screen stops the preview.
    screen.pause().stop()
    assertFalse(view.isPreviewing)
    // -1 is PERMISSION_DENIED; denying audio finishes the screen.
    record.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, -1))
    assertTrue(record.isFinishing)
  }

  @Test
  fun oneVideoReturnsItsPathTwoToastAndStay() {
    record()
    val a = file("a.mp4")
    Media.serve(a, file("b.mp4"))
    val picker = open<PaipaiVideoPickerActivity>()
    // With two videos picked, next refuses with a toast and keeps the picker open.
    val rows = pickAll(picker, 2)
    assertEquals("请选择一个视频" to false, ShadowToast.getTextOfLatestToast() to picker.isFinishing)
    // Clicking row 1 again deselects b.mp4, which leaves a.mp4 as the only video.
    rows.getChildAt(1).performClick()
    tap(picker, UR.id.btn_next)
    assertEquals(a.path, shadowOf(picker).resultIntent.getStringExtra("videoPath"))
    assertTrue(picker.isFinishing)
  }

  @Test
  fun storageIsAskedAndADenialCloses() {
    nav()
    val picker = open<PaipaiVideoPickerActivity>()
    val asked = shadowOf(picker).lastRequestedPermission
    // Read permissions for images and video go out together under request code 8449.
    assertEquals(8449 to listOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO), asked.requestCode to asked.requestedPermissions.toList())
    // An empty grant array, as Android gives when the request is cancelled, counts as a denial and
    // closes the picker.
    picker.onRequestPermissionsResult(8449, asked.requestedPermissions, intArrayOf())
    assertTrue(picker.isFinishing)
  }

  @Test
  fun picturesAreJoinedAndTheVideoGoesBackToTheRecordScreen() {
    val record = record()
    val pictures = listOf(file("1.jpg"), file("2.jpg"))
    Media.serve(*pictures.toTypedArray())
    tap(record, UR.id.btn_picture_album)
    val pick = shadowOf(record).nextStartedActivityForResult.intent
    val picker = open<PaipaiPicturePickerActivity>(pick)
    pickAll(picker, 2)
    val joinIntent = shadowOf(picker).nextStartedActivityForResult.intent
    // The selected pictures reach the join screen as pic_list, in list order.
    assertEquals(pictures.map { it.path }, joinIntent.getStringArrayListExtra("pic_list"))
    val join = open<PaipaiPictureJoinActivity>(joinIntent)
    tap(join, UR.id.btn_next)
    // The real join fails here, shows its toast and leaves the screen open.
    assertEquals("图片合成视频失败" to false, ShadowToast.getTextOfLatestToast() to join.isFinishing)
    // Licensed joining would end like this.
    join.view<UGCKitPictureJoin>(R.id.paipai_picture_join).pictureJoinListener!!
        .onPictureJoinCompleted(UGCKitResult().apply { outputPath = "/v/joined.mp4" })
    // Robolectric does not deliver results between activities, so each result is handed up by
    // hand: from join to picker, then from picker to record.
    shadowOf(picker).receiveResult(joinIntent, shadowOf(join).resultCode, shadowOf(join).resultIntent)
    shadowOf(record).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    // The record screen opens the cut screen on the joined video's path.
    val cut = shadowOf(record).nextStartedActivity
    assertEquals(PaipaiUgcCutActivity::class.java.name to "/v/joined.mp4",
        cut.component!!.className to cut.getStringExtra("key_video_editer_path"))
  }
}
