package com.fentalin.client.internal

/**
 * Classifies an HTTP status code returned by the log-batch endpoint.
 * 2xx → permanent success · 429 → retry (rate limit) · other 4xx → permanent drop ·
 * 5xx → retry · anything else → retry.
 */
internal fun classifyStatus(code: Int): BatchOutcome = when (code) {
    in 200..299 -> BatchOutcome.ACCEPTED
    // This must come before the 4xx range, because when takes the first match and 429 would
    // otherwise be dropped.
    429 -> BatchOutcome.RETRY
    in 400..499 -> BatchOutcome.DROP
    in 500..599 -> BatchOutcome.RETRY
    else -> BatchOutcome.RETRY   // unexpected → safe default
}

/**
 * Parses a `Retry-After` header value (delta-seconds) into milliseconds.
 * Returns null when absent/unparseable/negative; clamps to 60 s.
 */
internal fun parseRetryAfterMs(headerValue: String?): Long? {
    val seconds = headerValue?.trim()?.toLongOrNull() ?: return null
    if (seconds < 0) return null
    // Example: "120" gives 60000, "5" gives 5000 and "0" gives 0. A non-numeric value such as an
    // HTTP date gives null.
    return seconds.coerceAtMost(60) * 1000L
}

/**
 * Length of the leading run of settled batches (ACCEPTED or DROP). A RETRY entry
 * stops the scan — it and everything after stay queued (in-order removal).
 *
 * @throws IllegalArgumentException if the lists' sizes differ
 */
internal fun removalCountFor(batchSizes: List<Int>, outcomes: List<BatchOutcome>): Int {
    require(batchSizes.size == outcomes.size) { "batchSizes/outcomes size mismatch" }
    var removed = 0
    // Example: sizes [3, 2, 4] with [ACCEPTED, RETRY, DROP] give 3, because the DROP after RETRY
    // is not counted.
    for (i in batchSizes.indices) {
        when (outcomes[i]) {
            BatchOutcome.ACCEPTED, BatchOutcome.DROP -> removed += batchSizes[i]
            BatchOutcome.RETRY -> break
        }
    }
    return removed
}
