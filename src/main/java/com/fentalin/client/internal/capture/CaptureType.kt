/*
 * Lists the screen capture events, each with its lowercase raw string.
 */
package com.fentalin.client.internal.capture

internal enum class CaptureType(val raw: String) {
    SCREENSHOT("screenshot"),
    RECORDING_START("recording_start"),
    RECORDING_STOP("recording_stop"),
}
