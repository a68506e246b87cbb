package com.daltenor.app.corehost

import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import android.os.SystemClock

import com.daltenor.app.NativeDebugLogBridge
import com.daltenor.app.ProcessRole
import com.daltenor.app.RelayVpnServiceVpnProcess
import com.daltenor.app.vpnproc.CoreHostControlService
import com.daltenor.app.vpnproc.LastStopFile

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * [CoreHost] over the cross-process `:vpn` host ([CoreHostControlService]): a bound
 * ServiceConnection + [ICoreHost] AIDL interface. One sender thread keeps calls
 * in issue order; binder death or an unresponsive host triggers recovery.
 */
class RemoteCoreHost(context: Context, private val policy: Policy) : CoreHost {
    /** Owner-side reactions to host lifecycle events. */
    interface Policy {
        fun onHello(jniAbi: Int)
        fun onBindResult(ok: Boolean)
        fun onHostDied(pid: Int, epoch: Long, sessionActive: Boolean)
        /** The host died while the UI was in the background, so no recovery
         *  was attempted. */
        fun onHostLostWhileBackground()
    }

    override val mode = CoreHostMode.SPLIT.wire
    /** The VPN service class of the :vpn process. */
    override val vpnServiceClass: Class<out Service> = RelayVpnServiceVpnProcess::class.java

