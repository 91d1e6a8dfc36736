package com.fentalin.client.internal

import com.fentalin.client.model.LogEvent

/**
 * Detects app lifecycle state changes by comparing current version against stored version.
 *
 * Tracks installation and update events based on stored version vs. current version.
 * State transitions are persisted to storage for future comparison on the next app startup.
 *
 * Returns null when:
 * - Version is unchanged from last startup (no state transition)
 *
 * @property storage Persistent storage for version tracking.
 * @property currentVersion The current app version string.
 */
internal class AppStateDetector(
    private val storage: LogStorage,
    private val currentVersion: String,
) {
    /**
     * Assesses the current lifecycle state and returns it as an event, or null if no transition occurred.
     *
     * - First run: returns app_first_open event with version
     * - Version changed: returns app_updated event with previous and current version
     * - Same version: returns null
     *
     * State changes are persisted to storage for comparison on the next app startup.
     *
     * @return LogEvent with appropriate type (app_first_open, app_updated) or null if no transition occurred.
     */
    fun checkAndGetEvent(): LogEvent? {
        val lastVersion = storage.getLastAppVersion()

        // Any difference between the strings counts as an update, including a downgrade or a
        // whitespace change.
        return when {
            // First time: version tracking initialized
            lastVersion == null -> {
                // The version is saved before the event is returned, so a later call in the same
                // process returns null even if this event is never logged.
                storage.saveAppVersion(currentVersion)
                LogEvent(
                    eventName = "app_first_open",
                    eventProperties = mapOf("version" to currentVersion),
                )
            }

            // Version changed: app updated
            lastVersion != currentVersion -> {
                // Example: stored "1.2", current "1.3" gives app_updated with previousVersion
                // "1.2", and "1.3" is stored for the next comparison.
                storage.saveAppVersion(currentVersion)
                LogEvent(
                    eventName = "app_updated",
                    eventProperties = mapOf(
                        "previousVersion" to lastVersion,
                        "currentVersion" to currentVersion,
                    ),
                )
            }

            // Same version: no transition (no event)
            else -> null
        }
    }
}
