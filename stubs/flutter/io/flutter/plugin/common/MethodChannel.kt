// Stand-in for Flutter's embedding (io.flutter.plugin.common.MethodChannel): a named channel on a
// BinaryMessenger, with the handler and result types the platform code implements.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) =
        messenger.sendToDart(name, MethodCall(method, arguments), callback)
}
