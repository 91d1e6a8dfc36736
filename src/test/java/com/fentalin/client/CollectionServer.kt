/*
 * Stands in for the collection server: a real HTTP server on a free loopback port that records
 * batch events and raw bodies in blocking queues for tests to poll. `status` switches it between
 * accepting and failing. On a non-2xx status it still reads the body but records nothing. `config`
 * points a client at this server with a one-minute flush interval and no retries, so tests decide
 * when sending happens by flushing.
 */
package com.fentalin.client

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences
import kotlin.test.fail

/** A collection server on a free loopback port for the tests: it keeps each event it receives. */
class CollectionServer : AutoCloseable {
    /**
     * Each element of a received batch array is stored as its own event, so tests see single
     * events however they were batched.
     */
    val events = LinkedBlockingQueue<JsonObject>()
    val rawBodies = LinkedBlockingQueue<String>()
    /**
     * Volatile because tests change it on their own thread while the handler reads it on the
     * server's thread.
     */
    @Volatile var status = 200
    /**
     * Port 0 lets the system pick a free port, which `url` reads back after binding.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            if (status in 200..299) {
                when (exchange.requestURI.path) {
                    "/v1/events/ui/batch" -> if (exchange.requestHeaders.getFirst("X-API-Key") == API_KEY) {
                        Json.parseToJsonElement(body).jsonArray.forEach { events += it.jsonObject }
                    }
                    "/v1/events/raw" -> rawBodies += body
                }
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    /**
     * Waits at most ten seconds and then fails the test, so a missing event cannot hang the run.
     */
    fun next(): JsonObject = events.poll(10, TimeUnit.SECONDS) ?: fail("no event arrived")

    fun config(
        appVersionName: String = "1.0",
        sessionTimeoutMs: Long = 30 * 60 * 1000L,
        captureDetectionEnabled: Boolean = false,
    ) = FentalinClientConfig(
        apiKey = API_KEY,
        appName = "TestApp",
        environment = Environment.LOCAL,
        serverUrl = url,
        appVersionName = appVersionName,
        appVersionCode = 1,
        consoleLoggingMode = LoggingMode.DISABLED,
        flushIntervalMs = 60_000L,
        maxRetryCount = 0,
        sessionTimeoutMs = sessionTimeoutMs,
        captureDetectionEnabled = captureDetectionEnabled,
    )

    /**
     * The client is shut down first, so its sender is closed before the server it talks to goes
     * away.
     */
    override fun close() {
        FentalinClient.shutdown()
        server.stop(0)
    }

    companion object {
        const val API_KEY = "fentalin_test"

        /** Forgets the queue, device id, user id and last version of earlier tests. */
        fun clearStorage() = Preferences.userRoot().clear()
    }
}

/**
 * Lets tests write event("key"). Gives null for a missing key and for a JSON null.
 */
operator fun JsonObject.invoke(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
