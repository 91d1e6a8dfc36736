package com.fentalin.client.internal

import kotlinx.serialization.json.Json

/**
 * The one Json used for the queue and the batches. Default values are encoded, so that
 * logCategory ("ui") reaches the server.
 */
internal object FentalinJson {
    val instance: Json = Json { encodeDefaults = true }
}
