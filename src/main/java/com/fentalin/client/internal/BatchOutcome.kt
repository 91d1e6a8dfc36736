/*
 * Result kinds for a sent log batch; only RETRY keeps the batch queued.
 */
package com.fentalin.client.internal

internal enum class BatchOutcome { ACCEPTED, DROP, RETRY }
