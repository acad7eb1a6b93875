/*
 * Runs on the JDK's built-in HttpServer: publish keeps the bytes and builds the version JSON once,
 * and handle routes each request. Until publish runs, both download paths answer 404. Any path
 * ending in .apk returns the same held bytes.
 */
package dev.ralmero.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the app's site (CloudCfg.BASE, JVM property `ralmero.site`): serves
 * `download/ralmero/version.json` computed from the APK it holds (size and sha256 of that file),
 * the APK itself, and takes the feedback POST at `ralmero/feedback`, keeping each body it got.
 */
object SiteStub {
    private var server: HttpServer? = null
    private var apk: ByteArray? = null
    private var json = ""
    /** Bodies of the feedback POSTs, in order. */
    val feedbacks = CopyOnWriteArrayList<String>()
    /** Status the feedback form answers with. */
    @Volatile var feedbackStatus = 200

    private val base get() = System.getProperty("ralmero.site") ?: error("ralmero.site is not set")

    /** Binds the host/port of `ralmero.site`; a second call does nothing. */
    @Synchronized fun start() {
        if (server != null) return
        val u = URI(base)
        server = HttpServer.create(InetSocketAddress(u.host, u.port), 0).apply {
            createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            start()
        }
    }

    /** Closes the port, so the site is unreachable until [start]. */
    @Synchronized fun stop() { server?.stop(0); server = null }

    /** Holds [bytes] as the APK of [versionCode]; [sha] overrides the real sum ("" = none given). */
    fun publish(versionCode: Int, bytes: ByteArray, versionName: String = "1.$versionCode",
                notes: String = "", sha: String? = null) {
        val real = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        apk = bytes
        json = JSONObject().put("versionCode", versionCode).put("versionName", versionName)
            .put("url", "$base/download/ralmero/ralmero-$versionCode.apk").put("notes", notes)
            .put("sizeBytes", bytes.size.toLong()).put("sha256", sha ?: real).toString()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path == "/download/ralmero/version.json" && apk != null -> send(ex, 200, json.toByteArray())
            path.startsWith("/download/ralmero/") && path.endsWith(".apk") && apk != null -> send(ex, 200, apk!!)
            path == "/ralmero/feedback" && ex.requestMethod == "POST" -> {
                feedbacks += ex.requestBody.readBytes().toString(Charsets.UTF_8)
                send(ex, feedbackStatus, "{}".toByteArray())
            }
            else -> send(ex, 404, ByteArray(0))
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }
}
