package com.fentalin.client.internal

import com.russhwolf.settings.Settings
import java.util.prefs.Preferences

/**
 * On desktop [Settings] is backed by java.util.prefs, which refuses a value longer than
 * [Preferences.MAX_VALUE_LENGTH] (8192 chars): a queue of a dozen events. Strings are therefore
 * kept in numbered parts, so that the queue can hold its 1000 events.
 */
internal class ChunkedSettings(private val delegate: Settings) : Settings by delegate {

    override fun putString(key: String, value: String) {
        remove(key)
        var start = 0
        var count = 0
        while (start < value.length) {
            var end = minOf(start + Preferences.MAX_VALUE_LENGTH, value.length)
            // A surrogate pair stays in one part, so that each part is valid text.
            if (end < value.length && value[end - 1].isHighSurrogate()) end--
            delegate.putString("$key.${count++}", value.substring(start, end))
            start = end
        }
        delegate.putInt("$key.parts", count)
    }

    override fun getStringOrNull(key: String): String? {
        val count = delegate.getIntOrNull("$key.parts") ?: return delegate.getStringOrNull(key)
        return (0 until count).joinToString("") { delegate.getString("$key.$it", "") }
    }

    override fun getString(key: String, defaultValue: String): String = getStringOrNull(key) ?: defaultValue

    override fun remove(key: String) {
        repeat(delegate.getInt("$key.parts", 0)) { delegate.remove("$key.$it") }
        delegate.remove("$key.parts")
        delegate.remove(key)
    }
}
