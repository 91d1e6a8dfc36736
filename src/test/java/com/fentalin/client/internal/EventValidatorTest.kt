/*
 * Checks that each validation limit is inclusive. An event exactly at every limit is valid, and
 * going one past any single limit yields a reason naming that limit and the length or count found.
 * A blank event name is refused by the LogEvent constructor itself, before validation is ever
 * reached.
 */
package com.fentalin.client.internal

import com.fentalin.client.model.LogEvent
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class EventValidatorTest {
    private fun text(length: Int) = "x".repeat(length)

    @Test
    fun limitsAreInclusiveAndTheFirstFailureIsTold() {
        // 25 keys of 50 characters each (48 x's plus a two-digit number), each mapped to a
        // 500-character value: every limit reached, none passed.
        val atLimits = LogEvent(
            eventName = text(100),
            screenName = text(200),
            componentName = text(200),
            objectName = text(200),
            eventProperties = (1..25).associate { text(48) + "%02d".format(it) to text(500) },
        )
        assertTrue(EventValidator.validate(atLimits).isValid)
        mapOf(
            atLimits.copy(eventName = text(101)) to "eventName exceeds 100 chars: 101",
            atLimits.copy(screenName = text(201)) to "screenName exceeds 200 chars: 201",
            atLimits.copy(componentName = text(201)) to "componentName exceeds 200 chars: 201",
            atLimits.copy(objectName = text(201)) to "objectName exceeds 200 chars: 201",
            atLimits.copy(eventProperties = atLimits.eventProperties + ("k" to "v")) to
                "eventProperties exceeds 25 entries: 26",
            LogEvent("e", eventProperties = mapOf(text(51) to text(501))) to
                "property key exceeds 50 chars: '${text(51)}'",
            LogEvent("e", eventProperties = mapOf("k" to text(501))) to "property value exceeds 500 chars for key 'k'",
        ).forEach { (event, reason) -> assertEquals(reason, EventValidator.validate(event).reason) }
        // Blank names are refused when the event is built, with an exception rather than a
        // validation reason.
        assertFailsWith<IllegalArgumentException> { LogEvent(" ") }
    }
}
