/*
 * Runs a desktop window that starts the client, then switches between a home screen and a detail
 * screen kept in one piece of remembered state. Every switch goes through `show`, which reports
 * the new screen to the client before changing the state, so the client's screen_view and
 * screen_exit events follow what the window shows. Home lists three cards that log impressions and
 * clicks, plus a button whose logged click opens detail. Detail has a Back button that logs
 * back_click. Closing the window shuts the client down before the app exits.
 */
package com.fentalin.example

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.fentalin.client.Environment
import com.fentalin.client.FentalinClient
import com.fentalin.client.FentalinClientConfig
import com.fentalin.client.compose.FentalinLogScope
import com.fentalin.client.compose.logClickable
import com.fentalin.client.compose.logImpressionAndClick
import com.fentalin.client.compose.loggedClick

/** The library's example: a home list whose cards and button log events, and a detail screen. */
fun main(args: Array<String>) {
    // The first program argument, if given, is the server URL; with none, a local address is used.
    // This call must come first, because it reloads the stored user id into the client, which
    // would overwrite a user id set before it.
    FentalinClient.initialize(
        FentalinClientConfig(
            apiKey = "fentalin_example",
            appName = "Fentalin example",
            environment = Environment.LOCAL,
            serverUrl = args.firstOrNull() ?: "http://localhost:8080",
            appVersionName = "1.0.0",
            appVersionCode = 1,
        )
    )
    FentalinClient.setUserId("example-user")
    // Reported outside composition so that the client starts on the same screen as the state's
    // initial value "home".
    FentalinClient.onScreenChanged("home")
    application {
        // The client is shut down before exitApplication, so its observers and sender are stopped
        // while the app is still running.
        Window(onCloseRequest = { FentalinClient.shutdown(); exitApplication() }, title = "Fentalin example") {
            var screen by remember { mutableStateOf("home") }
            // The only writer of `screen`, so no switch can skip the report to the client.
            val show = { next: String ->
                FentalinClient.onScreenChanged(next)
                screen = next
            }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (screen == "home") {
                    // Events logged by helpers inside this scope carry "home" as their screen
                    // name.
                    FentalinLogScope("home") {
                        for (position in 1..3) {
                            // For position 1 to 3 the card logs item_impression when laid out and
                            // item_click on a tap, with objectId "item-1" to "item-3" and
                            // objectPosition 1 to 3. The empty onClick means a tap only logs.
                            val card = Modifier.logImpressionAndClick(
                                "item_impression", "item_click", objectId = "item-$position", objectPosition = position,
                            ) {}
                            Card("Item $position", card)
                        }
                        // The returned callback logs open_detail_click and then runs
                        // show("detail"). It is handed to clickable like any plain onClick.
                        val openDetail = loggedClick("open_detail_click") { show("detail") }
                        Button("Open detail", Modifier.clickable(onClick = openDetail))
                    }
                } else {
                    FentalinLogScope("detail") {
                        Card("Detail", Modifier)
                        Button("Back", Modifier.logClickable("back_click") { show("home") })
                    }
                }
            }
        }
    }
}

/**
 * The caller's modifier comes before fillMaxWidth, background and padding, so a click or
 * impression attached to it covers the whole coloured, padded card.
 */
@Composable
private fun Card(text: String, modifier: Modifier) {
    Box(modifier.fillMaxWidth().background(Color(0xFFDCE8F5)).padding(16.dp)) { BasicText(text) }
}

@Composable
private fun Button(text: String, modifier: Modifier) {
    // Has no click handling of its own; a tap does something only through the modifier passed in.
    Box(modifier.background(Color(0xFF1F5FA8)).padding(horizontal = 20.dp, vertical = 10.dp)) {
        BasicText(text, style = TextStyle(color = Color.White))
    }
}