    /**
     * Up to 4 synchronous binder queries run at once. Further ones fail instead of queuing.
     */
    private val sync = BoundedCallPool("corehost-sync", SYNC_THREADS)
    private val app = context.applicationContext
    // One sender thread keeps calls in issue order; recovery releases deferred
    // connects onto it.
    private val sender = Executors.newSingleThreadExecutor { r ->
        Thread(r, "corehost-sender").apply { isDaemon = true }
    }
    // Death recovery runs off the sender so its binder waits don't block calls.
    private val recoveryThread = Executors.newSingleThreadExecutor { r ->
        Thread(r, "corehost-recovery").apply { isDaemon = true }
    }
    // Payload pipe writers; when all are busy a payload call fails instead of
    // queuing behind a blocked writer.
    private val pipeWriters = ThreadPoolExecutor(
        0, PIPE_WRITER_THREADS, 30L, TimeUnit.SECONDS, SynchronousQueue(),
        { r -> Thread(r, "corehost-pipe").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy()
    )
    // A dedicated thread owns call timeouts and the idle unbind timer.
    private val timerThread = HandlerThread("corehost-ui-timer").apply { start() }
    private val timers = Handler(timerThread.looper)
    private val bindLock = Any()

    @Volatile private var service: ICoreHost? = null
    @Volatile private var binder: IBinder? = null
    @Volatile private var connection: ServiceConnection? = null
    @Volatile private var eventListener: ((JSONObject) -> Unit)? = null
    @Volatile private var uiForeground = true

    /** Defers `connect` calls while death recovery runs. */
    private val connectGate = ConnectGate()
    /** Decides which failed binds count against the host. */
    private val bindAccounting = BindAccounting()
    private val statusTimeoutDeath = StatusTimeoutDeathPolicy()

    // --- idle unbind (60 s idle → drop the binder) ---------------------------
    private val idleClock = IdleUnbindClock()
    private val idleUnbind = Runnable { onIdleUnbindDue() }

    // --- pending calls (also the timeout map) ----------------------------------
    data class Pending(
        val method: String,
        val callback: (JSONObject) -> Unit,
        val timeout: Runnable
    )
    /**
     * Holds only calls that expect a reply; fire-and-forget calls are never entered.
     */
    private val pending = ConcurrentHashMap<String, Pending>()

    // --- status cache + epoch --------------------------------------------------
    private val statusLock = Any()
    @Volatile private var cachedStatus: JSONObject? = null
    @Volatile private var cachedAtElapsed = 0L
    /**
     * The epoch and seq of the cached status are read and written only under statusLock.
     */
    private var cachedStatusEpoch = 0L
    private var cachedStatusSeq: Long? = null
    @Volatile private var lastEpoch = 0L
    @Volatile private var lastPid = 0
    @Volatile private var abiReportedForEpoch = 0L

    private val listener = object : IStatusListener.Stub() {
        override fun onEvent(eventJson: String?) {
            val json = CoreHostProtocol.decode(eventJson)
            if (json.optString("type") == "status") {
                // Rejected status pushes are dropped whole.
                val accepted = noteStatus(json)
                // A rejected status re-arms no timer and is not forwarded to the listener.
                if (!accepted) return
                maybeScheduleIdleUnbind(true)
            }
            eventListener?.invoke(json)
        }
    }

    // --- CoreHost API -----------------------------------------------------------

    override fun cachedStatus(): JSONObject? = cachedStatus

    /**
     * A status that was never cached reports the maximum age.
     */
    override fun cachedStatusAgeMs(): Long =
        if (cachedAtElapsed == 0L) Long.MAX_VALUE
        else SystemClock.elapsedRealtime() - cachedAtElapsed

    override fun fetchStatus(forceBind: Boolean): JSONObject? {
        val s = ensureBound(forceBind) ?: return idleStatusIfAbsent()
        // Null here covers a full sync pool, a failed call and the 2 s timeout alike.
        val raw = syncCall { s.getStatus() } ?: run {
            // Ask before killing: a slow host is not necessarily a dead one.
            val bindPingOk = try { binder?.pingBinder() == true } catch (_: Exception) { false }
            val liveness = vpnProcessLiveness(app)
            if (liveness != VpnProcessLiveness.UNKNOWN) {
                // Refresh the liveness cache from the definite answer.
                aliveCache = liveness == VpnProcessLiveness.PRESENT
                aliveCheckedAtElapsed = SystemClock.elapsedRealtime()
            }
            // Whether a timeout counts as death is left to the policy. It receives the ping result
            // and the process liveness.
            if (statusTimeoutDeath.onTimeout(bindPingOk, liveness)) {
                NativeDebugLogBridge.w(TAG, "Core host unresponsive; treating as dead")
                onHostDied()
            }
            return cachedStatus
        }
        statusTimeoutDeath.onReply()
        val json = CoreHostProtocol.decode(raw)
        // A status the cache rejects is not returned; the cached one is returned in its place.
        return if (noteStatus(json)) json else cachedStatus
    }

    override fun call(
        method: String,
        args: JSONObject,
        payload: ByteArray?,
        forceBind: Boolean,
        callback: (JSONObject) -> Unit
    ) {
        if (!CoreHostProtocol.isKnownMethod(method)) {
            callback(CoreHostProtocol.unsupported(method))
            return
        }
        // Oversized payloads are rejected whole, never truncated.
        if (payload != null && PayloadPipe.tooLarge(payload)) {
            callback(CoreHostProtocol.reply(
                CoreHostProtocol.Code.PAYLOAD_TOO_LARGE,
                "payload of ${payload.size} bytes exceeds the 16777216 byte cap"
            ))
            return
        }
        val fnf = CoreHostProtocol.FIRE_AND_FORGET.contains(method)
        val callId = UUID.randomUUID().toString()
        if (!fnf) {
            val timeoutRunnable = Runnable {
                complete(callId, CoreHostProtocol.reply(
                    CoreHostProtocol.Code.IPC_TIMEOUT,
                    "no reply to $method"
                ))
            }
            pending[callId] = Pending(method, callback, timeoutRunnable)
            // The timeout runs from issue time. Time spent queued on the sender or deferred by
            // connectGate counts against it.
            timers.postDelayed(timeoutRunnable, CoreHostProtocol.uiTimeoutMs(method, args))
        }
        val task = Runnable { send(callId, method, args, payload, forceBind, fnf, callback) }
        // A deferred connect is enqueued on the sender when recovery ends, behind any calls issued
        // in the meantime.
        if (method == CoreHostProtocol.M_CONNECT && connectGate.deferIfRecovering(task)) return
        sender.execute(task)
    }

    /** Runs on the sender thread. */
    private fun send(
        callId: String,
        method: String,
        args: JSONObject,
        payload: ByteArray?,
        forceBind: Boolean,
        fnf: Boolean,
        callback: (JSONObject) -> Unit
    ) {
        // A call that timed out while queued has already been answered, so it is neither bound nor
        // sent.
        if (!fnf && !pending.containsKey(callId)) return
        val cachedOnly = method in CoreHostProtocol.PASSIVE_METHODS
        // Passive methods use only an existing binder and never bind or wake the host.
        val s = if (cachedOnly) service else ensureBound(forceBind)
        if (s == null) {
            val noBind = CoreHostProtocol.reply(
                CoreHostProtocol.Code.HOST_UNAVAILABLE,
                "core host not reachable"
            )
            // Non-passive misses also report whether the :vpn process is alive.
            if (!cachedOnly) noBind.put(KEY_HOST_PRESENT, vpnProcessAliveCached())
            finish(callId, fnf, callback, noBind)
            return
        }

        if (idleClock.onSend(cachedOnly)) timers.removeCallbacks(idleUnbind)
        val reply = object : IReply.Stub() {
            override fun onReply(resultJson: String?) {
                complete(callId, CoreHostProtocol.decode(resultJson), cachedOnly)
            }
        }
        // Payload bytes go through a pipe filled on a writer thread, so a full
        // pipe cannot hold the sender.
        var readFd: ParcelFileDescriptor? = null
        try {
            if (payload != null) {
                PayloadPipe.describe(payload, args)
                val pipe = ParcelFileDescriptor.createPipe()
                readFd = pipe[0]
                val writeFd = pipe[1]
                try {
                    // The pool has no queue. With all 4 writers busy, execute throws at once
                    // instead of waiting.
                    pipeWriters.execute {
                        try {
                            // AutoCloseOutputStream closes writeFd when the write ends, which
                            // gives the reader end-of-stream.
                            PayloadPipe.write(ParcelFileDescriptor.AutoCloseOutputStream(writeFd), payload)
                        } catch (_: Exception) {
                            try { writeFd.close() } catch (_: Exception) {}
                        }
                    }
                } catch (_: RejectedExecutionException) {
                    writeFd.close()
                    // Thrown inside the try, so the caller receives an INTERNAL reply and readFd
                    // is still closed.
                    throw IllegalStateException("all payload writers are blocked")
                }
            }
            s.call(method, args.toString(), readFd, reply)
            // Fire-and-forget calls have no pending entry. OK is reported as soon as the binder
            // call returns without an exception; finish() keeps a throwing callback from being
            // called again with INTERNAL.
            if (fnf) finish(callId, fnf, callback, CoreHostProtocol.ok())
        } catch (e: Exception) {
            NativeDebugLogBridge.w(TAG, "Core host call $method failed: ${e.message}")
            // A RemoteException is reported as a dead host; any other failure on this side is
            // reported as INTERNAL.
            val code = if (e is RemoteException) CoreHostProtocol.Code.HOST_DIED
            else CoreHostProtocol.Code.INTERNAL
            finish(callId, fnf, callback, CoreHostProtocol.reply(code, e.message))
        } finally {
            // Release this side's read end; the writer owns the other end.
            try { readFd?.close() } catch (_: Exception) {}
        }
    }

    private fun complete(callId: String, reply: JSONObject, passive: Boolean = false) {
        // Removal claims the call. The reply, the timeout and host death race to remove it, and
        // only the first delivers.
        val entry = pending.remove(callId) ?: return
        timers.removeCallbacks(entry.timeout)
        // A throwing callback is logged, so it can't break the timer or binder thread it runs on.
        try {
            entry.callback(reply)
        } catch (t: Throwable) {
            NativeDebugLogBridge.w(TAG, "Core host callback for ${entry.method} threw: ${t.message}")
        }
        maybeScheduleIdleUnbind(passive)
    }

    private fun finish(
        callId: String,
        fnf: Boolean,
        callback: (JSONObject) -> Unit,
        reply: JSONObject
    ) {
        if (fnf) {
            // Fire-and-forget calls have no pending entry, so the callback runs here directly.
            try { callback(reply) } catch (_: Throwable) {}
        } else {
            complete(callId, reply)
        }
    }

    override fun hostPresent(): Boolean = service != null || vpnProcessAliveCached()

    override fun setEventListener(eventListener: ((JSONObject) -> Unit)?) {
        this.eventListener = eventListener
    }

    override fun setUiForeground(uiForeground: Boolean) {
        this.uiForeground = uiForeground
        // Runs on the sender, so the listener flag changes before the following ui.foreground call
        // is sent.
        sender.execute { service?.let { try { it.setListener(listener, uiForeground) } catch (_: RemoteException) {} } }
        call(
            CoreHostProtocol.M_UI_FOREGROUND,
            CoreHostProtocol.newMessage().put("foreground", uiForeground),
            null,
            false
        ) {}
        // Returning to the foreground refreshes the status once for the UI.
        if (uiForeground) {
            // This blocks the sender for up to the 2 s status timeout, delaying calls queued
            // behind it.
            sender.execute {
                val json = fetchStatus(forceBind = false) ?: return@execute
                eventListener?.invoke(json)
            }
        }
    }

    fun vpnProcessAlive(): Boolean = isVpnProcessAlive(app)

    // --- binding ------------------------------------------------------------------

    /** Cached result of [isVpnProcessAlive]; null forces a fresh query. */
    @Volatile private var aliveCache: Boolean? = null
    @Volatile private var aliveCheckedAtElapsed = 0L

    private fun vpnProcessAliveCached(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Reuses an answer younger than 2 s; a null cache forces a fresh query.
        aliveCache?.let { if (now - aliveCheckedAtElapsed < ALIVE_CACHE_MS) return it }
        val alive = isVpnProcessAlive(app)
        aliveCache = alive
        aliveCheckedAtElapsed = now
        return alive
    }

    /**
     * Bind + hello handshake. Blocking, capped at [BIND_TIMEOUT_MS] for the bind
     * and [HELLO_TIMEOUT_MS] for the hello. With [report], the outcome goes to
     * [reportBind].
     */
    private fun ensureBound(forceBind: Boolean, report: Boolean = true): ICoreHost? {
        // Lock-free fast path; the check is repeated under bindLock so that concurrent callers
        // bind only once.
        service?.let { return it }
        // Without forcing, a :vpn process that isn't seen running is not bound.
        if (!forceBind && !vpnProcessAliveCached()) return null
        synchronized(bindLock) {
            service?.let { return it }
            val latch = CountDownLatch(1)
            var bound: IBinder? = null
            val conn = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, b: IBinder?) {
                    bound = b
                    latch.countDown()
                }
                override fun onServiceDisconnected(name: ComponentName?) {}
                // A binding the system declared dead won't reconnect; drop it so
                // the next bind starts fresh.
                override fun onBindingDied(name: ComponentName?) {
                    // Only the connection still in use is dropped; a stale one must not unbind a
                    // newer binding.
                    if (connection === this) unbindQuietly()
                }
                override fun onNullBinding(name: ComponentName?) {
                    // A null binding releases the wait with bound still null, which gives FAILED.
                    latch.countDown()
                }
            }
            val started = try {
                app.bindService(Intent(app, CoreHostControlService::class.java), conn, Context.BIND_AUTO_CREATE)
            } catch (e: Exception) {
                NativeDebugLogBridge.w(TAG, "bindService failed: ${e.message}")
                false
            }
            if (!started) {
                if (report) reportBind(BindAccounting.Outcome.FAILED)
                // Unbinding is still required after bindService returns false, to release the
                // connection record.
                try { app.unbindService(conn) } catch (_: Exception) {}
                return null
            }
            connection = conn
            // Both a bind that never connected and a hello that didn't answer in time are reported
            // as HELLO_TIMEOUT.
            val outcome = if (latch.await(BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                bound?.let { attach(it) } ?: BindAccounting.Outcome.FAILED
            } else {
                BindAccounting.Outcome.HELLO_TIMEOUT
            }
            // The connection can report success and still leave service null, for example when the
            // binding died meanwhile. That case is reported as FAILED, never as OK.
            if (service == null) {
                NativeDebugLogBridge.w(TAG, "Core host bind/handshake did not complete ($outcome)")
                if (report) reportBind(
                    if (outcome == BindAccounting.Outcome.OK) BindAccounting.Outcome.FAILED
                    else outcome
                )
                if (connection === conn) unbindQuietly()
                return null
            }
            if (report) reportBind(BindAccounting.Outcome.OK)
            // A successful bind proves the process is alive.
            aliveCache = true
            aliveCheckedAtElapsed = SystemClock.elapsedRealtime()
            // Freshly bound — arm the idle unbind.
            maybeScheduleIdleUnbind(true)
            return service
        }
    }

