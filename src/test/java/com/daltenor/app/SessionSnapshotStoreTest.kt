/*
 * Round-trips a session snapshot through SessionSnapshotStore in the app's files directory and
 * checks the result codes of clear and markUserStopped. The tests show MISSING when there is no
 * file, UPDATED when the file changed, and FAILED when the file is present but unreadable. The
 * snapshot fills every field, including a descriptor, so equality after load checks that each
 * field survives.
 */
package com.daltenor.app

import com.daltenor.app.vpnproc.SessionDescriptor
import com.daltenor.app.vpnproc.SessionOrigin
import com.daltenor.app.vpnproc.SessionSnapshot
import com.daltenor.app.vpnproc.SnapshotMutationResult
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class SessionSnapshotStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val snapshot = SessionSnapshot(
        configJson = """{"outbounds":[]}""",
        hydraConfigJson = """{"sub":"x"}""",
        serverIp = "203.0.113.7",
        savedAtMs = 1_700_000_000_000,
        descriptor = SessionDescriptor("node", "global", "sid-1", 1_700_000_000_001, SessionOrigin.HEADLESS),
    )

    @Test
    fun savedSessionLoadsBackAndClearRemovesIt() {
        // Clearing before any save reports MISSING, not a failure.
        assertEquals(SnapshotMutationResult.MISSING, SessionSnapshotStore.clear(app))
        assertTrue(SessionSnapshotStore.save(app, snapshot))
        assertEquals(snapshot, SessionSnapshotStore.load(app))
        // A save leaves no temporary file behind in the directory.
        assertFalse(app.filesDir.listFiles()!!.any { it.name.endsWith(".tmp") })
        assertEquals(SnapshotMutationResult.UPDATED, SessionSnapshotStore.clear(app))
        assertFalse(SessionSnapshotStore.exists(app))
        assertNull(SessionSnapshotStore.load(app))
    }

    @Test
    fun userStoppedMarkKeepsTheSessionAndFailsOnAnUnreadableFile() {
        assertEquals(SnapshotMutationResult.MISSING, SessionSnapshotStore.markUserStopped(app, true))
        assertFalse(SessionSnapshotStore.exists(app)) // no snapshot is made up
        SessionSnapshotStore.save(app, snapshot)
        assertEquals(SnapshotMutationResult.UPDATED, SessionSnapshotStore.markUserStopped(app, true))
        // Only the flag changes; every other field loads back as saved.
        assertEquals(snapshot.copy(userStopped = true), SessionSnapshotStore.load(app))
        assertEquals(SnapshotMutationResult.UPDATED, SessionSnapshotStore.markUserStopped(app, false))
        assertEquals(snapshot, SessionSnapshotStore.load(app))
        // Overwrites the store's own file name with text that is not JSON.
        File(app.filesDir, "core_host_session_snapshot.json").writeText("{not json")
        // An unreadable file loads as null, just like a missing file, but marking it reports
        // FAILED rather than MISSING.
        assertNull(SessionSnapshotStore.load(app))
        assertEquals(SnapshotMutationResult.FAILED, SessionSnapshotStore.markUserStopped(app, true))
    }
}
