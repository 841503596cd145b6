/*
 * Builds a five-second 16-bit mono PCM WAV in memory on first use and serves it from a local HTTP
 * server; also gives a loopback URL whose port was free a moment ago.
 */
package com.nordario.media

import com.nordario.testing.LocalHttpServer
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A 5 s PCM WAV written here and served from 127.0.0.1, and a loopback port nothing listens on. */
object TestClip {
  val url: String by lazy {
    val rate = 8000
    // 8000 samples/s × 2 bytes × 5 s gives 80,000 bytes, where only the odd (high-order) bytes are
    // non-zero, stepping through 0..63 every 40 bytes.
    val data = ByteArray(rate * 2 * 5) { i -> if (i % 2 == 1) ((i / 40) % 64).toByte() else 0 }
    val wav = ByteBuffer.allocate(44 + data.size).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data.size).put(data).array()
    LocalHttpServer(mapOf("/clip.wav" to (200 to wav))).url("/clip.wav")
  }

  /**
   * Binding port 0 on loopback yields a free port, and the socket closes before the URL is
   * returned.
   */
  val unreachable: String
    get() = "http://127.0.0.1:${ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }}/none.wav"
}