    /** Links to death, says hello and adopts the binder when the host answers OK. */
    private fun attach(b: IBinder): BindAccounting.Outcome {
        val host = ICoreHost.Stub.asInterface(b)
        try {
            // Linked before the hello, so a host that dies during the handshake still triggers
            // onHostDied. If linking fails, the bind counts as FAILED.
            b.linkToDeath(deathRecipient, 0)
        } catch (_: RemoteException) {
            return BindAccounting.Outcome.FAILED
        }
        val raw = syncCall(HELLO_TIMEOUT_MS) {
            host.hello(
                CoreHostProtocol.newMessage()
                    .put("pid", android.os.Process.myPid())
                    .put("ui_foreground", uiForeground)
                    .toString()
            )
        }
        val json = raw?.let { CoreHostProtocol.decode(it) }
        if (json != null && CoreHostProtocol.isOk(json)) {
            binder = b
            service = host
            val epoch = json.optLong("epoch", 0L)
            lastPid = json.optInt("pid", 0)
            // An epoch that differs from the previous one means a new host instance. previousEpoch
            // 0 means this is the first bind, which is reported with first_bind = true.
            val previousEpoch = lastEpoch
            lastEpoch = epoch
            // Registered once lastEpoch is the host's, so a status the host pushes at once passes
            // the epoch check.
            try { host.setListener(listener, uiForeground) } catch (_: RemoteException) {}
            // Called after lastEpoch is updated, so the ABI is reported once for the new epoch.
            // noteAbi ignores epoch 0.
            noteAbi(json.optInt("jni_abi", 0))
            // Noted after lastEpoch moves, so the embedded status of the new epoch passes the
            // epoch check.
            json.optJSONObject("status")?.let { noteStatus(it) }
            if (previousEpoch != 0L && previousEpoch != epoch) {
                eventListener?.invoke(
                    CoreHostProtocol.newMessage()
                        .put("type", "epoch_changed")
                        .put("epoch", epoch)
                        .put("previous_epoch", previousEpoch)
                        .apply { cachedStatus?.let { put("status", it) } }
                )
            } else if (previousEpoch == 0L) {
                eventListener?.invoke(
                    CoreHostProtocol.newMessage()
                        .put("type", "epoch_changed")
                        .put("epoch", epoch)
                        .put("previous_epoch", 0L)
                        .put("first_bind", true)
                        .apply { cachedStatus?.let { put("status", it) } }
                )
            }
            return BindAccounting.Outcome.OK
        }
        // Undo the link when the hello fails, so this stale binder can't trigger a later
        // onHostDied.
        try { b.unlinkToDeath(deathRecipient, 0) } catch (_: Exception) {}
        return if (json == null) BindAccounting.Outcome.HELLO_TIMEOUT else BindAccounting.Outcome.FAILED
    }

