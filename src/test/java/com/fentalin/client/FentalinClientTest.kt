/*
 * Tests the client end to end against a CollectionServer: every test clears persisted preferences,
 * starts the client, and checks what reaches the server. Logging and saving are asynchronous, so
 * each check first calls flush, which waits for queued saves before sending. The helpers take
 * exact counts of events. Many tests then assert the server queue is empty, which shows no extra
 * events were sent. The client is a singleton whose screen tracking outlives a test, so
 * enterScreen throws away whatever a screen change sends.
 */
package com.fentalin.client

import com.fentalin.client.internal.LogStorage
import com.fentalin.client.internal.capture.CaptureType
import com.fentalin.client.model.LogEvent
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FentalinClientTest {
    /**
     * Each test has its own server, closed together with the client in stop.
     */
    private val server = CollectionServer()

    /**
     * Clearing preferences before each test makes every start a first start, so start can expect
     * app_first_open.
     */
    @BeforeTest
    fun clean() = CollectionServer.clearStorage()

    @AfterTest
    fun stop() = server.close()

    /** Starts the client and takes the app_first_open event that every first start sends. */
    private fun start(config: FentalinClientConfig = server.config()) = runBlocking {
        FentalinClient.initialize(config)
        FentalinClient.flush()
        assertEquals("app_first_open", server.next()("eventName"))
    }

    private fun flushAndReceive(count: Int) = runBlocking {
        FentalinClient.flush()
        // server.next waits for each event, so count must match what was logged. Surplus events
        // stay queued for the emptiness checks.
        List(count) { server.next() }
    }

    /** Shows [screenName], then forgets what that sent: the exit of the screen an earlier test left open. */
    private fun enterScreen(screenName: String, contentId: String? = null, contentType: String? = null) {
        FentalinClient.onScreenChanged(screenName, contentId, contentType)
        runBlocking { FentalinClient.flush() }
        // Drops the screen_view just sent, and any screen_exit for a screen left open by an
        // earlier test.
        server.events.clear()
    }

    private fun sendAndReceive(vararg events: LogEvent): List<JsonObject> {
        events.forEach(FentalinClient::logEvent)
        return flushAndReceive(events.size)
    }

    @Test
    fun configRefusesBadSettings() {
        // copy runs the constructor again, so each changed value is checked exactly as it would be
        // at creation.
        val good = server.config()
        assertEquals(0, good.copy(maxRetryCount = 0).maxRetryCount)
        assertEquals("https://a.example", good.copy(serverUrl = "https://a.example/").normalizedServerUrl)
        listOf<() -> Any>(
            { good.copy(apiKey = "key") },
            { good.copy(appName = " ") },
            { good.copy(serverUrl = "http://analytics.example") },
            { good.copy(appVersionName = "") },
            { good.copy(appVersionCode = 0) },
            { good.copy(batchSize = 0) },
            { good.copy(maxRetryCount = -1) },
        ).forEach { assertFailsWith<IllegalArgumentException> { it() } }
    }

    @Test
    fun initializeLogsFirstOpenThenUpdateAfterVersionChange() = runBlocking {
        FentalinClient.initialize(server.config())
        FentalinClient.flush()
        val firstOpen = server.next()
        assertEquals("app_first_open", firstOpen("eventName"))
        assertEquals("""{"version":"1.0"}""", firstOpen("eventProperties"))
        // The start-up event is logged during initialize and takes sequence number 0 in the new
        // session.
        assertEquals("0", firstOpen("sessionSequenceNumber"))

        // Storage is kept between the two starts, so the stored version "1.0" is compared with
        // "1.1" and app_updated is logged instead of app_first_open.
        FentalinClient.initialize(server.config(appVersionName = "1.1"))
        FentalinClient.flush()
        val updated = server.next()
        assertEquals("app_updated", updated("eventName"))
        assertEquals("""{"previousVersion":"1.0","currentVersion":"1.1"}""", updated("eventProperties"))
        assertEquals("1.1", updated("appVersionName"))
    }

    @Test
    fun logEventEnrichesAndQueuesInOrderAndDropsInvalidEvents() {
        start()
        // A 101-character name fails validation and is dropped before enrichment. Only the two
        // later events arrive, and the check at the end shows nothing else was sent.
        FentalinClient.logEvent(LogEvent("x".repeat(101)))
        val events = sendAndReceive(
            LogEvent("first", screenName = "home", objectPosition = 2, eventProperties = mapOf("k" to "v")),
            LogEvent("second"),
        )
        assertEquals(listOf("first", "second"), events.map { it("eventName") })
        val first = events[0]
        assertEquals("home", first("screenName"))
        assertEquals("2", first("objectPosition"))
        assertEquals("""{"k":"v"}""", first("eventProperties"))
        assertNull(events[1]("eventProperties"))
        assertEquals("ui", first("logCategory"))
        assertEquals("TestApp", first("appName"))
        assertEquals("DESKTOP", first("platformName"))
        assertEquals("LOCAL", first("environment"))
        assertEquals("1", first("appVersionCode"))
        // A fresh LogStorage reads the same persisted device id that the client put in appUid.
        assertEquals(LogStorage().getOrCreateDeviceId(), first("appUid"))
        assertEquals(events[0]("sessionId"), events[1]("sessionId"))
        // The numbers are 1 and 2 because app_first_open took 0 in this session.
        assertEquals(listOf("1", "2"), events.map { it("sessionSequenceNumber") })
        assertNotEquals(events[0]("eventId"), events[1]("eventId"))
        assertTrue(server.events.isEmpty())
    }

    @Test
    fun screenChangesLogViewAndExitWithDuration() {
        start()
        enterScreen("list")
        // Showing the same screen again with only a new contentId sends nothing: just the exit and
        // view below arrive, and the queue is empty afterwards.
        FentalinClient.onScreenChanged("list", contentId = "c1")
        FentalinClient.onScreenChanged("detail")
        val (exit, view) = flushAndReceive(2)
        assertTrue(server.events.isEmpty())
        assertEquals("screen_exit" to "list", exit("eventName") to exit("screenName"))
        // Only the start of the properties is checked, because the duration depends on timing.
        assertTrue(exit("eventProperties")!!.startsWith("""{"durationMs":"""))
        assertEquals("screen_view" to "detail", view("eventName") to view("screenName"))
    }

    @Test
    fun backgroundExitsScreenAndFlushesAndIdleSessionEnds() {
        start(server.config(sessionTimeoutMs = 50))
        enterScreen("home")
        // The listener is called directly in place of a real lifecycle change. onBackground starts
        // its own flush, so the exit arrives without an explicit flush.
        FentalinClient.lifecycleListener.onBackground()
        val exit = server.next()
        assertEquals("screen_exit" to "home", exit("eventName") to exit("screenName"))

        // 100 ms is longer than the 50 ms session timeout, so coming back to the foreground opens
        // a new session and its first event gets sequence number 0.
        Thread.sleep(100)
        FentalinClient.lifecycleListener.onForeground()
        val (next) = sendAndReceive(LogEvent("after_idle"))
        assertNotEquals(exit("sessionId"), next("sessionId"))
        assertEquals("0", next("sessionSequenceNumber"))
    }

    @Test
    fun captureLogsScreenCapturedWithCurrentContent() {
        start(server.config(captureDetectionEnabled = true))
        enterScreen("player", contentId = "c9", contentType = "video")
        // Called directly, on the same path the capture detector's callback takes.
        FentalinClient.onCapture(CaptureType.RECORDING_START)
        val captured = flushAndReceive(1).single()
        assertEquals("screen_captured", captured("eventName"))
        // The content id and type come from the screen tracker, set by enterScreen just before.
        assertEquals(
            """{"capture_type":"recording_start","content_id":"c9","content_type":"video"}""",
            captured("eventProperties"),
        )
    }

    @Test
    fun userIdIsCarriedKeptAcrossRestartsAndCleared() {
        start()
        FentalinClient.setUserId("u1")
        assertEquals("u1", sendAndReceive(LogEvent("a"))[0]("userId"))
        // Restarting reloads the user id from storage, so "u1" survives.
        FentalinClient.initialize(server.config())
        assertEquals("u1", sendAndReceive(LogEvent("b"))[0]("userId"))
        FentalinClient.setUserId(null)
        assertNull(sendAndReceive(LogEvent("c"))[0]("userId"))
    }

    @Test
    fun collectionSwitchOffStoresAndSendsNothing() = runBlocking {
        start()
        // While collection is off, logEvent returns before anything is queued, so a fresh
        // LogStorage finds no pending events.
        FentalinClient.setCollectionEnabled(false)
        assertFalse(FentalinClient.isCollectionEnabled())
        FentalinClient.logEvent(LogEvent("hidden"))
        FentalinClient.flush()
        assertEquals(0, LogStorage().getPendingCount())
        FentalinClient.setCollectionEnabled(true)
        assertEquals("shown", sendAndReceive(LogEvent("shown"))[0]("eventName"))
        assertTrue(server.events.isEmpty())
    }

    @Test
    fun flushSendsWhatStayedQueuedWhileTheServerFailed() = runBlocking {
        start()
        // With 503 the server records nothing, and with no retries configured the event stays in
        // the persisted queue until the next flush succeeds.
        server.status = 503
        FentalinClient.logEvent(LogEvent("kept"))
        FentalinClient.flush()
        assertEquals(1, LogStorage().getPendingCount())
        server.status = 200
        FentalinClient.flush()
        assertEquals("kept", server.next()("eventName"))
        assertEquals(0, LogStorage().getPendingCount())
    }

    @Test
    fun sendRawLogPostsThePayloadAndTellsSuccess() = runBlocking {
        start()
        assertTrue(FentalinClient.sendRawLog("""{"raw":1}"""))
        assertEquals("""{"raw":1}""", server.rawBodies.poll())
        server.status = 500
        // A 500 answer makes sendRawLog return false.
        assertFalse(FentalinClient.sendRawLog("""{"raw":2}"""))
    }

    @Test
    fun shutdownStopsLoggingAndSending() = runBlocking {
        start()
        // After shutdown the client's parts are null: logEvent returns early, flush has no sender,
        // and sendRawLog gives false.
        FentalinClient.shutdown()
        FentalinClient.logEvent(LogEvent("late"))
        FentalinClient.flush()
        assertEquals(0, LogStorage().getPendingCount())
        assertFalse(FentalinClient.sendRawLog("{}"))
    }
}
