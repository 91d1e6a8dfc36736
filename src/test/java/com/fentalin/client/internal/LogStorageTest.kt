/*
 * Checks that queued events persist across LogStorage instances, with the queue capped at the
 * newest 1000 and removals and the device id shared by every instance.
 */
package com.fentalin.client.internal

import com.fentalin.client.CollectionServer
import kotlinx.coroutines.runBlocking
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

/** An event as the queue keeps it, with only the fields that it needs. */
internal fun queued(eventName: String) =
    EnrichedLogEvent(timestamp = 0, appUid = "device", eventName = eventName, appName = "TestApp")

class LogStorageTest {
    // Clearing storage first keeps events left by other tests out of the counts.
    @BeforeTest
    fun clean() = CollectionServer.clearStorage()

    @Test
    fun queueKeepsTheNewest1000AcrossRestartsWithAStableDeviceId() = runBlocking {
        val storage = LogStorage()
        // Saving e0 through e1000 is 1001 events, so e0 is dropped and e1 becomes the oldest.
        repeat(1001) { storage.saveLog(queued("e$it")) }
        val restarted = LogStorage()
        val logs = restarted.getStoredLogs()
        assertEquals(listOf("e1", "e1000"), listOf(logs.first().eventName, logs.last().eventName))
        assertEquals(1000, restarted.getPendingCount())
        // Removing more than is pending empties the queue, and the count read through the first
        // instance shows both instances use one store.
        restarted.removeLogsByCount(2000)
        assertEquals(0, storage.getPendingCount())
        assertEquals(storage.getOrCreateDeviceId(), restarted.getOrCreateDeviceId())
    }
}
