/*
 * Holds one log event as a flat serializable record, pairing the event's own fields with device,
 * app, session and environment context, mostly as nullable strings.
 */
package com.fentalin.client.internal

import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization, properties with defaults are optional when decoding, so absent ones
 * become "", "ui" or null. Missing timestamp, appUid, eventName or appName makes decoding fail,
 * since they have no defaults.
 */
@Serializable
internal data class EnrichedLogEvent(
    val timestamp: Long,
    val eventId: String = "",
    val appUid: String,
    val userId: String? = null,
    val eventName: String,
    val screenName: String? = null,
    val eventType: String? = null,
    val eventAction: String? = null,
    val componentName: String? = null,
    val objectName: String? = null,
    val objectId: String? = null,
    val objectPosition: String? = null,
    val eventProperties: String? = null,
    val operatingSystem: String? = null,
    val deviceModel: String? = null,
    val appVersionName: String? = null,
    val appVersionCode: String? = null,
    val systemLanguage: String? = null,
    val timezone: String? = null,
    val screenResolution: String? = null,
    val appName: String,
    val logCategory: String = "ui",
    val platformName: String? = null,
    val environment: String? = null,
    val sessionId: String? = null,
    val sessionSequenceNumber: Int? = null,
)
