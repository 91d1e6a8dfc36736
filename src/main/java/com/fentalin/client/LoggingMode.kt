/*
 * Logging modes; FentalinClientConfig defaults server logging to ALL and console logging to
 * DEBUG_ONLY.
 */
package com.fentalin.client

/**
 * 로깅 모드.
 */
enum class LoggingMode {
    DISABLED,
    DEBUG_ONLY,
    RELEASE_ONLY,
    ALL,
}
