package com.daltenor.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import com.jalvirix.app.RustCore
import com.daltenor.app.VpnServiceGenerationGuard.StartDecision
import com.daltenor.app.vpnproc.DataPlaneHost
import com.daltenor.app.vpnproc.VpnProcessIdleExit
import com.daltenor.app.vpnproc.VpnSessionController
import java.net.InetAddress
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

open class RelayVpnService : VpnService(), DataPlaneHost {

    /**
     * A start command received before the core host is ready. Queued in arrival
     * order and drained on the main thread once the host has been prepared.
     */
    data class PendingStart(
        val intent: Intent?,
        val flags: Int,
        val startId: Int,
        val source: VpnServiceStartSource,
    )

    private var mInterface: ParcelFileDescriptor? = null
    /**
     * Local to this instance and set at establish(); isVpnRunning in the companion is set only
     * once the native worker is up.
     */
    private var isRunning = false
    private val startupLock = Any()
    private val startupCommands = ArrayDeque<PendingStart>()
    /**
     * Marks the next stop as intended, so [stopVpn] does not raise a "VPN
     * disconnected" notification. Reset after every [stopVpn].
     */
    private var stoppedByUser = false
    /** Native TUN worker attached via [RustCore.tunStartWithFd]; stopped on teardown. */
    @Volatile private var nativeTunActive = false
    /** PARTIAL WakeLock held while the VPN session is up (foreground service itself
     *  is not enough: under Doze/App Standby the CPU can still stall the user-space
     *  packet pump briefly). Released on teardown / onDestroy. */
    private var wakeLock: PowerManager.WakeLock? = null
    /** Set when `onRevoke()` fires before the service has finished initializing.
     *  The revocation is deferred until ready, then applied once. */
    @Volatile private var pendingRevoke = false
    /**
     * Set once, under startupLock, when the prepared host is attached; never reset.
     */
    @Volatile private var serviceReady = false
    @Volatile private var serviceDestroyed = false
    @Volatile private var foregroundSessionActive = false
    /** Last source seen by `onStartCommand`. */
    @Volatile private var lastStartSource = VpnServiceStartSource.OTHER
    /** Tracks the epoch/generation this service owns. */
    private val generationGuard = VpnServiceGenerationGuard()
    /**
     * Null until the core host is prepared; the controller getter throws until then.
     */
    @Volatile private var controllerRef: VpnSessionController? = null
    private val controller: VpnSessionController
        get() = checkNotNull(controllerRef) { "VPN service core host is not ready" }

    private val mainHandler = Handler(Looper.getMainLooper())

    private val connectivity by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private val defaultNetworkRequest by lazy {
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
    }

    private val defaultNetworkCallback by lazy {
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The system is told about the new network before the subclass hook runs.
                setUnderlyingNetworks(arrayOf(network))
                underlyingNetwork = network
                logDebug("Underlying network available: $network")
                // getNetworkCapabilities can return null, e.g. for a network that has already gone
                // away.
                this@RelayVpnService.onUnderlyingNetwork(network, connectivity.getNetworkCapabilities(network))
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                setUnderlyingNetworks(arrayOf(network))
                underlyingNetwork = network
                this@RelayVpnService.onUnderlyingNetwork(network, networkCapabilities)
            }

            override fun onLost(network: Network) {
                setUnderlyingNetworks(null)
                underlyingNetwork = null
                logDebug("Underlying network lost")
                this@RelayVpnService.onUnderlyingNetwork(null, null)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Paired with onVpnServiceStopped in onDestroy.
        VpnProcessIdleExit.onVpnServiceStarted(this)
        vpnServiceInstance = this
        VpnProcessStartup.prepareService(this) { prepared ->
            if (serviceDestroyed) return@prepareService
            if (prepared == null) {
                NativeDebugLogBridge.e(
                    TAG,
                    "VPN service startup could not prepare its core host",
                )
                stopSelf()
                return@prepareService
            }
            controllerRef = prepared
            prepared.attachDataPlane(this)
            // serviceReady is set and the queue is emptied in the same block that onStartCommand
            // checks under startupLock, so each command is either queued before this drain or
            // handled directly afterwards, and none is lost or run twice. The drained commands run
            // outside the lock.
            val drained = synchronized(startupLock) {
                serviceReady = true
                startupCommands.toList().also { startupCommands.clear() }
            }
            // Commands run in arrival order, and each records its start source before handling, as
            // on the direct path.
            drained.forEach { (intent, flags, startId, source) ->
                controllerRef?.recordServiceStartSource(source.wire)
                handleStartCommand(intent, flags, startId, source)
            }
            // A revoke that arrived during preparation runs after the queued start commands, so it
            // takes effect last and is not undone by a start that was queued earlier.
            if (pendingRevoke) {
                pendingRevoke = false
                handleVpnRevoked()
            }
        }
        logDebug("RelayVpnService onCreate (process=${ProcessRole.current(this).wire})")
    }

    override fun onDestroy() {
        // Set before anything else so that callbacks posted earlier (startup preparation, headless
        // restore, urgent foreground) see it and return instead of acting on a destroyed service.
        serviceDestroyed = true
        super.onDestroy()
        val destroyedGeneration = generationGuard.generationForDestroy()
        vpnServiceInstance = null
        // stopVpn reads controller, which throws until the core host is prepared, so it runs only
        // once serviceReady is set.
        if (serviceReady) stopVpn() // fail-closed: release fds (process only, not core)
        stopForegroundSession()
        controllerRef?.detachDataPlaneHost(this)
        controllerRef?.onServiceDestroyed(destroyedGeneration)
        VpnProcessIdleExit.onVpnServiceStopped(this)
        logDebug("RelayVpnService onDestroy")
    }

