/*
 * Tests LogSender against a ktor MockEngine, with events saved in the real persisted storage. The
 * mock answers each request with the next given status, then throws IOException like an
 * unreachable network. With batch size 2 and one retry, each test traces how many requests are
 * made and how many events stay queued.
 */
package com.fentalin.client.internal

import com.fentalin.client.CollectionServer
import com.fentalin.client.Environment
import com.fentalin.client.FentalinClientConfig
import com.fentalin.client.LoggingMode
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import java.io.IOException
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class LogSenderTest {
    private val config = FentalinClientConfig(
        apiKey = "fentalin_test",
        appName = "TestApp",
        environment = Environment.PRODUCTION,
        batchSize = 2,
        maxRetryCount = 1,
        consoleLoggingMode = LoggingMode.DISABLED,
    )
    /**
     * Uses the same preferences that clean clears before each test.
     */
    private val storage = LogStorage()
    private val requests = mutableListOf<HttpRequestData>()

    @BeforeTest
    fun clean() {
        CollectionServer.clearStorage()
        LoggingController.initialize(config)
    }

    /** Queues [count] events and flushes them; each request gets the next status, then a network failure. */
    private fun flushAgainst(count: Int, vararg statuses: HttpStatusCode) = runBlocking {
        repeat(count) { storage.saveLog(queued("e$it")) }
        val answers = statuses.iterator()
        val engine = MockEngine { request ->
            requests += request
            // Once the statuses run out, every further request fails with a network error.
            if (!answers.hasNext()) throw IOException("server unreachable")
            // Retry-After 0 means retries happen without waiting.
            respond("", answers.next(), headersOf(HttpHeaders.RetryAfter, "0"))
        }
        LogSender(config, storage, engine).flush()
    }

    @Test
    fun sendsBatchesWithTheKeyAndRemovesAcceptedOnes() {
        // 5 events in batches of 2 make batches of 2, 2 and 1: three requests, all 2xx, so the
        // queue ends empty.
        flushAgainst(5, HttpStatusCode.OK, HttpStatusCode.Accepted, HttpStatusCode.OK)
        assertEquals(3, requests.size)
        requests.forEach {
            assertEquals("https://analytics.example/v1/events/ui/batch", it.url.toString())
            assertEquals("fentalin_test", it.headers["X-API-Key"])
        }
        assertEquals(0, storage.getPendingCount())
    }

    @Test
    fun otherClientErrorsDropTheBatchWithoutRetry() {
        // The batch of 2 gets 400 and is dropped with no retry. The batch of 1 gets 200. That is
        // two requests and an empty queue.
        flushAgainst(3, HttpStatusCode.BadRequest, HttpStatusCode.OK)
        assertEquals(2, requests.size)
        assertEquals(0, storage.getPendingCount())
    }

    @Test
    fun rateLimitAndServerErrorsRetryAfterTheServersDelay() {
        // Each call sends one batch of 2, which fails once and then succeeds on the retry.
        // `requests` builds up across both calls: 4 in total.
        flushAgainst(2, HttpStatusCode.TooManyRequests, HttpStatusCode.OK)
        flushAgainst(2, HttpStatusCode.ServiceUnavailable, HttpStatusCode.OK)
        assertEquals(4, requests.size)
        assertEquals(0, storage.getPendingCount())
    }

    @Test
    fun flushStopsAtTheFirstBatchStillToRetry() {
        // The first batch gets 200. The second fails, and its one retry fails too, so flush stops
        // there: three requests, with 2 + 1 events still queued.
        flushAgainst(5, HttpStatusCode.OK)
        assertEquals(3, requests.size)
        assertEquals(3, storage.getPendingCount())
    }

    @Test
    fun retryAfterIsReadAsSecondsUpToAMinute() {
        // Seconds are trimmed and turned into milliseconds, and 120 is capped at 60000. A negative
        // value and the HTTP-date form both give null.
        assertEquals(5000L, parseRetryAfterMs(" 5 "))
        assertEquals(60_000L, parseRetryAfterMs("120"))
        assertNull(parseRetryAfterMs("-1"))
        assertNull(parseRetryAfterMs("Wed, 21 Oct 2026 07:28:00 GMT"))
    }
}