    private fun reportBind(outcome: BindAccounting.Outcome) {
        // Successes always reach the policy. A failure reaches it only when the accounting counts
        // it.
        if (outcome == BindAccounting.Outcome.OK) {
            bindAccounting.counts(outcome)
            policy.onBindResult(true)
            return
        }
        if (bindAccounting.counts(outcome)) {
            policy.onBindResult(false)
        } else {
            NativeDebugLogBridge.w(TAG, "First hello timeout of this host; not counted as a bind failure")
        }
    }

    /** Drops the binder and the service connection, ignoring failures. */
    private fun unbindQuietly() {
        // The fields are cleared before the unbind, so concurrent readers stop using the old
        // binder first.
        val conn = connection
        connection = null
        val oldBinder = binder
        binder = null
        service = null
        if (oldBinder != null) {
            try { oldBinder.unlinkToDeath(deathRecipient, 0) } catch (_: Exception) {}
        }
        if (conn != null) {
            try { app.unbindService(conn) } catch (_: Exception) {}
        }
    }

    // --- binder loss / recovery -----------

    /** Idle-unbind timer fired: drop the binder if the host is still idle. */
    private fun onIdleUnbindDue() {
        idleClock.onFired()
        sender.execute {
            // Re-check on the sender: a call may have slipped in meanwhile.
            if (pending.isNotEmpty() || !hostIdle() || service == null) return@execute
            NativeDebugLogBridge.d(TAG, "Core host idle for ${IDLE_UNBIND_MS}ms; unbinding")
            // Unsubscribe before the binder goes.
            try { service?.clearListener(listener) } catch (_: RemoteException) {}
            unbindQuietly()
        }
    }

