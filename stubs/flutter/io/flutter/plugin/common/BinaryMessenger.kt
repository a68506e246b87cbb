// Stand-in for Flutter's embedding (io.flutter.plugin.common.BinaryMessenger), which no registry
// here serves. It routes method calls by channel name in both directions: the platform side's
// handlers (MethodChannel.setMethodCallHandler) and the Dart side's, which a host plays with
// setDartHandler and send.
package io.flutter.plugin.common

class BinaryMessenger {
    private val platformHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        synchronized(this) { if (handler == null) platformHandlers.remove(channel) else platformHandlers[channel] = handler }
    }

    /** The Dart side registers what answers the platform's invokeMethod on [channel]. */
    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        synchronized(this) { if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler }
    }

    /** A call from the Dart side to the platform handler of [channel]. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = synchronized(this) { platformHandlers[channel] }
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }

    /** A call from the platform to the Dart side of [channel]. */
    fun sendToDart(channel: String, call: MethodCall, result: MethodChannel.Result?) {
        val handler = synchronized(this) { dartHandlers[channel] }
        val answer = result ?: object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
        if (handler == null) answer.notImplemented() else handler.onMethodCall(call, answer)
    }
}
