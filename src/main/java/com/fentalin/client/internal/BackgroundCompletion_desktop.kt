package com.fentalin.client.internal

/**
 * On desktop the block just runs on the caller's coroutine, with nothing extra.
 */
internal actual suspend fun withBackgroundCompletion(block: suspend () -> Unit) {
    block()
}
