/*
 * Sends locally stored log events to the server over Ktor HTTP, in batches with retries. The
 * periodic loop from startAutoFlush and the debounced or immediate job from flushNow both launch
 * flush on one shared coroutine scope. flush takes a snapshot of storage, splits it into batches
 * and sends each through sendBatch, which retries with backoff. It then removes from storage a
 * count that removalCountFor derives from the batch outcomes. sendRawLog is a separate path that
 * posts one payload once, without touching storage, and close ends all jobs and the client.
 */
package com.fentalin.client.internal

import com.fentalin.client.FentalinClientConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString

/**
 * Handles sending batched logs to the server.
 */
internal class LogSender(
    private val config: FentalinClientConfig,
    private val storage: LogStorage,
    httpClientEngine: HttpClientEngine? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.Default
) {
    /**
     * An injected engine is used when one is given, and the default engine otherwise; both clients
     * use the same JSON instance that encodes batch bodies.
     */
    private val httpClient: HttpClient = if (httpClientEngine != null) {
        HttpClient(httpClientEngine) {
            install(ContentNegotiation) {
                json(FentalinJson.instance)
            }
        }
    } else {
        HttpClient {
            install(ContentNegotiation) {
                json(FentalinJson.instance)
            }
        }
    }

    private var flushJob: Job? = null
    /**
     * With SupervisorJob, one failed flush coroutine does not cancel the scope or the other jobs
     * in it.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    private var debounceJob: Job? = null
    private val debounceMillis = 1000L
    /**
     * Guards only the storage reads and removals, so new logs can be stored while a batch is in
     * flight.
     */
    private val flushMutex = Mutex()
    /**
     * Held for the whole flush, network calls included, so a timer flush and a debounced flush
     * queue up instead of sending the same snapshot twice.
     */
    private val drainMutex = Mutex()

    /**
     * Start the automatic flush timer.
     */
    fun startAutoFlush() {
        if (!LoggingController.shouldSendToServer()) return
        // Cancelling any earlier loop keeps repeated calls from running two timers.
        flushJob?.cancel()
        flushJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first flush happens one interval after start.
                delay(config.flushIntervalMs)
                flush()
            }
        }
    }

    /**
     * Stop the automatic flush timer.
     */
    fun stopAutoFlush() {
        flushJob?.cancel()
        flushJob = null
    }

    /**
     * Flush all pending logs to the server.
     *
     * Concurrency: flushes are serialized by [drainMutex]. A snapshot is taken
     * under [flushMutex], then batches are sent without that lock, stopping at
     * the first batch that still needs a retry. Afterwards the number of logs
     * derived from the batch outcomes is removed under [flushMutex] again.
     */
    suspend fun flush() {
        drainMutex.withLock {
            // This return leaves flush entirely, and withLock still releases drainMutex.
            if (!LoggingController.shouldSendToServer()) return
            // The removal count computed later applies to this snapshot, not to logs added during
            // sending.
            val logs = flushMutex.withLock { storage.getStoredLogs() }
            if (logs.isEmpty()) return

            // For example, 250 logs with batchSize 100 become batches of 100, 100 and 50.
            val batches = logs.chunked(config.batchSize)
            val sizes = ArrayList<Int>(batches.size)
            val outcomes = ArrayList<BatchOutcome>(batches.size)
            for (batch in batches) {
                val outcome = sendBatch(batch)
                sizes.add(batch.size)
                outcomes.add(outcome)
                // Later batches stay unsent, so sizes and outcomes list only the attempted
                // batches, in order.
                if (outcome == BatchOutcome.RETRY) break
            }

            val toRemove = removalCountFor(sizes, outcomes)
            if (toRemove > 0) {
                flushMutex.withLock { storage.removeLogsByCount(toRemove) }
            }
        }
    }

    /**
     * Flush immediately if batch is large enough, otherwise flush after a debounce delay.
     */
    fun flushNow() {
        if (!LoggingController.shouldSendToServer()) return
        // At or above batchSize the flush starts at once; below it, each call restarts a
        // one-second timer, so a burst of calls gives one flush a second after the last call.
        // Cancelling debounceJob also cancels a flush it has already started.
        if (storage.getPendingCount() >= config.batchSize) {
            debounceJob?.cancel()
            debounceJob = scope.launch { flush() }
            return
        }

        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(debounceMillis)
            flush()
        }
    }

    /**
     * Send a batch of logs with retry and exponential backoff (or the server's Retry-After).
     */
    private suspend fun sendBatch(batch: List<EnrichedLogEvent>): BatchOutcome {
        var retryCount = 0

        // This allows maxRetryCount + 1 attempts; with maxRetryCount 3 there are at most 4 posts.
        while (retryCount <= config.maxRetryCount) {
            var retryAfterMs: Long? = null
            val outcome = try {
                val response: HttpResponse = httpClient.post("${config.normalizedServerUrl}/v1/events/ui/batch") {
                    header(API_KEY_HEADER, config.apiKey)
                    contentType(ContentType.Application.Json)
                    setBody(FentalinJson.instance.encodeToString(batch))
                }

                val status = classifyStatus(response.status.value)
                if (status == BatchOutcome.RETRY) {
                    // Retry-After is read only for retryable statuses; a null result falls back to
                    // exponential backoff.
                    retryAfterMs = parseRetryAfterMs(response.headers[HttpHeaders.RetryAfter])
                }
                status
            } catch (e: Exception) {
                LoggingController.logRetry(retryCount + 1, config.maxRetryCount, e.message ?: "Unknown error")
                // After the final attempt RETRY is returned, so flush keeps these logs. Otherwise
                // the wait is 1000 × 2^(retryCount−1) ms capped at 30 s: 1 s, 2 s, 4 s, and so on,
                // up to the 30 s cap.
                if (retryCount >= config.maxRetryCount) return BatchOutcome.RETRY
                retryCount++
                delay((1000L * (1 shl (retryCount - 1))).coerceAtMost(30000L))
                continue
            }

            when (outcome) {
                BatchOutcome.ACCEPTED -> {
                    batch.forEach { LoggingController.logEventSent(it) }
                    return BatchOutcome.ACCEPTED
                }
                BatchOutcome.DROP -> {
                    LoggingController.logWarning("Batch dropped (permanent malformed body, ${batch.size} events)")
                    return BatchOutcome.DROP
                }
                BatchOutcome.RETRY -> {
                    LoggingController.logRetry(retryCount + 1, config.maxRetryCount, "transient")
                    if (retryCount >= config.maxRetryCount) return BatchOutcome.RETRY
                    // A server Retry-After value takes precedence over the computed backoff and is
                    // not capped.
                    retryCount++
                    val backoff = retryAfterMs ?: (1000L * (1 shl (retryCount - 1))).coerceAtMost(30000L)
                    delay(backoff)
                }
            }
        }

        // Reached only when maxRetryCount is negative, since otherwise every path through the loop
        // returns or runs again.
        return BatchOutcome.RETRY
    }

    /**
     * Send a raw JSON log string to the server.
     */
    suspend fun sendRawLog(jsonPayload: String): Boolean {
        // Single attempt with no storage and no retry; true only for a 2xx status.
        if (!LoggingController.shouldSendToServer()) return false

        return try {
            val response = httpClient.post("${config.normalizedServerUrl}/v1/events/raw") {
                header(API_KEY_HEADER, config.apiKey)
                contentType(ContentType.Application.Json)
                setBody(jsonPayload)
            }

            val success = response.status.isSuccess()
            if (!success) {
                LoggingController.logError("Raw log failed: HTTP ${response.status}")
            }
            success
        } catch (e: Exception) {
            LoggingController.logError("Raw log failed", e)
            false
        }
    }

    /**
     * Clean up resources.
     */
    fun close() {
        // Jobs stop before the client closes, so no coroutine uses a closed client; after this,
        // launches on the cancelled scope do not run.
        stopAutoFlush()
        debounceJob?.cancel()
        scope.cancel()
        httpClient.close()
    }

    companion object {
        /**
         * Header name that carries config.apiKey on every request.
         */
        private const val API_KEY_HEADER = "X-API-Key"
    }
}