    // --- helpers ---------------------------------------------------------------------

    /** Runs [block] on the bounded sync pool and waits at most [timeoutMs].
     *  Null when the pool is full, or the call failed or timed out (it is then
     *  cancelled). */
    private fun <T> syncCall(timeoutMs: Long = STATUS_TIMEOUT_MS, block: () -> T): T? {
        val future = sync.trySubmit { block() } ?: return null
        return try {
            future.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
            // cancel(true) interrupts the pool thread and stops the wait.
            future.cancel(true)
            null
        }
    }

    companion object {
        private const val TAG = "RemoteCoreHost"
        private const val BIND_TIMEOUT_MS = 5_000L
        private const val RECOVERY_BUDGET_MS = 30_000L
        private const val TAKEOVER_WAIT_MS = 5_000L
        private const val HELLO_TIMEOUT_MS = 2_000L
        /** Timeout for a synchronous `status` query (the [syncCall] default). */
        private const val STATUS_TIMEOUT_MS = 2_000L
        /** Concurrent synchronous binder queries. */
        private const val SYNC_THREADS = 4
        /** Payload pipe writer threads. */
        private const val PIPE_WRITER_THREADS = 4
        private const val IDLE_UNBIND_MS = 60_000L
        /** Cache window for the liveness query, so frequent polls don't re-query
         *  the process list. */
        private const val ALIVE_CACHE_MS = 2_000L

        /** JSON key: whether the :vpn process is present. */
        const val KEY_HOST_PRESENT = "host_present"

        /** States in which the host was running a session. */
        private val SESSION_STATES = setOf("connected", "awaiting_tun", "recycling", "restoring", "starting")

        /**
         * Tri-state liveness: UNKNOWN is returned when the process list can't be read, unlike
         * isVpnProcessAlive, which gives false then.
         */
        private fun vpnProcessLiveness(context: Context): VpnProcessLiveness {
            val targetProcess = ProcessRole.vpnProcessName(context.packageName)
            return try {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                    ?: return VpnProcessLiveness.UNKNOWN
                val processes = am.runningAppProcesses ?: return VpnProcessLiveness.UNKNOWN
                if (processes.any { it.processName == targetProcess }) VpnProcessLiveness.PRESENT
                else VpnProcessLiveness.ABSENT
            } catch (_: Exception) {
                // Unknown is not Absent.
                VpnProcessLiveness.UNKNOWN
            }
        }

        /** Whether the :vpn process is in this app's running process list;
         *  false when that can't be determined. */
        fun isVpnProcessAlive(context: Context): Boolean {
            val targetProcess = ProcessRole.vpnProcessName(context.packageName)
            return try {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                    ?: return false
                am.runningAppProcesses?.any { it.processName == targetProcess } ?: false
            } catch (_: Exception) {
                false
            }
        }
    }

