/*
 * Drives the RNPaipaiRecorder native module through the test JS host on Robolectric: upload into a
 * local bucket folder, licence warm-up, permission requests, and startRecording across the record
 * screen, the system camera fallback, back, and the cut screen. The top-level helpers set up
 * MainActivity, grant permissions, open activities from their intents and write small cache files.
 * Media answers MediaStore queries with chosen files. Calls started with Js.host.call are kept as
 * JsCall and awaited after the screens have acted.
 */
package com.nordario.paipai

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.runtime.JsCall
import com.nordario.R
import com.nordario.testing.Js
import com.nordario.MainActivity
import com.tencent.qcloud.ugckit.UGCKitVideoCut
import com.tencent.qcloud.ugckit.UGCKitVideoRecord
import com.tencent.qcloud.ugckit.basic.UGCKitResult
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast

const val M = "RNPaipaiRecorder"
val app get() = RuntimeEnvironment.getApplication()

fun nav(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun grant(vararg p: String) = shadowOf(app).grantPermissions(*p)

/**
 * Builds, creates, starts and resumes an activity of the reified type with the given intent, and
 * returns the live instance.
 */
inline fun <reified T : Activity> open(i: Intent? = null): T = Robolectric.buildActivity(T::class.java, i).setup().get()

fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

fun tap(a: Activity, id: Int) = a.view<View>(id).performClick()

/**
 * The file's content is its own name, so every file is non-empty and differs from the others.
 */
fun file(name: String) = File(app.cacheDir, name).apply { writeText(name) }

/** The device's MediaStore, listing [files] for every kind of media. */
class Media : ContentProvider() {
  override fun onCreate() = true

  /**
   * Projection, selection and sort are ignored, so every query returns all files, with _id
   * counting from 1 in list order.
   */
  override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
      MatrixCursor(arrayOf("_id", "_data", "_display_name")).apply {
        files.forEachIndexed { i, f -> addRow(arrayOf(i + 1, f.path, f.name)) }
      }

  override fun getType(u: Uri) = null

  override fun insert(u: Uri, v: ContentValues?) = null

  override fun delete(u: Uri, s: String?, a: Array<String>?) = 0

  override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

  companion object {
    /**
     * Shared by all Media instances and all tests; serve replaces the whole list.
     */
    var files = listOf<File>()

    fun serve(vararg f: File) {
      files = f.toList()
      // Registers the provider under the authority "media", the one MediaStore uris use.
      Robolectric.setupContentProvider(Media::class.java, "media")
    }
  }
}

@RunWith(RobolectricTestRunner::class)
class RecorderModuleTest {
  /**
   * Complete COS settings, where each entry in over replaces the one with the same key; for
   * example, cos("accessKeySecret" to "") keeps the rest and blanks only the secret.
   */
  private fun cos(vararg over: Pair<String, Any>) =
      mapOf("accessKeyId" to "AKID", "accessKeySecret" to "secret", "securityToken" to "token",
          "endPoint" to "ap-shanghai", "bucketName" to "clips-1250000000", "objectName" to listOf("v/a.mp4")) + over

  /**
   * Starts recording, runs the native part, lets the main looper settle, then opens the activity
   * MainActivity started for a result, and returns it with the pending call.
   */
  private fun startRecording(nav: MainActivity, options: String = "{}"): Pair<JsCall, PaipaiUgcRecordActivity> {
    val call = Js.host.call(M, "startRecording", "[$options]")
    call.run.get()
    Js.idle(200)
    return call to open(shadowOf(nav).nextStartedActivityForResult.intent)
  }

  @Test
  fun uploadLandsInTheBucketFolderInSlicesAndResolvesItsUrl() {
    nav()
    val bucket = File(app.filesDir, "buckets")
    // Points uploads at a local folder where the object is expected under bucketName/objectName;
    // the finally block removes the property so later tests see none.
    System.setProperty("cos.bucket.dir", bucket.path)
    try {
      // A repeating 0..250 byte pattern, so any slice stored out of place or twice would break the
      // byte comparison.
      val src = File(app.cacheDir, "a.mp4").apply { writeBytes(ByteArray(2_600_000) { (it % 251).toByte() }) }
      val url = Js.call(M, "uploadFileToCos", "file://${src.path}", cos())!!.value
      val stored = File(bucket, "clips-1250000000/v/a.mp4")
      assertEquals(Uri.fromFile(stored).toString(), url)
      assertArrayEquals(src.readBytes(), stored.readBytes())
    } finally {
      System.clearProperty("cos.bucket.dir")
    }
  }

  @Test
  fun missingKeyMissingFileAndRefusedUploadReject() {
    nav()
    val src = file("b.mp4").path
    // Subtracting the key from the map drops only accessKeyId, and the exact code and message are
    // expected.
    val noKey = Js.call(M, "uploadFileToCos", src, cos() - "accessKeyId")!!
    assertEquals("E_UPLOAD_FAILED" to "missing accessKeyId", noKey.code to noKey.message)
    // A path that does not exist must reject with a message starting with the given text.
    assertTrue(Js.call(M, "uploadFileToCos", "$src.gone", cos())!!.message!!.startsWith("视频文件不存在"))
    // A blank secret rejects under the same code as a missing key, but with a message about a
    // missing secret id and key.
    val refused = Js.call(M, "uploadFileToCos", src, cos("accessKeySecret" to ""))!!
    assertEquals("E_UPLOAD_FAILED", refused.code)
    assertTrue(refused.message, refused.message!!.contains("without a secret id and key"))
  }

  @Test
  fun warmUpHandsTheAppsSettingsToTheKitWhoseLicenceServerRefuses() {
    nav()
    Js.call(M, "warmUpLicense")
    // Before the manifest carries licence settings, the diagnostics start by reporting both the
    // url and the key as missing.
    assertTrue(UgcLicenseHelper.licenceDiagnostics(app).startsWith("url: missing\nkey: missing"))
    // nanoTime makes this run's licence url differ from that of any earlier run.
    val url = "http://127.0.0.1:9/licence-${System.nanoTime()}.licence"
    // The licence url and key enter the app's meta-data only after start-up, so only the second
    // warm-up sees them.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
        Bundle().apply { putString("UGC_LICENCE_URL", url); putString("UGC_LICENCE_KEY", "k") }
    Js.call(M, "warmUpLicense")
    Js.idleUntil { UgcLicenseHelper.licenceDiagnostics(app).contains("refused") }
    // The text after "sdk: " is JSON describing what the kit was handed; the key shows up only as
    // "set", not as its value.
    val sdk = JSONObject(UgcLicenseHelper.licenceDiagnostics(app).substringAfter("sdk: "))
    assertEquals(url to "set", sdk.getString("url") to sdk.getString("key"))
  }

  @Test
  fun recordPermissionsGrantedOrNot() {
    nav()
    // Without granted permissions, the call resolves false instead of rejecting.
    assertEquals(false, Js.call(M, "requestRecordPermissions")!!.value)
    grant(CAMERA, RECORD_AUDIO)
    assertEquals(true, Js.call(M, "requestRecordPermissions")!!.value)
  }

  @Test
  fun startRecordingOpensTheRecordScreenWithTheOptions() {
    val nav = nav()
    grant(CAMERA, RECORD_AUDIO)
    val (_, record) = startRecording(nav, """{"maxDuration":30,"minDuration":5,"beautyLevel":4,"whitenLevel":2,"challengeId":"c7"}""")
    val extras = record.intent.extras!!
    // Each option is copied into the record screen's intent extras under its own name, with
    // numbers kept as numbers.
    assertEquals(listOf(30, 5, 4, 2, "c7"), listOf("maxDuration", "minDuration", "beautyLevel", "whitenLevel", "challengeId").map { extras.get(it) })
  }

  @Test
  fun missingPermissionsAreAskedAndADenialRejects() {
    val nav = nav()
    val call = Js.host.call(M, "startRecording", "[{}]")
    call.run.get()
    val asked = shadowOf(nav).lastRequestedPermission
    // Camera and audio are requested together in one request, in this order.
    assertEquals(listOf(CAMERA, RECORD_AUDIO), asked.requestedPermissions.toList())
    // Granting the camera but denying audio is enough to reject the pending call.
    nav.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
    assertEquals("E_PERMISSION_DENIED", Js.await(call)!!.code)
  }

  @Test
  fun systemCameraFallbackResolvesItsOutputFile() {
    val nav = nav()
    grant(CAMERA, RECORD_AUDIO)
    // Disabling the record screen while Robolectric checks that started activities resolve pushes
    // the module onto the system camera intent.
    app.packageManager.setComponentEnabledSetting(ComponentName(app, PaipaiUgcRecordActivity::class.java),
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
    shadowOf(app).checkActivities(true)
    val camApp = ComponentName("cam", "cam.Video")
    // Registers a camera component, known only to the package manager shadow, that answers
    // ACTION_VIDEO_CAPTURE in the default category, as implicit starts require.
    shadowOf(app.packageManager).addActivityIfNotPresent(camApp)
    shadowOf(app.packageManager).addIntentFilterForActivity(camApp,
        IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    val call = Js.host.call(M, "startRecording", "[{}]")
    call.run.get()
    Js.idle(200)
    val camera = shadowOf(nav).nextStartedActivityForResult.intent
    assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.action)
    val out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    // The camera app writes through the FileProvider uri into the app's cache.
    assertEquals("paipai_cache", out.pathSegments[0])
    // Writes to cacheDir/paipai under the uri's file name, which is where the test expects the
    // provider's paipai_cache root to point.
    File(app.cacheDir, "paipai/${out.lastPathSegment}").writeText("video")
    // Like many camera apps, it returns no result data.
    shadowOf(nav).receiveResult(camera, Activity.RESULT_OK, null)
    val path = (Js.await(call)!!.value as ReadableMap).getString("videoPath")!!
    assertEquals("video", File(path).readText())
  }

  @Test
  fun backOnTheRecordScreenCancels() {
    val nav = nav()
    grant(CAMERA, RECORD_AUDIO)
    val (call, record) = startRecording(nav)
    // Back must both reject the call and finish the screen with RESULT_CANCELED.
    record.onBackPressed()
    assertEquals("E_CANCELLED", Js.await(call)!!.code)
    assertEquals(Activity.RESULT_CANCELED to true, shadowOf(record).resultCode to record.isFinishing)
  }

  @Test
  fun cutResultResolvesStartRecording() {
    val nav = nav()
    grant(CAMERA, RECORD_AUDIO)
    val (call, record) = startRecording(nav)
    val recorded = file("rec.mp4").path
    // Licensed recording would end like this.
    record.view<UGCKitVideoRecord>(R.id.paipai_video_record_layout).recordListener!!
        .onRecordCompleted(UGCKitResult().apply { outputPath = recorded })
    // The record screen must pass the output path to the cut screen under key_video_editer_path.
    val cutIntent = shadowOf(record).nextStartedActivity
    assertEquals(recorded, cutIntent.getStringExtra("key_video_editer_path"))
    // The file is given a duration of 4500 ms, and the result below expects 4, so only whole
    // seconds are kept.
    ShadowMediaMetadataRetriever.addMetadata(recorded, MediaMetadataRetriever.METADATA_KEY_DURATION, "4500")
    val cut = open<PaipaiUgcCutActivity>(cutIntent)
    tap(cut, com.tencent.qcloud.ugckit.R.id.btn_next)
    // The real cut fails here, shows its toast and leaves the screen open.
    assertEquals("视频裁剪失败" to false, ShadowToast.getTextOfLatestToast() to cut.isFinishing)
    // Licensed cutting would end like this.
    cut.view<UGCKitVideoCut>(R.id.paipai_video_cut).cutListener!!
        .onCutterCompleted(UGCKitResult().apply { outputPath = "/v/cut.mp4"; coverPath = "/v/cover.jpg" })
    val result = (Js.await(call)!!.value as ReadableMap).toHashMap()
    assertEquals(mapOf("videoPath" to "/v/cut.mp4", "thumbPath" to "/v/cover.jpg", "duration" to 4), result)
    // A completed cut finishes both screens.
    assertTrue(cut.isFinishing && record.isFinishing)
  }
}
