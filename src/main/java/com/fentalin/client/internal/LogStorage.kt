package com.fentalin.client.internal

import com.russhwolf.settings.Settings
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlin.uuid.Uuid

/**
 * Manages local storage for log events using persistent key-value storage.
 * Uses Settings to persist across app restarts.
 */
internal class LogStorage(
    private val settings: Settings = ChunkedSettings(Settings())
) {
    companion object {
        private const val KEY_DEVICE_ID = "fentalin_client_device_id"
        private const val KEY_USER_ID = "fentalin_client_user_id"
        private const val KEY_LOG_QUEUE = "fentalin_client_log_queue"
        private const val KEY_LAST_VERSION = "fentalin_client_last_version"
        private const val MAX_STORED_LOGS = 1000
    }

    private val queueMutex = Mutex()

    /**
     * Get or create a persistent device ID.
     */
    fun getOrCreateDeviceId(): String {
        // A stored ID is always reused, so the device ID stays stable across restarts.
        val existingId = settings.getStringOrNull(KEY_DEVICE_ID)
        if (existingId != null) {
            return existingId
        }

        // Generate new UUID
        val newId = Uuid.random().toString()
        settings.putString(KEY_DEVICE_ID, newId)
        return newId
    }

    /**
     * Save an enriched log event to storage.
     */
    suspend fun saveLog(event: EnrichedLogEvent) {
        // The mutex serializes each read-modify-write of the queue so concurrent saves and
        // removals do not overwrite each other's result.
        queueMutex.withLock {
            try {
                val currentLogs = readQueue().toMutableList()

                // Enforce max size limit
                while (currentLogs.size >= MAX_STORED_LOGS) {
                    currentLogs.removeAt(0) // Remove oldest log
                }

                currentLogs.add(event)
                writeQueue(currentLogs)
                // The size reported includes the event just added.
                LoggingController.logEventStored(event, currentLogs.size)
            } catch (e: Exception) {
                LoggingController.logError("Failed to save log", e)
            }
        }
    }

    /**
     * Get all stored logs.
     */
    suspend fun getStoredLogs(): List<EnrichedLogEvent> {
        return queueMutex.withLock {
            readQueue()
        }
    }

    /**
     * Remove logs from storage.
     * Removes logs by count from the beginning of the queue.
     */
    suspend fun removeLogsByCount(count: Int) {
        queueMutex.withLock {
            try {
                val currentLogs = readQueue().toMutableList()
                // The count is capped at the queue size, so a larger count empties the queue; zero
                // or a negative count removes nothing.
                repeat(minOf(count, currentLogs.size)) {
                    currentLogs.removeAt(0)
                }
                writeQueue(currentLogs)
            } catch (e: Exception) {
                LoggingController.logError("Failed to remove logs", e)
            }
        }
    }

    /**
     * Read current log queue from storage.
     */
    private fun readQueue(): List<EnrichedLogEvent> {
        return try {
            val logsJson = settings.getStringOrNull(KEY_LOG_QUEUE)
            if (logsJson.isNullOrEmpty()) {
                emptyList()
            } else {
                FentalinJson.instance.decodeFromString<List<EnrichedLogEvent>>(logsJson)
            }
        } catch (e: Exception) {
            // A stored value that fails to decode reads as an empty queue instead of throwing.
            emptyList()
        }
    }

    /**
     * Write log queue to storage.
     */
    private fun writeQueue(logs: List<EnrichedLogEvent>) {
        // The whole queue is stored as one JSON string under one key, so every change rewrites all
        // of it.
        val json = FentalinJson.instance.encodeToString<List<EnrichedLogEvent>>(logs)
        settings.putString(KEY_LOG_QUEUE, json)
    }

    /**
     * Get count of pending logs.
     */
    fun getPendingCount(): Int {
        return try {
            val logsJson = settings.getStringOrNull(KEY_LOG_QUEUE)
            if (logsJson.isNullOrEmpty()) {
                0
            } else {
                FentalinJson.instance.decodeFromString<List<EnrichedLogEvent>>(logsJson).size
            }
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Get last known app version.
     */
    fun getLastAppVersion(): String? {
        return settings.getStringOrNull(KEY_LAST_VERSION)
    }

    /**
     * Save current app version.
     */
    fun saveAppVersion(version: String) {
        settings.putString(KEY_LAST_VERSION, version)
    }

    /**
     * Get the stored user ID.
     */
    fun getUserId(): String? {
        return settings.getStringOrNull(KEY_USER_ID)
    }

    /**
     * Store the user ID, or clear it when null.
     */
    fun setUserId(userId: String?) {
        if (userId != null) {
            settings.putString(KEY_USER_ID, userId)
        } else {
            // Removing the key makes getUserId return null.
            settings.remove(KEY_USER_ID)
        }
    }
}
