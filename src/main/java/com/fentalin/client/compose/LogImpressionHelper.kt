package com.fentalin.client.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import com.fentalin.client.FentalinClient
import com.fentalin.client.model.LogEvent

/**
 * Fires an "impression" event the first time this element is composed AND laid out with a non-zero size.
 * Re-entrant-safe: the [hasLogged] guard ensures the event fires once, even if the surrounding layout re-runs.
 */
fun Modifier.logImpression(
    eventName: String,
    componentName: String? = null,
    objectId: String? = null,
    objectName: String? = null,
    objectPosition: Int? = null,
    properties: Map<String, String> = emptyMap()
): Modifier = composed {
    // Captured when composed; the impression carries the screen name from that composition.
    val screenName = LocalFentalinLogScreen.current
    // Each element using this modifier keeps its own flag. It resets if the element leaves
    // composition and returns, so the impression can fire again.
    var hasLogged by remember { mutableStateOf(false) }

    // This callback can run after every layout pass that moves or resizes the element. Only the
    // flag keeps it to one event.
    onGloballyPositioned(
        remember(eventName, screenName, componentName, objectName, objectId, objectPosition, properties) {
            { layoutCoordinates: LayoutCoordinates ->
                if (!hasLogged && layoutCoordinates.isAttached && layoutCoordinates.size.width > 0 && layoutCoordinates.size.height > 0) {
                    // Reached only when the element is attached and both width and height are
                    // above zero. A zero-size layout leaves the flag false, so a later sized
                    // layout still logs.
                    hasLogged = true
                    FentalinClient.logEvent(
                        LogEvent(
                            eventName = eventName,
                            screenName = screenName,
                            eventType = "impression",
                            componentName = componentName,
                            objectName = objectName,
                            objectId = objectId,
                            objectPosition = objectPosition,
                            eventProperties = properties
                        )
                    )
                }
            }
        }
    )
}

/**
 * Convenience for the common pattern of a list-card that fires an impression event the first time it
 * is composed AND lays out, and fires a click event when tapped.
 */
fun Modifier.logImpressionAndClick(
    impressionEventName: String,
    clickEventName: String,
    componentName: String? = null,
    objectId: String? = null,
    objectName: String? = null,
    objectPosition: Int? = null,
    properties: Map<String, String> = emptyMap(),
    onClick: () -> Unit
): Modifier = this
    .logImpression(impressionEventName, componentName, objectId, objectName, objectPosition, properties)
    .logClickable(
        eventName = clickEventName,
        componentName = componentName,
        objectId = objectId,
        objectName = objectName,
        objectPosition = objectPosition,
        properties = properties,
        onClick = onClick
    )
