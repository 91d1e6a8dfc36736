package com.fentalin.client.internal

/**
 * Returns the current time in milliseconds since epoch.
 */
internal fun currentTimeMillis(): Long = System.currentTimeMillis()
