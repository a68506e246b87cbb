package com.daltenor.app

import android.content.Intent
import com.daltenor.app.corehost.CoreHostHub
import com.daltenor.app.security.AntiDebugHandler
import com.daltenor.app.security.AntiTamperingHandler
import com.daltenor.app.security.ScreenCaptureHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/** The Flutter activity: registers the platform channels the Dart side calls. */
class MainActivity : FlutterActivity() {
    private var coreHostChannel: CoreHostChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        AntiDebugHandler.register(flutterEngine, this)
        AntiTamperingHandler.register(flutterEngine, this)
        ScreenCaptureHandler.register(flutterEngine, this)
        coreHostChannel = CoreHostChannel.register(flutterEngine, this)
    }

    override fun onStart() {
        super.onStart()
        ScreenCaptureHandler.instance?.onActivityStarted(this)
        CoreHostHub.get(this).setUiForeground(true)
    }

    override fun onStop() {
        ScreenCaptureHandler.instance?.onActivityStopped(this)
        CoreHostHub.get(this).setUiForeground(false)
        super.onStop()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CoreHostChannel.REQUEST_VPN_CONSENT) {
            coreHostChannel?.onConsentResult(resultCode == RESULT_OK)
        }
    }
}