    private fun hostIdle(): Boolean {
        val status = cachedStatus
        // No cached status at all counts as idle.
        return status == null || status.optString("state") == "idle"
    }

    private fun idleStatusIfAbsent(): JSONObject? {
        if (vpnProcessAliveCached()) return cachedStatus
        // The :vpn process is absent: synthesize an idle status.
        return CoreHostProtocol.newMessage()
            .put("type", "status")
            .put("state", "idle")
            .put("vpn_established", false)
            .put(KEY_HOST_PRESENT, false)
            .put("mode", mode)
            .apply {
                // Carry the last-stop note the host left on disk.
                LastStopFile.read(File(app.filesDir, LastStopFile.NAME))
                    ?.let { put("last_stop", it) }
            }
            .also { noteStatus(it) }
    }

    /**
     * Carries lastEpoch and no seq, so noteStatus never drops it as stale or out of order within
     * the current epoch.
     */
    private fun lostStatus(): JSONObject =
        CoreHostProtocol.newMessage()
            .put("type", "status")
            .put("state", "lost")
            .put("vpn_established", false)
            .put("epoch", lastEpoch)
            .put("mode", mode)

    private fun lostWithoutRecovery(reconnectAdvised: Boolean) {
        eventListener?.invoke(
            CoreHostProtocol.newMessage()
                .put("type", "host_lost")
                .put("reconnect_advised", reconnectAdvised)
        )
    }

