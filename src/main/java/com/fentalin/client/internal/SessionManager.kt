package com.fentalin.client.internal

import kotlin.uuid.Uuid

/**
 * Manages session tracking for analytics events.
 *
 * A session represents a period of continuous user activity. Sessions end
 * after a configurable timeout period of inactivity (default: 30 minutes).
 *
 * Each session has a unique ID and a sequence counter that increments
 * with each event logged during the session.
 */
internal class SessionManager(
    private val sessionTimeoutMs: Long = 30 * 60 * 1000L // 30 minutes default
) {
    private var sessionId: String? = null
    private var sequenceNumber: Int = 0
    private var lastActivityTime: Long = 0

    private fun startNewSession(): String {
        val id = Uuid.random().toString()
        sessionId = id
        // The sequence restarts at zero for every new session.
        sequenceNumber = 0
        LoggingController.logInfo("Session started: $id")
        return id
    }

    private fun isSessionExpired(): Boolean {
        // Zero means no activity has been recorded yet, so this never counts as expired.
        if (lastActivityTime == 0L) return false
        // The comparison is strict. With last activity at 1,000,000, a timeout of 1,800,000 and
        // now 2,800,000, the gap equals the timeout and the session continues.
        return currentTimeMillis() - lastActivityTime > sessionTimeoutMs
    }

    /**
     * Get session info for an event.
     * Returns (sessionId, sequenceNumber) and increments the sequence.
     */
    fun getSessionInfo(): Pair<String, Int> {
        val now = currentTimeMillis()

        // Check if we need a new session
        if (sessionId == null || isSessionExpired()) {
            startNewSession()
        }

        // The timestamp is updated only after the expiry check; updating it first would make the
        // gap always zero.
        lastActivityTime = now
        val id = sessionId!!
        // The first event of a session gets 0.
        val seq = sequenceNumber
        sequenceNumber++

        return Pair(id, seq)
    }

    /**
     * Call when the app enters foreground.
     * Starts a new session if the current one has expired and
     * refreshes the session activity timestamp.
     */
    fun onForeground() {
        val now = currentTimeMillis()
        // This never creates a first session; that waits for getSessionInfo.
        if (sessionId != null && isSessionExpired()) {
            startNewSession()
        }
        lastActivityTime = now
    }

    /**
     * Call when the app enters background.
     * Records the time for session timeout calculation.
     */
    fun onBackground() {
        lastActivityTime = currentTimeMillis()
    }

    /**
     * Get the current session ID.
     * Returns null if no session is active.
     */
    fun getCurrentSessionId(): String? = sessionId

    /**
     * Reset the session.
     */
    fun reset() {
        // The next getSessionInfo call starts a fresh session.
        sessionId = null
        sequenceNumber = 0
        lastActivityTime = 0
    }
}