    override fun onRevoke() {
        // onRevoke can arrive off the main thread; revocation handling, like the rest of the
        // tunnel state, runs on main.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { handleVpnRevoked() }
            return
        }
        handleVpnRevoked()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val source = VpnServiceStartSourceClassifier.classify(
            action = intent?.action,
            hasIntent = intent != null,
            ownStartAction = ACTION_START,
            alwaysOnAction = VpnService.SERVICE_INTERFACE,
        )
        lastStartSource = source
        NativeDebugLogBridge.i(TAG, "VPN service start source=${source.wire}")
        synchronized(startupLock) {
            // Before the host is ready only ACTION_START enters foreground early. The callback
            // rechecks serviceDestroyed because it may run after onDestroy. Every command is
            // queued and answered START_STICKY.
            if (!serviceReady) {
                if (intent?.action == ACTION_START) {
                    VpnProcessStartup.startForegroundUrgently(applicationContext) {
                        if (!serviceDestroyed) startForegroundSession()
                    }
                }
                startupCommands += PendingStart(intent, flags, startId, source)
                return START_STICKY
            }
        }
        controllerRef?.recordServiceStartSource(source.wire)
        return handleStartCommand(intent, flags, startId, source)
    }

    private fun handleStartCommand(intent: Intent?, flags: Int, startId: Int, source: VpnServiceStartSource): Int {
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                stoppedByUser = true
                // A missing extra counts as true, so the reason defaults to "notification".
                val reason = if (intent.getBooleanExtra(EXTRA_USER_STOPPED, true)) "notification" else "clear"
                // Route the notification disconnect through the controller, like the
                // in-app disconnect path.
                controller.disconnect(
                    requestId = "notification-${SystemClock.elapsedRealtime()}",
                    epochId = null,
                    generation = null,
                    reason = reason,
                ) {}
                // With no tunnel up, this start is finished and the service stops. Otherwise the
                // service stays until a later stopVpn.
                if (!isRunning) {
                    stopSelfResult(startId)
                    return START_NOT_STICKY
                }
                return START_STICKY
            }
            ACTION_START -> {
                // Missing extras read as 0.
                val requestedEpoch = intent.getLongExtra(EXTRA_CORE_EPOCH, 0L)
                val requestedGeneration = intent.getLongExtra(EXTRA_CORE_GENERATION, 0L)
                val sessionController = controller
                val activeEpoch = sessionController.epoch.id
                val activeGeneration = sessionController.currentGeneration()
                val decision = generationGuard.acceptStart(
                    requestedEpoch = requestedEpoch,
                    requestedGeneration = requestedGeneration,
                    activeEpoch = activeEpoch,
                    activeGeneration = activeGeneration,
                )
                try {
                    // Foreground is entered before the decision is acted on, so every ACTION_START
                    // enters foreground, even one that is rejected below. A rejected start leaves
                    // foreground again only when no tunnel is running.
                    if (!startForegroundSession()) {
                        abortVpnStartup("vpn-consent-missing")
                        stopSelfResult(startId)
                        return START_NOT_STICKY
                    }
                    if (decision == StartDecision.REJECT) {
                        NativeDebugLogBridge.d(
                            TAG,
                            "Ignoring stale VPN start: " +
                                "epoch=$requestedEpoch generation=$requestedGeneration " +
                                "active=$activeEpoch/$activeGeneration",
                        )
                        if (!isRunning) {
                            stopForegroundSession()
                            stopSelfResult(startId)
                        }
                        return START_NOT_STICKY
                    }
                    // A DUPLICATE start while no tunnel is up falls through and builds one.
                    if (decision == StartDecision.DUPLICATE && isRunning) {
                        NativeDebugLogBridge.d(TAG, "Ignoring idempotent VPN start for generation=$requestedGeneration")
                        return START_STICKY
                    }
                    // stopService = false keeps the service and its foreground notification, and
                    // notifyDataPlaneDown = false keeps the controller from treating the swap as a
                    // lost tunnel.
                    if (decision == StartDecision.REPLACE_DATA_PLANE) {
                        // Release the current data plane without notifying the core;
                        // startVpn() below builds the replacement interface.
                        stopVpn(stopService = false, notifyDataPlaneDown = false)
                    }
                    logDebug("Starting VPN service")
                    startVpn()
                } catch (cause: Throwable) {
                    NativeDebugLogBridge.e(TAG, "VPN service startup threw", cause)
                    abortVpnStartup("service-start-exception")
                    return START_NOT_STICKY
                }
            }
            ACTION_STOP -> {
                val requestedEpoch = intent.getLongExtra(EXTRA_CORE_EPOCH, 0L)
                val requestedGeneration = intent.getLongExtra(EXTRA_CORE_GENERATION, 0L)
                // A stop that does not match the epoch/generation this service owns is ignored, so
                // a late stop cannot end a newer session.
                if (!generationGuard.acceptStop(requestedEpoch, requestedGeneration)) {
                    NativeDebugLogBridge.d(
                        TAG,
                        "Ignoring stale VPN stop: requested=$requestedEpoch/$requestedGeneration " +
                            "service=${generationGuard.ownedEpoch()}/${generationGuard.ownedGeneration()}",
                    )
                    if (!isRunning) {
                        stopSelfResult(startId)
                        return START_NOT_STICKY
                    }
                    return START_STICKY
                }
                logDebug("Stopping VPN service")
                // Set just before stopVpn so this requested stop posts no disconnect notice.
                stoppedByUser = true
                stopVpn()
            }
            else -> {
                // A null intent or an unrecognised action, including the SERVICE_INTERFACE action,
                // is treated as a headless restore.
                return restoreSessionHeadless(startId, source)
            }
        }
        return START_STICKY
    }

    /**
     * Headless restore: the service was started without an explicit Start/Stop
     * action (e.g. always-on or a system restart). The persisted session is
     * restored through `VpnSessionController.restoreHeadless`; once it reports a
     * generation, the TUN is established on main via the normal `startVpn` path.
     * A failed restore stops the service and posts the disconnect
     * notification, as [shutdownService] does when no tunnel was up.
     */
    private fun restoreSessionHeadless(
        startId: Int,
        source: VpnServiceStartSource,
    ): Int {
        VpnProcessStartup.preflightHeadless(
            applicationContext,
            allowUserStoppedRestore = source == VpnServiceStartSource.ALWAYS_ON,
        ) { preflight ->
            if (serviceDestroyed) return@preflightHeadless
            val snap = preflight.snapshot
            if (snap == null) {
                NativeDebugLogBridge.w(
                    TAG,
                    "Headless start with no persisted session; stopping cleanly",
                )
                // Only always-on starts tell the user to open the app; other headless starts with
                // nothing to restore stop silently.
                if (source == VpnServiceStartSource.ALWAYS_ON) {
                    VpnProcessStartup.submitIo {
                        VpnNotifications.postDropped(
                            applicationContext,
                            "Open the app to connect VPN",
                        )
                    }
                }
                stopSelfResult(startId)
                return@preflightHeadless
            }
            if (preflight.consentMissing) {
                NativeDebugLogBridge.w(
                    TAG,
                    "Headless start: VPN consent missing; user must open the app",
                )
                stopSelfResult(startId)
                return@preflightHeadless
            }
            if (!startForegroundSession()) {
                VpnProcessStartup.postConsentMissing(applicationContext)
                stopSelfResult(startId)
                return@preflightHeadless
            }
            // Wall-clock time is used because savedAtMs is persisted across process restarts. The
            // age is only logged and can be negative if the clock moved back.
            val ageMs = System.currentTimeMillis() - snap.savedAtMs
            NativeDebugLogBridge.i(TAG, "Headless start: restoring session saved ${ageMs}ms ago")
            val sessionController = controller
            sessionController.restoreHeadless(snap) { generation ->
                mainHandler.post {
                    if (serviceDestroyed) return@post
                    if (generation == null) {
                        NativeDebugLogBridge.e(TAG, "Headless start failed; stopping service")
                        stoppedByUser = false // a loss the user can see + retap
                        val wasRunning = isRunning
                        stopVpn()
                        // stopVpn only notifies for a running tunnel; cover the not-running case here.
                        if (!wasRunning) postUnexpectedDisconnectNotification()
                        return@post
                    }
                    // The restored generation is passed as both requested and active, so only the
                    // guard's own ownership state can turn it into a REJECT.
                    if (generationGuard.acceptStart(
                            requestedEpoch = sessionController.epoch.id,
                            requestedGeneration = generation,
                            activeEpoch = sessionController.epoch.id,
                            activeGeneration = generation,
                        ) == StartDecision.REJECT
                    ) {
                        NativeDebugLogBridge.e(
                            TAG,
                            "Headless start: generation $generation rejected",
                        )
                        sessionController.onTunFailed(generation, "headless-rejected")
                        stopVpn()
                        return@post
                    }
                    // A newer generation started while the restore was running is left to
                    // establish through its own path. This callback then returns without touching
                    // the tunnel.
                    if (!sessionController.isGenerationCurrent(generation)) {
                        NativeDebugLogBridge.d(
                            TAG,
                            "Headless start superseded by a newer generation",
                        )
                        return@post
                    }
                    startVpn()
                    if (!isRunning) NativeDebugLogBridge.e(
                        TAG,
                        "Headless start: VPN establish failed",
                    )
                }
            }
        }
        return START_STICKY
    }

    private fun abortVpnStartup(reason: String) {
        // A generation of 0 or less means none is owned and is reported as null.
        val generation = generationGuard.ownedGeneration().takeIf { it > 0 }
        NativeDebugLogBridge.w(TAG, "VPN startup aborted ($reason), generation=$generation")
        stoppedByUser = true
        try {
            stopVpn()
        } catch (cleanupCause: Throwable) {
            NativeDebugLogBridge.w(TAG, "VPN startup cleanup failed: ${cleanupCause.message}", cleanupCause)
        } finally {
            // Always report the data-plane failure to the controller, whatever the
            // reason, so the session does not wait for a timeout.
            isVpnRunning = false
            controller.onTunFailed(generation, reason)
        }
    }

    /**
     * On main, teardown runs inline. Otherwise it is posted to main, and the caller waits up to
     * DATA_PLANE_RELEASE_TIMEOUT_MS (5 s). A false result means the wait timed out; the posted
     * teardown still runs later.
     */
    override fun detachDataPlane(): Boolean {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            stopVpn(stopService = false, notifyDataPlaneDown = false)
            return true
        }
        val released = CountDownLatch(1)
        mainHandler.post {
            try {
                stopVpn(stopService = false, notifyDataPlaneDown = false)
            } finally {
                released.countDown()
            }
        }
        return released.await(DATA_PLANE_RELEASE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * Rebuild the data plane for [generation] on the main thread. This uses the
     * same startVpn() path as the Start action so the foreground notification
     * stays alive.
     */
    override fun establishDataPlane(epoch: Long, generation: Long) {
        // Posted to main, so callers on any thread return before the interface is rebuilt. The
        // generation decision is made when the post runs, not when it is requested.
        mainHandler.post {
            val sessionController = controller
            val decision = generationGuard.acceptStart(
                requestedEpoch = epoch,
                requestedGeneration = generation,
                activeEpoch = sessionController.epoch.id,
                activeGeneration = sessionController.currentGeneration(),
            )
            if (decision == StartDecision.REJECT) {
                NativeDebugLogBridge.w(
                    TAG,
                    "Internal restart for generation $generation rejected",
                )
                sessionController.onTunFailed(generation, "internal-restart-rejected")
                return@post
            }
            if (decision == StartDecision.REPLACE_DATA_PLANE) {
                stopVpn(stopService = false, notifyDataPlaneDown = false)
            }
            // Checked after a REPLACE teardown, so with consent missing the old data plane is
            // already released. The full stop below also leaves foreground.
            if (!ensureForegroundForDataPlane()) {
                NativeDebugLogBridge.w(
                    TAG,
                    "Network rebuild refused: VPN consent is missing",
                )
                // Marked as intended so stopVpn posts no disconnect notice; the consent-missing
                // notice is posted instead.
                stoppedByUser = true
                VpnProcessStartup.postConsentMissing(applicationContext)
                stopVpn()
                sessionController.onTunFailed(generation, "vpn-consent-missing")
                return@post
            }
            startVpn()
        }
    }

    override fun shutdownService(unexpected: Boolean) {
        mainHandler.post {
            // An expected shutdown counts as intended (no disconnect notice); an unexpected one
            // lets stopVpn post it when a tunnel was up.
            stoppedByUser = !unexpected
            val wasRunning = isRunning
            stopVpn()
            // stopVpn only notifies for a running tunnel; cover the not-running case here.
            if (unexpected && !wasRunning) {
                postUnexpectedDisconnectNotification()
            }
        }
    }

    /** Re-enter foreground only immediately before the data plane is rebuilt. */
    private fun ensureForegroundForDataPlane(): Boolean {
        if (!VpnProcessStartup.hasVpnConsent(this)) return false
        // Already in foreground means no second startForeground call.
        return foregroundSessionActive || startForegroundSession()
    }

    open fun onUnderlyingNetwork(network: Network?, capabilities: NetworkCapabilities?) = Unit

    /**
     * Runs on the main thread: establishes the VPN interface, detaches the fd
     * and starts the native TUN worker, unless already running.
     */
    private fun startVpn() {
        if (isRunning) {
            logDebug("VPN already running")
            return
        }

        setupService()
    }

    private fun stopForegroundSession() {
        foregroundSessionActive = false
        // true also removes the foreground notification.
        stopForeground(true)
    }

    /**
     * Tear down the data plane.
     *
     * `stopService` distinguishes a full shutdown (`true`: also leaves the
     * foreground state and stops the service) from a data-plane-only rebuild
     * (`false`). `notifyDataPlaneDown` reports the loss to the controller via
     * `onDataPlaneDown`; a controller-initiated [detachDataPlane] passes `false`.
     */
    private fun stopVpn(stopService: Boolean = true, notifyDataPlaneDown: Boolean = true) {
        // Release the wake lock first (cheap, no-JNI) so the CPU can sleep again
        // even if the heavier teardown below throws.
        releaseWakeLock()

        // Registration happens only on P and above, so it is undone only there. Unregistering a
        // callback that is not registered throws IllegalArgumentException, which is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try { connectivity.unregisterNetworkCallback(defaultNetworkCallback) } catch (_: Exception) {}
        }

        // Close an interface fd still owned here (one never handed to the native worker).
        val currentInterface = mInterface
        // After a successful detachFd, mInterface is null, so an fd handed to the native worker is
        // not closed here.
        if (currentInterface != null) {
            try { currentInterface.close() } catch (_: Throwable) {}
        }

        try {
            // Snapshot before isRunning is cleared: losing a running tunnel that
            // was not stopped on purpose triggers the disconnect notification below.
            val wasDataPlaneUp = isRunning && !stoppedByUser
            try {
                isRunning = false
                isVpnRunning = false
                resetTrafficStats()

                if (notifyDataPlaneDown) {
                    controller.onDataPlaneDown(generationGuard.ownedGeneration())
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    setUnderlyingNetworks(null)
                }

                // Stop the native TUN worker, which owns the detached fd.
                if (nativeTunActive) {
                    try { RustCore.tunStop() } catch (cause: Throwable) {
                        NativeDebugLogBridge.w(TAG, "RustCore.tunStop failed: ${cause.message}", cause)
                    }
                    nativeTunActive = false
                }

                // Cleared here, so configureVpnService does not close an fd again.
                mInterface = null
                if (stopService) {
                    // Full teardown: leave the foreground state and stop the service.
                    stopForegroundSession()
                    stopSelf()
                }
                if (wasDataPlaneUp && stopService) {
                    // A running tunnel went down without a deliberate stop — warn the user.
                    postUnexpectedDisconnectNotification()
                }
                logDebug("VPN stopped")
            } catch (e: Exception) {
                NativeDebugLogBridge.e(TAG, "Error stopping VPN", e)
            }
        } finally {
            // The reset sits in finally, so a stoppedByUser mark covers exactly one stopVpn call,
            // including one that throws.
            stoppedByUser = false
        }
    }

    private fun postUnexpectedDisconnectNotification() {
        VpnProcessStartup.submitIo {
            VpnNotifications.postDropped(applicationContext)
        }
    }

    private fun handleVpnRevoked() {
        if (!serviceReady) {
            pendingRevoke = true
            return
        }
        // A generation of 0 or less means none is owned and is reported as null.
        val generation = generationGuard.ownedGeneration().takeIf { it > 0 }
        stopVpn()
        controller.onRevoked(generation)
        NativeDebugLogBridge.w(TAG, "VPN permission revoked, core stop requested")
    }

    private fun configurePlatformFeatures(builder: Builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // The request requires NOT_VPN, so the callback only reports real networks and the
                // tunnel is never set as its own underlying network. A second registration of the
                // same callback throws and is only logged; stopVpn unregisters it first.
                connectivity.requestNetwork(
                    defaultNetworkRequest,
                    defaultNetworkCallback,
                )
            } catch (e: Exception) {
                NativeDebugLogBridge.e(TAG, "Failed to request default network", e)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
    }

    private fun configureVpnService(): Boolean {
        val builder = Builder()

        configureNetworkSettings(builder)
        configurePerAppProxy(builder)

        // Close the previous VPN fd before establishing the new interface.
        try { mInterface?.close() } catch (_: Exception) {}
        configurePlatformFeatures(builder)

        return try {
            // establish() returns null when the app is not prepared or consent was revoked; that
            // is treated as a failure like any thrown exception.
            mInterface = builder.establish() ?: throw IllegalStateException("VpnService.Builder.establish() returned null")
            // isRunning is set here, before the native worker starts; isVpnRunning is set only
            // after it starts.
            isRunning = true
            logDebug("VPN interface established successfully")
            true
        } catch (e: Exception) {
            NativeDebugLogBridge.e(TAG, "Failed to establish VPN interface", e)
            false
        }
    }

    private fun configureNetworkSettings(builder: Builder) {
        builder.setMtu(VPN_MTU)

        // IPv4
        builder.addAddress(VPN_ADDRESS, 30) // VPN virtual IP
        val serverIp = controller.serverIp
        // A missing server IP, or one that is not a dotted IPv4 literal (e.g. a hostname), gets a
        // plain default route with no exclusion.
        if (serverIp != null && isValidIpv4(serverIp)) {
            // Keep the server IP off the tunnel: on API 33+ by excluding its route,
            // below that with split routes plus protect().
            logDebug("Configuring split routes to exclude server: $serverIp")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33+: route everything, exclude server IP
                builder.addRoute("0.0.0.0", 0)
                try {
                    val inetAddress = InetAddress.getByName(serverIp)
                    // A /32 prefix excludes exactly that one host.
                    val routePrefix = IpPrefix(inetAddress, 32)
                    builder.excludeRoute(routePrefix)
                    logDebug("Excluded server IP from VPN: $serverIp")
                } catch (e: Exception) {
                    NativeDebugLogBridge.w(TAG, "Failed to exclude route for $serverIp: ${e.message}", e)
                }
            } else {
                // API < 33: VpnService.Builder has no excludeRoute(). Split routes
                // 0/1 and 128/1 cover all IPv4 traffic; the server IP bypass is
                // handled by protect() on the daemon's outbound sockets.
                builder.addRoute("0.0.0.0", 1)
                builder.addRoute("128.0.0.0", 1)
                logDebug("Using split routes 0/1+128/1 (API < 33), server bypass via protectSocket()")
            }
        } else {
            builder.addRoute("0.0.0.0", 0)
        }

        // IPv6: ULA address on the interface and all IPv6 traffic into the tunnel.
        builder.addAddress(VPN_ADDRESS_V6, VPN_PREFIX_V6)
        builder.addRoute("::", 0) // Route all IPv6 through VPN

        // DNS servers — captured by the native TUN DNS interceptor.
        configureDnsServers(builder)

        builder.setSession(getString(R.string.app_name))
    }

    private fun configurePerAppProxy(builder: Builder) {
        // Disallow ourselves from VPN to avoid routing loop.
        try {
            // Throws if the package name is not installed; the failure is logged and the interface
            // is still built.
            builder.addDisallowedApplication(packageName)
            logDebug("Disallowed self package: $packageName")
        } catch (e: Exception) {
            NativeDebugLogBridge.w(TAG, "Failed to configure per-app proxy: ${e.message}", e)
        }
    }

    /**
     * Configure the VPN DNS server. Queries to it are captured by the native TUN
     * DNS interceptor.
     */
    private fun configureDnsServers(builder: Builder) {
        // 198.18.0.2 lies in the reserved 198.18.0.0/15 benchmarking range, so it
        // does not collide with real hosts.
        val dnsIp = "198.18.0.2"
        try {
            builder.addDnsServer(dnsIp)
            logDebug("Added VPN DNS server: $dnsIp (captured by Rust native TUN DNS interceptor)")
        } catch (e: Exception) {
            NativeDebugLogBridge.w(TAG, "Failed to add VPN DNS server $dnsIp: ${e.message}", e)
        }
    }

    /// Simple IPv4 validation.
    private fun isValidIpv4(ip: String): Boolean {
        return try {
            // "1.2.3." splits into four parts with an empty last one, which fails toIntOrNull and
            // is rejected.
            val parts = ip.split(".")
            if (parts.size != 4) return false
            parts.all { part ->
                val num = part.toIntOrNull()
                num != null && num in 0..255
            }
        } catch (e: Exception) {
            false
        }
    }

    private fun setupService() {
        // A non-null intent means the user has not granted VPN consent; nothing is built then.
        val permissionIntent = prepare(this)
        if (permissionIntent != null) {
            NativeDebugLogBridge.e(TAG, "VPN permission not granted")
            abortVpnStartup("permission-not-granted")
            return
        }

        if (!configureVpnService()) {
            NativeDebugLogBridge.e(TAG, "Failed to configure VPN service")
            abortVpnStartup("configure-vpn-failed")
            return
        }

        // Start native TUN fd loop (RustCore JNI) after TUN is established.
        if (!startNativeTun()) {
            NativeDebugLogBridge.e(TAG, "Failed to start native TUN fd loop")
            abortVpnStartup("native-tun-start-failed")
            return
        }

        // Set only after the native worker has started, so isVpnRunning implies a live TUN loop.
        isVpnRunning = true
        resetTrafficStats()

        // Data plane established — report the generation this service owns.
        controller.onTunEstablished(generation = generationGuard.ownedGeneration())
    }

    /**
     * Enter the VPN foreground state. Requires VPN consent; returns false when
     * consent is missing or startForeground fails.
     */
    private fun startForegroundSession(): Boolean {
        // Consent is checked first, so without it startForeground is never attempted.
        if (!VpnProcessStartup.hasVpnConsent(this)) {
            NativeDebugLogBridge.w(
                TAG,
                "Cannot enter VPN foreground: consent is missing",
            )
            return false
        }
        return try {
            val notification = VpnNotifications.foreground(this, disconnectPendingIntent())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14 requires a declared foreground service type.
                startForeground(
                    VpnNotifications.NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED,
                )
            } else {
                startForeground(VpnNotifications.NOTIFICATION_ID, notification)
            }
            foregroundSessionActive = true
            true
        } catch (cause: Throwable) {
            NativeDebugLogBridge.e(
                TAG,
                "Cannot enter VPN foreground: ${cause.message}",
                cause,
            )
            false
        }
    }

    /** Build the VPN disconnect action PendingIntent for the foreground notification. */
    private fun disconnectPendingIntent(): PendingIntent {
        // javaClass is the runtime class, so a subclass receives its own disconnect intents.
        val intent = Intent(this, javaClass).apply { action = ACTION_DISCONNECT }
        // A fixed request code with FLAG_UPDATE_CURRENT reuses the same PendingIntent across
        // foreground restarts instead of creating new ones.
        return PendingIntent.getService(
            this,
            /* requestCode = */ 1,
            intent,
            /* flags = */ PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Detach the fd from VpnService.Builder and hand it to the native TUN worker
     * via [RustCore.tunStartWithFd]. After this call the fd is owned by Rust.
     * Returns true if the worker was started.
     */
    private fun startNativeTun(): Boolean {
        val vpnInterface = mInterface ?: run {
            NativeDebugLogBridge.e(TAG, "VPN interface not available")
            return false
        }
        // Must be running before calling into native
        if (!RustCore.isRunning()) {
            // Never hand the fd to a non-running engine.
            NativeDebugLogBridge.e(
                TAG,
                "Rust core not running; refuse to start TUN (would pass fd to dead engine)",
            )
            return false
        }

        val rawFd = try {
            // After detachFd the ParcelFileDescriptor no longer owns the fd; the raw int is the
            // only handle left.
            vpnInterface.detachFd()
        } catch (e: Exception) {
            NativeDebugLogBridge.e(TAG, "detachFd() failed", e)
            return false
        }
        // Ownership of rawFd has transferred to RustCore from this point.
        // mInterface must NOT be closed again — detachFd already invalidated it.
        mInterface = null

        // A throw from the native start is treated as a failed start.
        val startRc = try {
            RustCore.tunStartWithFd(rawFd)
        } catch (t: Throwable) {
            NativeDebugLogBridge.e(TAG, "RustCore.tunStartWithFd threw", t)
            -1
        }
        // 0 is success; a throw is mapped to -1. On failure mInterface and nativeTunActive are
        // already clear, so the later stopVpn neither closes this fd nor calls tunStop.
        if (startRc != 0) {
            NativeDebugLogBridge.e(
                TAG,
                "nativeTunStartWithFd failed (rc=$startRc); core lastError=${RustCore.lastError()}",
            )
            return false
        }
        nativeTunActive = true
        // The wake lock is taken only once the worker is running, so a failed start never holds
        // it.
        acquireWakeLock()
        logDebug("Native TUN fd loop started (fd=$rawFd)")
        return true
    }

    /** Acquire a PARTIAL WakeLock for the tunnel session (idempotent). */
    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "JalviRix:vpn",
            ).apply {
                // Not reference counted, so one release() frees it however many times acquire()
                // ran. It is acquired without a timeout and held until releaseWakeLock.
                setReferenceCounted(false)
                acquire()
            }
            logDebug("WakeLock acquired (PARTIAL — keeps user-space packet pump alive in Doze)")
        } catch (e: Exception) {
            NativeDebugLogBridge.w(TAG, "acquireWakeLock failed: ${e.message}", e)
        }
    }

    /** Release the WakeLock if held (idempotent). */
    private fun releaseWakeLock() {
        val lock = wakeLock ?: return
        // Cleared before release, so a release that throws is not retried and the next session
        // creates a fresh lock.
        wakeLock = null
        try {
            if (lock.isHeld) lock.release()
            logDebug("WakeLock released")
        } catch (e: Exception) {
            NativeDebugLogBridge.w(TAG, "releaseWakeLock failed: ${e.message}", e)
        }
    }

    companion object {
        private const val TAG = "JalviRix"
        private const val VPN_MTU = 1450
        private const val VPN_ADDRESS = "10.0.0.2"
        // IPv6 ULA address for VPN dual-stack. fd00::/8 is reserved for ULA
        // (unique local addresses) and won't conflict with real IPv6 networks.
        private const val VPN_ADDRESS_V6 = "fd00:1:fd00:1::2"
        /**
         * A /126 holds four addresses, fd00:1:fd00:1:: to fd00:1:fd00:1::3.
         */
        private const val VPN_PREFIX_V6 = 126

        // VPN service running state (static so other components can check)
        @Volatile
        private var isVpnRunning = false

        @Volatile
        private var vpnServiceInstance: RelayVpnService? = null

        private const val DATA_PLANE_RELEASE_TIMEOUT_MS = 5_000L

        const val ACTION_START = "com.daltenor.app.VPN_START"
        const val ACTION_STOP = "com.daltenor.app.VPN_STOP"

        // Action posted by the foreground notification's Disconnect action (see
        // [disconnectPendingIntent]). Routed to the controller's disconnect.
        const val ACTION_DISCONNECT = "com.daltenor.app.VPN_DISCONNECT"

        /** Epoch/generation carried by Start/Stop intents. These intents are
         *  same-application service control messages. */
        const val EXTRA_CORE_EPOCH = "core_epoch"
        const val EXTRA_CORE_GENERATION = "core_generation"

        /**
         * Flag on [ACTION_DISCONNECT]: `true` (the default) reports the disconnect
         * reason as "notification", `false` as "clear".
         */
        const val EXTRA_USER_STOPPED = "user_stopped"

        // Debug logging helper - logs in debuggable builds or when log capture is on
        internal fun logDebug(message: String) {
            // A null instance yields flags 0 (not debuggable), so only the capture setting
            // decides.
            if ((vpnServiceInstance?.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
                NativeDebugLogBridge.d(TAG, message)
            } else if (NativeDebugLogBridge.isCaptureEnabled()) {
                // Mirror JVM log lines into the capture when developer log capture is on.
                NativeDebugLogBridge.d(TAG, message)
            }
        }

        @Volatile
        private var lastTxBytes: Long = 0

        @Volatile
        private var lastRxBytes: Long = 0

        @Volatile
        private var lastStatsTime: Long = 0

        /** Sentinel sampling runs on a single daemon thread every 90 seconds. */
        private const val SAMPLING_INTERVAL_MS = 90_000L
        private val sentinelScheduler: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, "sentinel-sampler").apply { isDaemon = true }
            }
        private var sentinelSamplingTask: ScheduledFuture<*>? = null
        private var sentinelSamplingGeneration: Long = 0

        /** The underlying (non-VPN) network, used with bindSocket() to protect
         *  daemon connections from the VPN tunnel. */
        @Volatile
        internal var underlyingNetwork: Network? = null

        fun isVpnRunning(): Boolean = isVpnRunning

        /**
         * Protect a socket from VPN routing.
         * This prevents routing loops when split routes (0/1 + 128/1) are used.
         *
         * Also explicitly binds the socket to the underlying (non-VPN) network
         * via Network.bindSocket() to ensure it never routes through the tun
         * interface, even if protect() silently fails in edge cases.
         */
        @JvmStatic
        @Synchronized
        fun protectSocket(fd: Int): Boolean {
            val service = vpnServiceInstance
            if (service == null) {
                // No VPN active → direct connection, no protect needed.
                // Return true so connect() is not blocked.
                NativeDebugLogBridge.d(TAG, "protectSocket($fd) skipped: no VPN service (direct mode)")
                return true
            }
            return try {
                val network = underlyingNetwork
                logDebug("protectSocket($fd) underlyingNetwork=$network")

                // Step 1: VpnService.protect() — adds socket to VPN bypass set.
                val protectResult = service.protect(fd)
                logDebug("protectSocket($fd) protect()=$protectResult")

                // Step 2: Explicitly bind to underlying network (API 23+).
                // This is a stronger guarantee — even if protect() fails,
                // the socket will always route through the real network interface.
                var bound = false
                // Without an underlying network, or below API 23, only protect() decides the
                // result.
                if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        // adoptFd takes ownership without duplicating the fd, so
                        // bindSocket binds the caller's original fd; detachFd() then
                        // hands it back unclosed.
                        val pfd = android.os.ParcelFileDescriptor.adoptFd(fd)
                        try {
                            network.bindSocket(pfd.fileDescriptor)
                            logDebug("protectSocket($fd) bindSocket() succeeded")
                            bound = true
                        } finally {
                            // detachFd() releases WITHOUT closing, so the caller's fd
                            // stays open.
                            pfd.detachFd()
                        }
                    } catch (e: Exception) {
                        NativeDebugLogBridge.w(TAG, "protectSocket($fd) bindSocket() failed: ${e.message}", e)
                        // Don't fail the whole operation — protect() may have succeeded
                    }
                }

                // Return true if either protect() or bindSocket() succeeded.
                // Only return false if protect() explicitly failed AND bindSocket() failed.
                protectResult || bound
            } catch (e: Exception) {
                // If VpnService has its own protect() and it throws, catch here
                NativeDebugLogBridge.e(TAG, "protectSocket($fd) error: ${e.message}", e)
                false
            }
        }

        /**
         * Query current speed from TUN stats (byte deltas).
         */
        @JvmStatic
        fun querySpeed(): Pair<Double, Double> {
            // Reports zero while no native TUN is running, so stale counters never show as speed.
            if (!isVpnRunning()) return 0.0 to 0.0

            val (txBytes, rxBytes) = readTunStats() ?: return 0.0 to 0.0
            return sampleSpeed(txBytes, rxBytes, SystemClock.elapsedRealtime())
        }

        /**
         * Reset traffic statistics baseline.
         * Call at the beginning of each VPN session to avoid initial burst.
         */
        @JvmStatic
        fun resetTrafficStats() {
            lastTxBytes = 0
            lastRxBytes = 0
            lastStatsTime = 0
        }

        /**
         * Also written internally by setupService, stopVpn and abortVpnStartup; a value set here
         * is replaced on the next change of tunnel state.
         */
        fun setVpnRunning(running: Boolean) {
            isVpnRunning = running
        }

        /**
         * Activate sentinel sampling for the given generation.
         *
         * Refreshes native memory immediately, then again every 90 seconds on the
         * sampler thread. Sampling failures are ignored; the next tick retries.
         * [stopSentinelSampling] only stops sampling for the same generation.
         */
        @Synchronized
        fun startSentinelSampling(context: Context, generation: Long) {
            // cancel(false) lets a tick that is already running finish; only future ticks are
            // dropped.
            sentinelSamplingTask?.cancel(false)
            sentinelSamplingGeneration = generation
            // The token is read once per start and reused by every tick of this schedule.
            val samplingToken = NativeSignalWatchdog.currentSamplingToken()
            val appContext = context.applicationContext
            // Prime an initial reading so the cached value is fresh as soon as TUN
            // comes up, rather than only after the first 90s tick.
            try { NativeSignalWatchdog.refreshNativeMemory(appContext, samplingToken) } catch (_: Throwable) {}
            // Failures are swallowed inside the task because an exception escaping a
            // scheduleWithFixedDelay task stops all later runs.
            sentinelSamplingTask = sentinelScheduler.scheduleWithFixedDelay(
                {
                    try {
                        NativeSignalWatchdog.refreshNativeMemory(appContext, samplingToken)
                    } catch (_: Throwable) {}
                },
                /* initialDelay = */ SAMPLING_INTERVAL_MS,
                /* delay = */ SAMPLING_INTERVAL_MS,
                TimeUnit.MILLISECONDS,
            )
        }

        /**
         * Stop sentinel sampling if [generation] is the one being sampled.
         * Safe to call when not sampling.
         */
        @Synchronized
        fun stopSentinelSampling(generation: Long) {
            // A stop for an older generation leaves a newer generation's sampling running.
            if (generation != sentinelSamplingGeneration) return
            sentinelSamplingTask?.cancel(false)
            sentinelSamplingTask = null
            sentinelSamplingGeneration = 0
        }

        /**
         * Calculate bytes/sec for TX and RX from the delta against the previous sample.
         */
        internal fun sampleSpeed(txBytes: Long, rxBytes: Long, nowMs: Long): Pair<Double, Double> {
            // lastStatsTime == 0 marks a fresh baseline (set by resetTrafficStats). The first
            // sample only records counters and reports zero.
            if (lastStatsTime == 0L) {
                lastTxBytes = txBytes
                lastRxBytes = rxBytes
                lastStatsTime = nowMs
                return 0.0 to 0.0
            }

            // Example: previous sample at 10_000 ms with tx 1_000_000, now 12_000 ms with tx
            // 1_500_000 gives dtSec = 2.0 and 250_000 bytes/s.
            val dtSec = (nowMs - lastStatsTime) / 1000.0
            // Two samples in the same millisecond give dtSec 0; the baseline moves forward and
            // zero is reported instead of dividing by zero.
            if (dtSec <= 0.0) {
                lastTxBytes = txBytes
                lastRxBytes = rxBytes
                lastStatsTime = nowMs
                return 0.0 to 0.0
            }

            // Counters can drop when a new tun interface replaces the old one; a negative delta is
            // reported as 0 rather than as negative speed.
            val dTx = (txBytes - lastTxBytes).coerceAtLeast(0L)
            val dRx = (rxBytes - lastRxBytes).coerceAtLeast(0L)

            lastTxBytes = txBytes
            lastRxBytes = rxBytes
            lastStatsTime = nowMs

            return (dTx / dtSec) to (dRx / dtSec)
        }

        // Read the tun interface byte counters from /proc/net/dev as (tx, rx);
        // fall back to per-UID totals from TrafficStats when none are found.
        private fun readTunStats(): Pair<Long, Long>? {
            try {
                val file = java.io.File("/proc/net/dev")
                if (file.exists()) {
                    for (line in file.readLines()) {
                        val trimmed = line.trim()
                        // The first tun* line with enough fields wins; other tun interfaces are
                        // not summed.
                        if (!trimmed.startsWith("tun")) continue
                        val idx = trimmed.indexOf(':')
                        if (idx < 0) continue
                        val parts = trimmed.substring(idx + 1).trim().split(Regex("\\s+"))
                        // field 0 = rx_bytes, field 8 = tx_bytes
                        if (parts.size >= 9) {
                            val rx = parts[0].toLongOrNull() ?: 0L
                            val tx = parts[8].toLongOrNull() ?: 0L
                            return tx to rx
                        }
                    }
                }
            } catch (e: Exception) {
                NativeDebugLogBridge.w(TAG, "Failed to read /proc/net/dev: ${e.message}", e)
            }
            // Fallback: per-UID byte counts (all of this app's traffic). TrafficStats
            // returns -1 when unsupported; report no stats then.
            val uid = android.os.Process.myUid()
            // These are totals for the whole UID, so tunnel and non-tunnel traffic of this app are
            // mixed in the fallback.
            val txTotal = android.net.TrafficStats.getUidTxBytes(uid)
            val rxTotal = android.net.TrafficStats.getUidRxBytes(uid)
            // Only the tx value is checked for -1; when it is valid, both totals are returned as
            // read.
            if (txTotal == -1L) return null
            return txTotal to rxTotal
        }
    }
}
