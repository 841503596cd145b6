/*
 * Serves the routes map from a JDK HttpServer on the loopback address and a system-chosen port,
 * which url reads back; close stops it at once.
 */
package com.nordario.testing

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** Serves fixed bodies from 127.0.0.1 for the code under test to download. */
class LocalHttpServer(routes: Map<String, Pair<Int, ByteArray>>) : AutoCloseable {
  private val server =
      HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
          val (status, body) = routes[exchange.requestURI.path] ?: (404 to ByteArray(0))
          // A length of -1 sends no body, so unknown paths answer 404 with nothing.
          exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
          exchange.responseBody.use { it.write(body) }
        }
        start()
      }

  fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  override fun close() = server.stop(0)
}
