package com.fentalin.client.internal

import com.fentalin.client.Environment
import com.fentalin.client.LoggingMode
import com.fentalin.client.FentalinClientConfig

/**
 * Controls logging behavior based on configuration.
 *
 * Provides two flags:
 * - shouldSendToServer: Whether events should be sent to the server
 * - shouldPrintToConsole: Whether events should be printed to console
 */
internal object LoggingController {

    private var config: FentalinClientConfig? = null

    /**
     * Initialize with configuration.
     */
    fun initialize(config: FentalinClientConfig) {
        this.config = config
        // Re-initializing turns collection back on, overriding any earlier
        // setCollectionEnabled(false).
        this.collectionEnabled = true
    }

    /**
     * Runtime flag to enable/disable collection.
     * Default is true.
     */
    private var collectionEnabled = true

    /**
     * Enable or disable event collection at runtime.
     */
    fun setCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
        // This message goes through the console check only, so it prints even when collection has
        // just been disabled.
        logInfo("Collection ${if (enabled) "enabled" else "disabled"}")
    }

    /**
     * Check if collection is enabled.
     */
    fun isCollectionEnabled(): Boolean = collectionEnabled

    /**
     * Check if events should be sent to the server.
     *
     * @return true if server logging is enabled for current environment AND collection is enabled
     */
    fun shouldSendToServer(): Boolean {
        // The collection flag gates only server sending; console printing below ignores it.
        if (!collectionEnabled) return false
        // Before initialize is called, nothing is sent or printed.
        val cfg = config ?: return false
        return checkMode(cfg.serverLoggingMode, cfg.environment)
    }

    /**
     * Check if events should be printed to console.
     *
     * @return true if console logging is enabled for current environment
     */
    fun shouldPrintToConsole(): Boolean {
        val cfg = config ?: return false
        return checkMode(cfg.consoleLoggingMode, cfg.environment)
    }

    /**
     * Check if both logging targets are disabled or collection is disabled.
     */
    fun isDisabled(): Boolean {
        // The explicit collection check makes this true whenever collection is off, even if
        // console printing is still on. For example, with collection off and console mode ALL this
        // returns true while shouldPrintToConsole() is true.
        return !collectionEnabled || (!shouldSendToServer() && !shouldPrintToConsole())
    }

    private fun checkMode(mode: LoggingMode, environment: Environment): Boolean {
        // Only LOCAL and DEVELOPMENT count as development; every other environment is treated as
        // release.
        val isDevEnvironment = environment == Environment.LOCAL ||
                               environment == Environment.DEVELOPMENT

        // The when is exhaustive over LoggingMode, so adding a mode will not compile until it is
        // handled here.
        return when (mode) {
            LoggingMode.DISABLED -> false
            LoggingMode.DEBUG_ONLY -> isDevEnvironment
            LoggingMode.RELEASE_ONLY -> !isDevEnvironment
            LoggingMode.ALL -> true
        }
    }

    // ========== Console Output Methods ==========

    /**
     * Log when an event is stored to local queue.
     */
    fun logEventStored(event: EnrichedLogEvent, queueSize: Int) {
        if (shouldPrintToConsole()) {
            val screen = event.screenName ?: "(no screen)"
            println("[Fentalin] ${event.eventName} @ $screen -> stored (queue: $queueSize)")
            printEventDetails(event)
        }
    }

    /**
     * Log when an event is sent to server.
     */
    fun logEventSent(event: EnrichedLogEvent) {
        if (shouldPrintToConsole()) {
            val screen = event.screenName ?: "(no screen)"
            println("[Fentalin] ${event.eventName} @ $screen -> sent")
            printEventDetails(event)
        }
    }

    /**
     * Print all event details.
     */
    private fun printEventDetails(event: EnrichedLogEvent) {
        val details = mutableListOf<String>()
        details.add("  timestamp=${event.timestamp}")
        details.add("  appUid=${event.appUid}")
        event.userId?.let { details.add("  userId=$it") }
        details.add("  eventName=${event.eventName}")
        event.screenName?.let { details.add("  screenName=$it") }
        event.eventType?.let { details.add("  eventType=$it") }
        event.eventAction?.let { details.add("  eventAction=$it") }
        event.componentName?.let { details.add("  componentName=$it") }
        event.objectName?.let { details.add("  objectName=$it") }
        event.objectId?.let { details.add("  objectId=$it") }
        event.objectPosition?.let { details.add("  objectPosition=$it") }
        event.eventProperties?.let { details.add("  eventProperties=$it") }
        event.operatingSystem?.let { details.add("  operatingSystem=$it") }
        event.deviceModel?.let { details.add("  deviceModel=$it") }
        event.appVersionName?.let { details.add("  appVersionName=$it") }
        event.appVersionCode?.let { details.add("  appVersionCode=$it") }
        event.systemLanguage?.let { details.add("  systemLanguage=$it") }
        event.timezone?.let { details.add("  timezone=$it") }
        event.screenResolution?.let { details.add("  screenResolution=$it") }
        details.add("  appName=${event.appName}")
        details.add("  logCategory=${event.logCategory}")
        event.platformName?.let { details.add("  platformName=$it") }
        event.environment?.let { details.add("  environment=$it") }
        event.sessionId?.let { details.add("  sessionId=$it") }
        event.sessionSequenceNumber?.let { details.add("  sessionSeq=$it") }
        // Fields are joined into one println so an event's details come out as a single block.
        // Null optional fields are left out, not printed as null.
        println(details.joinToString("\n"))
    }

    /**
     * Log retry attempt.
     */
    fun logRetry(attempt: Int, maxRetry: Int, reason: String) {
        if (shouldPrintToConsole()) {
            println("[Fentalin] Retry $attempt/$maxRetry: $reason")
        }
    }

    /**
     * Log general info message.
     */
    fun logInfo(message: String) {
        if (shouldPrintToConsole()) {
            println("[Fentalin] $message")
        }
    }

    /**
     * Log warning message.
     */
    fun logWarning(message: String) {
        if (shouldPrintToConsole()) {
            println("[Fentalin] WARN: $message")
        }
    }

    /**
     * Log error message.
     */
    fun logError(message: String, throwable: Throwable? = null) {
        // Always log errors regardless of console setting
        println("[Fentalin] ERROR: $message")
        // Only the throwable's message is printed, with no stack trace. A throwable with a null
        // message prints the text "null".
        throwable?.let { println("        ${it.message}") }
    }
}
