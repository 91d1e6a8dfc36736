package com.fentalin.client.internal

/**
 * Returns the current time in milliseconds since epoch.
 */
internal actual fun currentTimeMillis(): Long = System.currentTimeMillis()