    private fun maybeScheduleIdleUnbind(passive: Boolean) {
        if (service == null) return
        if (!hostIdle() || pending.isNotEmpty()) return
        // onIdle decides whether the 60 s timer is restarted; any earlier post is removed first.
        if (idleClock.onIdle(passive)) {
            timers.removeCallbacks(idleUnbind)
            timers.postDelayed(idleUnbind, IDLE_UNBIND_MS)
        }
    }

    private fun noteAbi(abi: Int) {
        val epoch = lastEpoch
        // The ABI is reported once per epoch, and only for a positive ABI and a known epoch.
        if (abi > 0 && epoch != 0L && abiReportedForEpoch != epoch) {
            abiReportedForEpoch = epoch
            policy.onHello(abi)
        }
    }

    /** @return whether the status was accepted into the cache. */
    private fun noteStatus(json: JSONObject): Boolean {
        val epoch = json.optLong("epoch", 0)
        val hasEpoch = epoch != 0L
        val seq = if (json.has("seq") && !json.isNull("seq")) json.optLong("seq") else null
        val accepted = synchronized(statusLock) {
            // A nonzero epoch that differs from lastEpoch belongs to another host instance and is
            // rejected. Only attach() moves lastEpoch to the new epoch. Frames with epoch 0 skip
            // this check.
            if (hasEpoch && lastEpoch != 0L && epoch != lastEpoch) {
                return@synchronized false
            }
            // Within one epoch, a frame with a lower seq than the cached one
            // arrived out of order and is dropped.
            val priorEpoch = cachedStatusEpoch
            val priorSeq = cachedStatusSeq
            val sameStream = hasEpoch && epoch == priorEpoch
            // Worked example: the cache holds epoch 7, seq 12. A frame with epoch 7, seq 10 is
            // dropped. A frame with epoch 7 and no seq is accepted, and the cached seq becomes 13.
            if (sameStream && seq != null && priorSeq != null && seq < priorSeq) return@synchronized false
            if (hasEpoch) {
                // With no epoch known yet, the first status that carries one sets lastEpoch.
                if (lastEpoch == 0L) lastEpoch = epoch
                cachedStatusEpoch = epoch
                cachedStatusSeq = when {
                    seq != null -> seq
                    sameStream && priorSeq != null -> priorSeq + 1
                    else -> null
                }
            } else if (seq != null) {
                cachedStatusSeq = seq
            } else if (priorSeq != null) {
                cachedStatusSeq = priorSeq + 1
            }
            cachedStatus = json
            cachedAtElapsed = SystemClock.elapsedRealtime()
            true
        }
        if (!accepted) return false
        noteAbi(json.optInt("jni_abi", 0))
        return true
    }

    private val deathRecipient = IBinder.DeathRecipient { onHostDied() }

