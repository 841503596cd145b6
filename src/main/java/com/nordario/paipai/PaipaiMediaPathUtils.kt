/*
 * Turns picker or editor results into plain file path strings, preferring a stored file path and
 * otherwise resolving the content URI through MediaStore. It also wraps a finished video path in a
 * result Intent.
 */
package com.nordario.paipai

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.tencent.qcloud.ugckit.module.picker.data.TCVideoFileInfo

/**
 * 从编辑器/相册返回结果解析文件路径
 */
object PaipaiMediaPathUtils {

    /**
     * A path that is blank after trimming, like "  ", counts as absent and the URI is tried. If
     * that yields no path, the URI's string form is returned, so null comes only when the path is
     * blank and fileUri is null.
     */
    fun resolveVideoPath(context: Context, info: TCVideoFileInfo): String? {
        val filePath = info.filePath?.trim().orEmpty()
        if (filePath.isNotEmpty()) {
            return filePath
        }
        val uri = info.fileUri ?: return null
        return resolveUriToPath(context, uri) ?: uri.toString()
    }

    /**
     * Entries that resolve to null or blank are dropped, so the result can be shorter than the
     * input list.
     */
    fun resolvePicturePaths(context: Context, list: List<TCVideoFileInfo>): ArrayList<String> {
        val result = ArrayList<String>(list.size)
        for (info in list) {
            val path = resolveVideoPath(context, info)
            if (!path.isNullOrBlank()) {
                result.add(path)
            }
        }
        return result
    }

    /**
     * Any query failure is swallowed and falls back to uri.path, as a null cursor or a row without
     * a usable column also does.
     */
    fun resolveUriToPath(context: Context, uri: Uri): String? {
        if (uri.scheme == "file") {
            return uri.path
        }
        try {
            val cursor = context.contentResolver.query(
                uri,
                arrayOf(MediaStore.Video.Media.DATA, MediaStore.Audio.Media.DATA),
                null,
                null,
                null,
            ) ?: return uri.path
            cursor.use {
                if (it.moveToFirst()) {
                    val col = it.getColumnIndex(MediaStore.Video.Media.DATA)
                    if (col >= 0) {
                        val path = it.getString(col)
                        if (!path.isNullOrBlank()) return path
                    }
                    val colAudio = it.getColumnIndex(MediaStore.Audio.Media.DATA)
                    if (colAudio >= 0) {
                        val path = it.getString(colAudio)
                        if (!path.isNullOrBlank()) return path
                    }
                }
            }
        } catch (e: Exception) {
            // 查询失败时回退到 uri.path
        }
        return uri.path
    }

    fun buildVideoResultIntent(videoPath: String, thumbPath: String? = null): Intent {
        return Intent().apply {
            putExtra("videoPath", videoPath)
            thumbPath?.let { putExtra("thumbPath", it) }
        }
    }
}
