/*
 * Embedded JDK HTTP server on a free loopback port: it records each request URI with its query and
 * answers by path alone from routes, otherwise with 404 and no body.
 */
package com.caldevo.xmmdm

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** The backend in tests: answers each path with the status and body set for it, else 404. */
class TestServer {
    val routes = mutableMapOf<String, Pair<Int, String>>()
    val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestURI.toString()
            val (status, body) = routes[exchange.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no body; 0 would mean chunked.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)
}
