package com.fentalin.client.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf

/**
 * CompositionLocal that lets nested composables resolve the enclosing screen name
 * without passing it through every component parameter.
 */
internal val LocalFentalinLogScreen = compositionLocalOf<String?> { null }

/**
 * Establishes a screen scope for all composables nested inside.
 *
 * Within [content], [LocalFentalinLogScreen] resolves to [screenName].
 * Nested scopes override the outer screen name.
 *
 * **Example:**
 * ```
 * FentalinLogScope(screenName = "home") {
 *     // LocalFentalinLogScreen.current == "home"
 *
 *     FentalinLogScope("cart") {
 *         // LocalFentalinLogScreen.current == "cart"
 *     }
 * }
 * ```
 */
@Composable
public fun FentalinLogScope(
    screenName: String,
    content: @Composable () -> Unit,
) {
    // Outside any scope the local resolves to null. screenName is provided as given, so even an
    // empty string replaces the outer name for everything nested.
    CompositionLocalProvider(LocalFentalinLogScreen provides screenName) {
        content()
    }
}
