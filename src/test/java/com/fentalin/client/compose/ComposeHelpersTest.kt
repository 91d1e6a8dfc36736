/*
 * Tests the Compose logging helpers in an offscreen ImageComposeScene, with the real client and a
 * CollectionServer. Before each test the client is started on empty storage and its app_first_open
 * is discarded, so only the test's own events remain. `show` stacks the content in a Column, taps
 * the chosen rows with a press and a release, and renders after each tap. It then flushes and
 * returns each sent event as name, type, screen name and object position.
 */
package com.fentalin.client.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.dp
import com.fentalin.client.CollectionServer
import com.fentalin.client.FentalinClient
import com.fentalin.client.invoke
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

class ComposeHelpersTest {
    private val server = CollectionServer()
    /**
     * Counts onClick runs, to show that a tap reaches the caller's handler as well as being
     * logged.
     */
    private var clicks = 0

    @BeforeTest
    fun start() = runBlocking {
        CollectionServer.clearStorage()
        FentalinClient.initialize(server.config())
        FentalinClient.flush()
        // Takes the app_first_open event so that it does not show up in a test's results.
        server.next()
        // Makes the hook return Unit rather than the polled event, as test hooks must return void.
        Unit
    }

    @AfterTest
    fun stop() = server.close()

    /** Shows [content] in boxes of 40 x 40 stacked from the top, taps the given rows (recomposing after each), and returns what was sent. */
    private fun show(vararg tappedRows: Int, content: @Composable () -> Unit) = runBlocking {
        val scene = ImageComposeScene(100, 200) { Column { content() } }
        repeat(2) { scene.render() }
        tappedRows.forEach { row ->
            val position = Offset(20f, row * 40f + 20f)
            scene.sendPointerEvent(PointerEventType.Press, position)
            scene.sendPointerEvent(PointerEventType.Release, position)
            // Rendering after each tap lets state changed by the tap recompose before the next
            // tap.
            scene.render()
        }
        scene.close()
        FentalinClient.flush()
        // Events are read without being removed. objectPosition is null when an event was logged
        // without one.
        server.events.toList().map { listOf(it("eventName"), it("eventType"), it("screenName"), it("objectPosition")) }
    }

    @Test
    fun impressionIsLoggedOnceWhenLaidOutWithASize() {
        val sent = show {
            FentalinLogScope("home") {
                // The zero-size box gets no impression; only the 40-unit banner is logged.
                Box(Modifier.size(0.dp).logImpression("hidden_banner"))
                Box(Modifier.size(40.dp).logImpression("banner", objectPosition = 1))
            }
        }
        assertEquals(listOf(listOf("banner", "impression", "home", "1")), sent)
    }

    @Test
    fun clicksAreLoggedWithTheInnermostScreenThenRunOnClick() {
        val sent = show(0, 1, 2) {
            FentalinLogScope("home") {
                // Row 0 logs its impression on layout and its click on the tap, both with position
                // 0. Rows 1 and 2 sit in the nested "cart" scope, so their clicks take the
                // innermost screen name.
                Box(Modifier.size(40.dp).logImpressionAndClick("seen", "tap", objectPosition = 0) { clicks++ })
                FentalinLogScope("cart") {
                    Box(Modifier.size(40.dp).clickable(onClick = loggedClick("buy") { clicks++ }))
                    Box(Modifier.size(40.dp).logClickable("remove") { clicks++ })
                }
            }
        }
        assertEquals(3, clicks)
        assertEquals(
            listOf(
                listOf("seen", "impression", "home", "0"),
                listOf("tap", "click", "home", "0"),
                listOf("buy", "click", "cart", null),
                listOf("remove", "click", "cart", null),
            ),
            sent,
        )
    }

    @Test
    fun loggedClickRunsTheLatestOnClickAndProperties() {
        var taps by mutableStateOf(0)
        show(0, 0) {
            // Reading `taps` here makes the content recompose after each tap, so the second tap
            // must use the new callback and properties. The first tap logs "0" and sets 1; the
            // second logs "1" and sets 2. A stale callback would log "0" twice and leave taps at
            // 1.
            val seen = taps
            Box(Modifier.size(40.dp).clickable(onClick = loggedClick("buy", properties = mapOf("taps" to "$seen")) { taps = seen + 1 }))
        }
        assertEquals(2, taps)
        assertEquals(listOf("""{"taps":"0"}""", """{"taps":"1"}"""), server.events.map { it("eventProperties") })
    }
}
