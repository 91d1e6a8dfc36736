package com.fentalin.client.internal.capture

internal class CaptureDetector(
    onCapture: (CaptureType) -> Unit,
) {
    // Capture detection is a no-op here.
    fun start() {}
    /**
     * Neither method holds state, so stop may be called before start or repeatedly.
     */
    fun stop() {}
}
