// Shared by the stand-in servers in stubs/: a small HTTP server on 127.0.0.1, from the JDK.
package org.weldador.serveos.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/** A server on a free port of this machine. */
open class LocalServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    val base = "http://127.0.0.1:${server.address.port}"

    /** Serves the paths under [path] with [handle]; a failure answers 500 with its message. */
    fun route(path: String, handle: (HttpExchange) -> Unit) {
        server.createContext(path) { ex ->
            try { handle(ex) } catch (e: Exception) { ex.reply(500, """{"error": "${e.message}"}""") } finally { ex.close() }
        }
    }

    fun stop() = server.stop(0)
}

fun HttpExchange.reply(code: Int, body: String, type: String = "application/json") = reply(code, body.toByteArray(), type)

fun HttpExchange.reply(code: Int, body: ByteArray, type: String) {
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(code, body.size.toLong())
    responseBody.use { it.write(body) }
}

fun HttpExchange.query(): Map<String, String> = (requestURI.rawQuery ?: "").split("&").filter { "=" in it }
    .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
