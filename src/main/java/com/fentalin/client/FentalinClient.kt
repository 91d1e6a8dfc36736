package com.fentalin.client

import com.fentalin.client.compose.ScreenTracker
import com.fentalin.client.internal.AppLifecycleListener
import com.fentalin.client.internal.AppLifecycleObserver
import com.fentalin.client.internal.AppStateDetector
import com.fentalin.client.internal.DeviceInfo
import com.fentalin.client.internal.DeviceInfoSnapshot
import com.fentalin.client.internal.EnrichedLogEvent
import com.fentalin.client.internal.EventValidator
import com.fentalin.client.internal.FentalinJson
import com.fentalin.client.internal.LogSender
import com.fentalin.client.internal.LogStorage
import com.fentalin.client.internal.LoggingController
import com.fentalin.client.internal.SessionManager
import com.fentalin.client.internal.capture.CaptureDetector
import com.fentalin.client.internal.capture.CaptureType
import com.fentalin.client.internal.currentTimeMillis
import com.fentalin.client.internal.newEventId
import com.fentalin.client.internal.withBackgroundCompletion
import com.fentalin.client.model.LogEvent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

/**
 * Fentalin SDK 진입점.
 *
 * [initialize] creates and joins every part: the logging switches, device info, the persistent
 * queue, sessions, the sender, the lifecycle observer and capture detection. Until then
 * [logEvent] does nothing.
 */
object FentalinClient {

    private val lock = Any()
    private var config: FentalinClientConfig? = null
    private var storage: LogStorage? = null
    private var sender: LogSender? = null
    private var sessionManager: SessionManager? = null
    private var lifecycleObserver: AppLifecycleObserver? = null
    private var captureDetector: CaptureDetector? = null
    private var deviceId: String = ""
    private var userId: String? = null

    /**
     * Saves run one at a time in the order the events were logged, off the caller's thread,
     * which is often the UI thread.
     */
    private var saves: Channel<suspend () -> Unit>? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal val lifecycleListener: AppLifecycleListener = object : AppLifecycleListener {
        override fun onForeground() {
            synchronized(lock) {
                sessionManager?.onForeground()
                ScreenTracker.onAppForeground()
            }
        }

        override fun onBackground() {
            synchronized(lock) {
                sessionManager?.onBackground()
                ScreenTracker.onAppBackground()
            }
            scope.launch { withBackgroundCompletion { flush() } }
        }
    }

    /**
     * Sets up every part from [config]. A second call replaces the parts of the first.
     */
    fun initialize(config: FentalinClientConfig) {
        synchronized(lock) {
            shutdown()
            LoggingController.initialize(config)
            DeviceInfo.initializeVersion(config.appVersionName ?: "unknown", (config.appVersionCode ?: 0).toString())
            val storage = LogStorage()
            this.config = config
            this.storage = storage
            deviceId = storage.getOrCreateDeviceId()
            userId = storage.getUserId()
            sessionManager = SessionManager(config.sessionTimeoutMs)
            sender = LogSender(config, storage).also { it.startAutoFlush() }
            saves = Channel<suspend () -> Unit>(Channel.UNLIMITED).also { channel ->
                scope.launch { for (save in channel) save() }
            }
            lifecycleObserver = AppLifecycleObserver().apply {
                setListener(lifecycleListener)
                start()
            }
            if (config.captureDetectionEnabled) {
                captureDetector = CaptureDetector(::onCapture).also { it.start() }
            }
            AppStateDetector(storage, DeviceInfo.getAppVersionName()).checkAndGetEvent()?.let(::logEvent)
        }
    }

    /**
     * Validates, enriches and queues [event], then asks the sender to flush. Safe to call from
     * any thread.
     */
    fun logEvent(event: LogEvent) {
        val validation = EventValidator.validate(event)
        if (!validation.isValid) {
            LoggingController.logWarning(validation.reason ?: "invalid event")
            return
        }
        if (LoggingController.isDisabled()) return

        synchronized(lock) {
            val config = config ?: return
            val storage = storage ?: return
            val sender = sender ?: return
            val (sessionId, sequenceNumber) = sessionManager?.getSessionInfo() ?: return
            val device = DeviceInfoSnapshot.capture()
            val enriched = EnrichedLogEvent(
                timestamp = currentTimeMillis(),
                eventId = newEventId(),
                appUid = deviceId,
                userId = userId,
                eventName = event.eventName,
                screenName = event.screenName,
                eventType = event.eventType,
                eventAction = event.eventAction,
                componentName = event.componentName,
                objectName = event.objectName,
                objectId = event.objectId,
                objectPosition = event.objectPosition?.toString(),
                eventProperties = event.eventProperties.takeIf { it.isNotEmpty() }
                    ?.let { FentalinJson.instance.encodeToString(it) },
                operatingSystem = device.operatingSystem,
                deviceModel = device.deviceModel,
                appVersionName = DeviceInfo.getAppVersionName(),
                appVersionCode = DeviceInfo.getAppVersionCode(),
                systemLanguage = device.systemLanguage,
                timezone = device.timezone,
                screenResolution = device.screenResolution,
                appName = config.appName,
                platformName = config.platformName?.name ?: DeviceInfo.getPlatformName(),
                environment = config.environment.name,
                sessionId = sessionId,
                sessionSequenceNumber = sequenceNumber,
            )
            saves?.trySend {
                storage.saveLog(enriched)
                sender.flushNow()
            }
        }
    }

    /**
     * Reports the screen now shown; logs screen_view for a new screen and screen_exit for the
     * one left.
     */
    fun onScreenChanged(screenName: String, contentId: String? = null, contentType: String? = null) {
        synchronized(lock) {
            ScreenTracker.onScreenChanged(screenName, contentId, contentType)
        }
    }

    /**
     * Sets the user id carried by later events and keeps it across restarts; null clears it.
     */
    fun setUserId(userId: String?) {
        synchronized(lock) {
            this.userId = userId
            storage?.setUserId(userId)
        }
    }

    fun setCollectionEnabled(enabled: Boolean) {
        LoggingController.setCollectionEnabled(enabled)
    }

    fun isCollectionEnabled(): Boolean = LoggingController.isCollectionEnabled()

    /**
     * Waits until every event logged so far is in the queue, then sends the queue.
     */
    suspend fun flush() {
        val (saves, sender) = synchronized(lock) { saves to sender }
        val queued = CompletableDeferred<Unit>()
        if (saves?.trySend { queued.complete(Unit) }?.isSuccess == true) queued.await()
        sender?.flush()
    }

    /**
     * Sends [jsonPayload] as is to the raw endpoint; true on a 2xx answer.
     */
    suspend fun sendRawLog(jsonPayload: String): Boolean {
        val sender = synchronized(lock) { sender } ?: return false
        return sender.sendRawLog(jsonPayload)
    }

    /**
     * Stops capture detection and the lifecycle observer and closes the sender. Events still
     * being saved stay in the queue for the next start.
     */
    fun shutdown() {
        synchronized(lock) {
            captureDetector?.stop()
            lifecycleObserver?.stop()
            sender?.close()
            saves?.close()
            captureDetector = null
            lifecycleObserver = null
            sender = null
            saves = null
            storage = null
            sessionManager = null
            config = null
        }
    }

    /** The capture detector's callback: logs the capture with the content now shown. */
    internal fun onCapture(type: CaptureType) {
        logEvent(LogEvent.screenCaptured(type.raw, ScreenTracker.currentContentId, ScreenTracker.currentContentType))
    }
}
