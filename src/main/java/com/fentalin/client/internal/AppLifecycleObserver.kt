/*
 * Holds one listener, which must be set beforehand, and notifies it of foreground on start; stop
 * sends nothing.
 */
package com.fentalin.client.internal

public class AppLifecycleObserver {

    private var listener: AppLifecycleListener? = null

    public fun setListener(listener: AppLifecycleListener) {
        this.listener = listener
    }

    public fun start() {
        // Nothing happens if setListener has not run yet.
        listener?.onForeground()
    }

    public fun stop() {}
}
