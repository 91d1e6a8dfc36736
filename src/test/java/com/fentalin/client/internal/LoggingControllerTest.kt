/*
 * Re-initializes LoggingController with configs that vary the environment and the console and
 * server modes, then checks what reaches System.out and which send flags result. Each start call
 * replaces the earlier setup, so the assertions depend on running in order.
 */
package com.fentalin.client.internal

import com.fentalin.client.Environment
import com.fentalin.client.FentalinClientConfig
import com.fentalin.client.LoggingMode
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LoggingControllerTest {
    /**
     * The key and app name are fixed, and server mode defaults to ALL, so each test varies only
     * what it asserts on.
     */
    private fun start(environment: Environment, console: LoggingMode, server: LoggingMode = LoggingMode.ALL) =
        LoggingController.initialize(
            FentalinClientConfig(
                apiKey = "fentalin_test",
                appName = "TestApp",
                environment = environment,
                serverLoggingMode = server,
                consoleLoggingMode = console,
            )
        )

    private fun printed(block: () -> Unit): String {
        val out = ByteArrayOutputStream()
        val console = System.out
        // Autoflush pushes each printed line into the buffer before System.out is restored.
        System.setOut(PrintStream(out, true))
        try {
            block()
        } finally {
            // Restoring in finally means a failing block cannot leave output redirected for later
            // tests.
            System.setOut(console)
        }
        // Line separators become "\n" so the expected strings match on every platform.
        return out.toString().replace(System.lineSeparator(), "\n")
    }

    @Test
    fun consoleFollowsModeAndEnvironmentAndErrorsAlwaysPrint() {
        start(Environment.DEVELOPMENT, LoggingMode.DEBUG_ONLY)
        assertEquals("[Fentalin] hello\n", printed { LoggingController.logInfo("hello") })
        start(Environment.STAGING, LoggingMode.DEBUG_ONLY)
        // STAGING with DEBUG_ONLY prints nothing, while DEVELOPMENT with the same mode did print.
        assertEquals("", printed { LoggingController.logWarning("quiet") })
        start(Environment.PRODUCTION, LoggingMode.RELEASE_ONLY)
        assertEquals("[Fentalin] WARN: loud\n", printed { LoggingController.logWarning("loud") })
        start(Environment.LOCAL, LoggingMode.DISABLED)
        // Errors print even with console output DISABLED, and the cause's message follows on a
        // line indented by eight spaces.
        assertEquals(
            "[Fentalin] ERROR: failed\n        why\n",
            printed { LoggingController.logError("failed", IllegalStateException("why")) },
        )
    }

    @Test
    fun sendingFollowsModeAndTheCollectionSwitch() {
        start(Environment.LOCAL, LoggingMode.DISABLED, server = LoggingMode.RELEASE_ONLY)
        assertTrue(LoggingController.isDisabled())
        start(Environment.PRODUCTION, LoggingMode.ALL, server = LoggingMode.RELEASE_ONLY)
        assertTrue(LoggingController.shouldSendToServer())
        // With collection switched off, isDisabled turns true while console printing continues.
        LoggingController.setCollectionEnabled(false)
        assertFalse(LoggingController.shouldSendToServer())
        assertTrue(LoggingController.isDisabled() && LoggingController.shouldPrintToConsole())
        start(Environment.PRODUCTION, LoggingMode.ALL)
        // A fresh initialize turns collection back on.
        assertTrue(LoggingController.isCollectionEnabled())
    }
}
