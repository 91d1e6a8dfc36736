package com.fentalin.client.internal

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Generates a new random event ID.
 *
 * Uses kotlin.uuid.Uuid.
 */
@OptIn(ExperimentalUuidApi::class)
public fun newEventId(): String = Uuid.random().toString()
