package com.fentalin.client.internal

/**
 * Callback interface for app lifecycle events.
 *
 * Passed to platform lifecycle observers so they can report app transitions.
 */
public interface AppLifecycleListener {
    /**
     * Called by AppLifecycleObserver.start on the thread that calls start.
     */
    public fun onForeground()
    public fun onBackground()
}
