package com.fentalin.client.compose

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import com.fentalin.client.FentalinClient
import com.fentalin.client.model.LogEvent

/**
 * Logs a "click" event via the Fentalin SDK.
 */
fun logClickEvent(
    eventName: String,
    screenName: String?,
    componentName: String?,
    objectId: String?,
    objectName: String?,
    objectPosition: Int?,
    properties: Map<String, String>
) {
    // The event type is always "click"; callers choose only the name and the object fields.
    FentalinClient.logEvent(
        LogEvent(
            eventName = eventName,
            screenName = screenName,
            eventType = "click",
            componentName = componentName,
            objectName = objectName,
            objectId = objectId,
            objectPosition = objectPosition,
            eventProperties = properties
        )
    )
}

/**
 * Composable click handler that logs the event via the Fentalin SDK before invoking [onClick].
 *
 * screenName is taken from the nearest [LocalFentalinLogScreen] ancestor.
 *
 * NOTE: must be [Composable] — [LocalFentalinLogScreen] is a CompositionLocal, which can only be read in a
 * composition context.
 */
@Composable
fun loggedClick(
    eventName: String,
    componentName: String? = null,
    objectId: String? = null,
    objectName: String? = null,
    objectPosition: Int? = null,
    properties: Map<String, String> = emptyMap(),
    onClick: () -> Unit
): () -> Unit {
    // Read during composition, so the handler keeps the screen name from this composition, not the
    // one current at tap time.
    val screenName = LocalFentalinLogScreen.current
    // The same handler instance is returned across recompositions until one of these keys changes.
    return remember(eventName, screenName, componentName, objectId, objectName, objectPosition, properties, onClick) {
        {
            // Logging runs before onClick, so the event is already sent if onClick navigates away
            // or throws.
            logClickEvent(eventName, screenName, componentName, objectId, objectName, objectPosition, properties)
            onClick()
        }
    }
}

/**
 * Makes the element clickable, logging a "click" event before invoking [onClick].
 */
fun Modifier.logClickable(
    eventName: String,
    componentName: String? = null,
    objectId: String? = null,
    objectName: String? = null,
    objectPosition: Int? = null,
    properties: Map<String, String> = emptyMap(),
    onClick: () -> Unit
): Modifier = composed {
    // Wrapping in composed gives each element a composition scope, which lets a Modifier extension
    // read the CompositionLocal.
    val screenName = LocalFentalinLogScreen.current
    clickable(
        onClick = remember(
            eventName, screenName, componentName, objectId, objectName, objectPosition, properties, onClick
        ) {
            {
                logClickEvent(eventName, screenName, componentName, objectId, objectName, objectPosition, properties)
                onClick()
            }
        }
    )
}
