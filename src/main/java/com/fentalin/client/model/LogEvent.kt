/*
 * Builds serializable analytics event records whose only required field is a non-blank name, with
 * optional screen, interaction and target fields plus a free-form string map. The companion
 * factories fix the event name and type for screen exit, screen view, screen capture and click
 * events, so callers pass only the varying values. Numbers such as durations go into the map as
 * strings.
 */
package com.fentalin.client.model

import kotlinx.serialization.Serializable

/**
 * Custom analytics event.
 */
@Serializable
data class LogEvent(
    val eventName: String,

    // Screen and Lifecycle
    val screenName: String? = null,

    // Interaction Semantics
    val eventType: String? = null,      // e.g. "click", "system"
    val eventAction: String? = null,    // e.g. "receive"
    val componentName: String? = null,

    // Context & Targets
    val objectName: String? = null,
    val objectId: String? = null,
    val objectPosition: Int? = null,

    // Extension
    val eventProperties: Map<String, String> = emptyMap()
) {
    init {
        // Blank names, such as "" or "   ", throw IllegalArgumentException here, including when
        // they are passed through the click factory.
        require(eventName.isNotBlank()) { "eventName은 비어있을 수 없습니다" }
    }

    /**
     * Each factory returns a new instance; any argument left out stays null or an empty map.
     */
    companion object {
        /** Screen exit log with duration in milliseconds */
        fun screenExit(screenName: String, durationMs: Long) = LogEvent(
            eventName = "screen_exit",
            screenName = screenName,
            eventProperties = mapOf("durationMs" to durationMs.toString())
        )

        /** Screen view log */
        fun screenView(screenName: String) = LogEvent(
            eventName = "screen_view",
            screenName = screenName
        )

        /** Generic screen captured/received event */
        fun screenCaptured(
            captureType: String,
            contentId: String? = null,
            contentType: String? = null
        ): LogEvent = LogEvent(
            eventName = "screen_captured",
            eventType = "system",
            eventAction = "receive",
            eventProperties = buildMap {
                // The capture type key is always present.
                put("capture_type", captureType)
                // Null optional values are left out of the map rather than stored, since the map
                // holds only non-null strings. For example, screenCaptured("video") yields a map
                // with only capture_type.
                contentId?.let { put("content_id", it) }
                contentType?.let { put("content_type", it) }
            }
        )

        /** Click event builder helper */
        fun click(
            eventName: String,
            screenName: String? = null,
            componentName: String? = null,
            objectId: String? = null,
            objectName: String? = null,
            objectPosition: Int? = null,
            properties: Map<String, String> = emptyMap()
        ) = LogEvent(
            eventName = eventName,
            screenName = screenName,
            eventType = "click",
            componentName = componentName,
            objectId = objectId,
            objectName = objectName,
            objectPosition = objectPosition,
            eventProperties = properties
        )
    }
}
