/*
 * Runs the suspend block inline in the caller's coroutine and adds nothing around it.
 */
package com.fentalin.client.internal

internal suspend fun withBackgroundCompletion(block: suspend () -> Unit) {
    block()
}
