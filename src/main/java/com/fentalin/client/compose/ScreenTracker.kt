/*
 * Keeps one process-wide record of the current screen and when it started, turning screen changes
 * into screen-view and screen-exit events sent through FentalinClient. onScreenChanged logs an
 * exit with elapsed time for the previous screen, then a view for the new one. Background and
 * foreground calls reset the start time, so time spent away is not counted toward the next exit.
 */
package com.fentalin.client.compose

import com.fentalin.client.FentalinClient
import com.fentalin.client.internal.currentTimeMillis
import com.fentalin.client.model.LogEvent

/**
 * Tracks the current screen and logs screen view / screen exit events with the time spent on a screen.
 */
internal object ScreenTracker {
    var currentScreen: String? = null
        private set
    var currentContentId: String? = null
        private set
    var currentContentType: String? = null
        private set

    private var screenStartTime: Long = 0L

    fun onScreenChanged(newScreen: String, contentId: String? = null, contentType: String? = null) {
        val timestamp = currentTimeMillis()
        val previousScreen = currentScreen

        if (previousScreen != null && previousScreen != newScreen) {
            FentalinClient.logEvent(LogEvent.screenExit(previousScreen, timestamp - screenStartTime))
        }

        if (currentScreen != newScreen) {
            FentalinClient.logEvent(LogEvent.screenView(newScreen))
            currentScreen = newScreen
            screenStartTime = timestamp
        }

        // Content fields update even when the screen is unchanged, so a repeat call with new
        // content logs nothing.
        currentContentId = contentId
        currentContentType = contentType
    }

    fun onAppBackground() {
        val timestamp = currentTimeMillis()
        // A screen started at 1000 and backgrounded at 4000 logs an exit of 3000 ms.
        currentScreen?.let { screen ->
            FentalinClient.logEvent(LogEvent.screenExit(screen, timestamp - screenStartTime))
        }
        screenStartTime = timestamp
    }

    fun onAppForeground() {
        screenStartTime = currentTimeMillis()
    }
}