    /** Binder death (or an unresponsive host): fail pending calls, publish the
     *  loss and start recovery. */
    private fun onHostDied() {
        val pid = lastPid
        val epoch = lastEpoch
        NativeDebugLogBridge.w(TAG, "Core host died (pid=$pid epoch=$epoch)")
        // Clear the fields before unbinding, so ensureBound() rebinds instead of returning the
        // dead interface.
        service = null
        binder = null
        aliveCache = null  // the next query re-derives it
        val conn = connection
        connection = null
        if (conn != null) {
            try { app.unbindService(conn) } catch (_: Exception) {}
        }
        // Iterate over a snapshot of the keys. Each complete() removes its entry, and a reply or
        // timeout that races with this loop finds nothing left to deliver.
        for (id in pending.keys.toList()) {
            complete(id, CoreHostProtocol.reply(CoreHostProtocol.Code.HOST_DIED, "core host died"))
        }
        // Read the session state before lostStatus() replaces the cache. Afterwards the cached
        // state is always "lost", which is not in SESSION_STATES.
        val sessionActive = cachedStatus?.optString("state") in SESSION_STATES
        noteStatus(lostStatus())
        policy.onHostDied(pid, epoch, sessionActive)
        eventListener?.invoke(
            CoreHostProtocol.newMessage()
                .put("type", "host_died")
                .put("epoch", epoch)
                .put("pid", pid)
        )
        // begin() is false when a recovery is already running, so repeated deaths or timeouts
        // start only one recovery. Connects deferred by the gate are released in recover()'s
        // finally block.
        if (!connectGate.begin()) return
        recoveryThread.execute { recover() }
    }

    private fun recover() {
        try {
            if (!uiForeground) {
                // In the background the host is not rebound.
                lostWithoutRecovery(false)
                policy.onHostLostWhileBackground()
                return
            }
            val deadlineAt = SystemClock.elapsedRealtime() + RECOVERY_BUDGET_MS
            var backoff = 1_000L
            var s: ICoreHost? = null
            // Waits of 1, 2, 4, 8, 8 … seconds, all within the 30 s budget. The loop stops early
            // if the UI leaves the foreground. Comparing the difference with 0 keeps the deadline
            // test correct across overflow.
            while (uiForeground && SystemClock.elapsedRealtime() - deadlineAt < 0) {
                // report = false keeps each retry from counting as a bind failure. A single
                // outcome is reported once the loop ends.
                s = ensureBound(forceBind = true, report = false)
                if (s != null) break
                Thread.sleep(backoff)
                backoff = minOf(backoff * 2, 8_000L)
            }
            if (s == null) {
                if (uiForeground) reportBind(BindAccounting.Outcome.FAILED)
                lostWithoutRecovery(uiForeground)
                return
            }
            reportBind(BindAccounting.Outcome.OK)
            // Polls every 500 ms for up to 5 s, waiting for the restarted host to report a session
            // it has taken over.
            val resumedDeadline = SystemClock.elapsedRealtime() + TAKEOVER_WAIT_MS
            var status: JSONObject? = null
            while (SystemClock.elapsedRealtime() < resumedDeadline) {
                status = fetchStatus(forceBind = false)
                val st = status?.optString("state")
                if (st == "connected" || st == "restoring") break
                Thread.sleep(500)
            }
            if (status?.optString("state") == "connected" ||
                status?.optString("state") == "restoring"
            ) {
                // Restored — the host owns the session now.
                NativeDebugLogBridge.i(TAG, "Core host restored by the system (${status?.optString("state")}); taking over")
                eventListener?.invoke(CoreHostProtocol.newMessage().put("type", "host_recovered").put("status", status))
                status?.let { eventListener?.invoke(it) }
            } else {
                lostWithoutRecovery(uiForeground)
            }
        } catch (_: InterruptedException) {
            // An interrupt abandons recovery; the finally block still releases the deferred
            // connects.
            return
        } finally {
            // Release connects deferred during recovery onto the ordered sender.
            connectGate.end().forEach { sender.execute(it) }
        }
    }

}
