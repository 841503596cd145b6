// Stand-in for UGCKit's editor singleton (the kit is not served here): the video being edited,
// its length as the platform's metadata reader gives it, and the cut range.
package com.tencent.qcloud.ugckit.module.effect

import android.media.MediaMetadataRetriever

class VideoEditerSDK private constructor() {
  var videoPath: String? = null
    private set
  private var cutterStartTime = 0L
  private var cutterEndTime = 0L

  /** The length in ms of what plays: the cut range. */
  val videoPlayDuration: Long
    get() = cutterEndTime - cutterStartTime

  /** Loads a video; the cut range becomes all of it. */
  fun setVideoPath(path: String) {
    videoPath = path
    val retriever = MediaMetadataRetriever()
    val duration =
        try {
          retriever.setDataSource(path)
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (_: RuntimeException) {
          0L
        } finally {
          retriever.release()
        }
    setCutterStartTime(0L, duration)
  }

  fun setCutterStartTime(startMs: Long, endMs: Long) {
    cutterStartTime = startMs
    cutterEndTime = endMs
  }

  companion object {
    private val instance = VideoEditerSDK()

    @JvmStatic fun getInstance() = instance
  }
}
