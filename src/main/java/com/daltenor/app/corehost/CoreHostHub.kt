package com.daltenor.app.corehost

import android.content.Context

/**
 * The process-wide [CoreHost]: one per process, created on first use by the installed factory.
 * [CoreHostModeManager.initialize] installs the factory; until then the build default
 * ([CoreHostMode.SINGLE]) is used.
 */
object CoreHostHub {
    @Volatile private var factory: (Context) -> CoreHost = { LocalCoreHost(it) }
    @Volatile private var host: CoreHost? = null

    fun installFactory(factory: (Context) -> CoreHost) {
        this.factory = factory
    }

    /** The host lives as long as the process, so it gets the application context. */
    @Synchronized
    fun get(context: Context): CoreHost =
        host ?: factory(context.applicationContext).also { host = it }
}
