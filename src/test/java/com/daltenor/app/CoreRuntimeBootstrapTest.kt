/*
 * Checks that ensureCoreInitialized loads the native engine, creates the crash directory under
 * filesDir and initialises the engine with the app's data and crash paths, as reported back by the
 * engine's own runtime status.
 */
package com.daltenor.app

import com.jalvirix.app.RustCore
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/**
 * AppTestRunner leaves RustCore uninstrumented, so its library load really happens.
 */
@RunWith(AppTestRunner::class)
class CoreRuntimeBootstrapTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun ensureCoreInitializedLoadsTheEngineAndInitsItWithTheAppsDirs() {
        // The flag is process-wide and an earlier test of the run may have set it.
        ReflectionHelpers.setStaticField(CoreRuntimeBootstrap::class.java, "coreInitialized", false)
        val crashDir = File(app.filesDir, CoreRuntimeBootstrap.RUST_CRASH_DIR_NAME)
        CoreRuntimeBootstrap.ensureCoreInitialized(app) // throws when the load or init fails
        assertTrue(CoreRuntimeBootstrap.isCoreInitialized())
        assertTrue(crashDir.isDirectory)
        // The status JSON comes from the engine itself, so the paths are checked on the native
        // side and not only in Kotlin.
        val engine = JSONObject(RustCore.queryRuntimeStatus()!!)
        assertTrue(engine.getBoolean("initialised"))
        assertEquals(app.filesDir.absolutePath, engine.getString("data_dir"))
        assertEquals(crashDir.absolutePath, engine.getString("crash_dir"))
    }
}
