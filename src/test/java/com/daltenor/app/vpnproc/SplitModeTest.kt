/*
 * Drives split mode, where the core host lives in the `:vpn` process, inside one Robolectric
 * process whose role each test sets. Setup resets the process to the VPN role, zeroes TunShadow's
 * establish count, holds VPN consent and disarms VpnProcessIdleExit; teardown disconnects any
 * bound RemoteCoreHost and resets again. bindRemote registers the control service's binder with
 * the shadow application, so RemoteCoreHost's bind reaches it in-process. call turns the host's
 * callback API into a blocking wait. The tests cover binder reachability, the idle exit's view of
 * binds, and a Dart-side connect that ends with a network change rebuilding the TUN.
 */
package com.daltenor.app.vpnproc

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.daltenor.app.AppTestRunner
import com.daltenor.app.DartSide
import com.daltenor.app.ProcessReset
import com.daltenor.app.ProcessReset.await
import com.daltenor.app.ProcessReset.until
import com.daltenor.app.ProcessRole
import com.daltenor.app.RelayVpnService
import com.daltenor.app.RelayVpnServiceVpnProcess
import com.daltenor.app.TunShadow
import com.daltenor.app.corehost.CoreHostHub
import com.daltenor.app.corehost.CoreHostModeManager
import com.daltenor.app.corehost.RemoteCoreHost
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/** Split mode: the core host in `:vpn` (one Robolectric process, the role set per test). */
@RunWith(AppTestRunner::class)
@Config(shadows = [TunShadow::class])
class SplitModeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controlIntent get() = Intent(app, CoreHostControlService::class.java)
    /**
     * Set only by bindRemote, so teardown disconnects just the host a test actually bound.
     */
    private var remote: RemoteCoreHost? = null

    @Before fun vpnProcess() {
        ProcessReset.freshProcess(ProcessRole.VPN)
        TunShadow.established = 0
        // A null prepare result means VpnService.prepare asks for no consent, which the connect
        // test relies on.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)
        // VpnProcessIdleExit is an object, so its state outlives each test in the same JVM.
        stopIdleExit()
    }

    @After fun tearDown() {
        remote?.let { call(it, "disconnect") }
        stopIdleExit()
        ProcessReset.freshProcess()
    }

    /** No test may let the idle exit's System.exit run: drop its pending check and state. */
    private fun stopIdleExit() {
        val idle = VpnProcessIdleExit
        ReflectionHelpers.callInstanceMethod<Unit>(idle, "cancel")
        ReflectionHelpers.setField(idle, "bound", false)
        ReflectionHelpers.setField(idle, "vpnServiceActive", false)
    }

    /**
     * Null means no exit check is scheduled; non-null means one is waiting.
     */
    private fun idleExitPending() = ReflectionHelpers.getField<Runnable?>(VpnProcessIdleExit, "pending")

    /** The `:vpn` control service, bound the way Android binds it, serving the UI's RemoteCoreHost. */
    private fun bindRemote(): RemoteCoreHost {
        val service = Robolectric.buildService(CoreHostControlService::class.java).create().get()
        // Robolectric does not bind by itself, so onBind is called directly; the VPN role must
        // yield a CoreHostBinder.
        val binder = service.onBind(controlIntent)
        assertTrue(binder is CoreHostBinder)
        // Any bindService to this component now receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, CoreHostControlService::class.java), binder)
        return RemoteCoreHost(app, CoreHostModeManager).also { remote = it }
    }

    private fun call(host: RemoteCoreHost, method: String, args: JSONObject = JSONObject(), payload: ByteArray? = null): JSONObject {
        var reply: JSONObject? = null
        // await polls the captured reply until it is non-null and returns it.
        host.call(method, args, payload, true) { reply = it }
        return await(what = method) { reply }
    }

    @Test
    fun remoteCoreHostReachesTheVpnProcessBinder() {
        val host = bindRemote()
        assertEquals("OK", call(host, "debug.tail").getString("code"))
        var status: JSONObject? = null
        // The result comes back through status for await to collect.
        thread { status = host.fetchStatus(true) }
        val s = await(what = "status") { status }
        assertEquals("split", s.getString("mode"))
        assertEquals("idle", s.getString("state"))
        assertEquals(RelayVpnServiceVpnProcess::class.java, host.vpnServiceClass)
        // Outside :vpn the control service hands out no binder.
        ProcessReset.freshProcess(ProcessRole.UI)
        // Same service, UI role: onBind returns null.
        assertNull(Robolectric.buildService(CoreHostControlService::class.java).create().get().onBind(controlIntent))
    }

    @Test
    fun idleExitIsToldOfBindsAndUnbinds() {
        val service = Robolectric.buildService(CoreHostControlService::class.java).create().get()
        service.onBind(controlIntent)
        assertNull(idleExitPending())
        // Unbinding arms the exit check, and the service stops itself.
        service.onUnbind(controlIntent)
        assertNotNull(idleExitPending())
        assertTrue(shadowOf(service).isStoppedBySelf)
        // A new bind cancels the pending check again.
        service.onBind(controlIntent)
        assertNull(idleExitPending())
    }

    @Test
    fun dartSideConnectsOverTheBinderAndANetworkChangeRecyclesTheSession() {
        val host = bindRemote()
        // The hub's host as CoreHostModeManager's split factory makes it; MainActivity's channel uses it.
        ReflectionHelpers.setStaticField(CoreHostHub::class.java, "host", host)
        val dart = DartSide()
        // connect may start the host; bundle calls then find it bound. Payloads cross through a pipe.
        assertEquals(listOf("INVALID_ARGUMENT", "Config is null"), dart.core("connect", mapOf("payload" to "{}".toByteArray())).let { listOf(it["code"], it["message"]) })
        val bundles = """[{"bundle_id":"split-a","payload_kind":"routing"},{"bundle_id":"split-b","payload_kind":"routing"}]"""
        val loaded = dart.core("bundle.load_many", mapOf("payload" to bundles.toByteArray()))
        // rc 2 matches the two bundles sent, and status_json must name each bundle_id.
        assertEquals(loaded.toString(), listOf("OK", 2), listOf(loaded["code"], loaded["rc"]))
        assertTrue(listOf("split-a", "split-b").all { (loaded["status_json"] as String).contains("\"$it\"") })
        val connected = dart.core("connect", mapOf("payload" to """{"config":"{}"}""".toByteArray()))
        assertEquals(connected.toString(), "OK", connected["code"])
        // Consent is held, so the channel starts the :vpn process's service for this epoch and generation.
        ShadowLooper.idleMainLooper()
        // The bind of the control service is recorded too; the start is the last one.
        val start = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(RelayVpnServiceVpnProcess::class.java.name, start.component!!.className)
        assertEquals(RelayVpnService.ACTION_START, start.action)
        assertEquals((connected["epoch"] as Number).toLong(), start.getLongExtra(RelayVpnService.EXTRA_CORE_EPOCH, 0))
        val generation = (connected["generation"] as Number).toLong()
        assertEquals(generation, start.getLongExtra(RelayVpnService.EXTRA_CORE_GENERATION, 0))
        val svc = Robolectric.buildService(RelayVpnServiceVpnProcess::class.java, start).create()
        // The start command is delivered only after serviceReady is set.
        until(what = "service ready") { ReflectionHelpers.getField<Boolean>(svc.get(), "serviceReady") }
        svc.startCommand(0, 1)
        val controller = CoreHostRuntime.peek()!!.controller
        until(what = "connected") { controller.currentState() == HostState.CONNECTED }
        // The UI, bound to the host, goes to the background.
        var bound: JSONObject? = null
        // This status fetch puts the host in its bound state before the foreground flag changes.
        thread { bound = host.fetchStatus(true) }
        await(what = "bound") { bound }
        host.setUiForeground(false)
        until(what = "background") { !controller.isUiForeground }
        // Android reports the default network through the callback the service registered.
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        fun caps(transport: Int) = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps(NetworkCapabilities.TRANSPORT_WIFI))
        // Network 1 on Wi-Fi, then network 2 on cellular: the default network changes.
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(2), caps(NetworkCapabilities.TRANSPORT_CELLULAR))
        // Advances the main looper past the debounce, so the queued recycle can run.
        ShadowLooper.idleMainLooper(RecyclePolicy.DEBOUNCE_MS, TimeUnit.MILLISECONDS)
        // A count of 2 means the TUN was established a second time after the first connect.
        until(what = "recycled") { TunShadow.established == 2 && controller.currentState() == HostState.CONNECTED }
        // The recycled session runs under a newer generation than the one connect reported.
        assertTrue(controller.currentGeneration() > generation)
    }
}
