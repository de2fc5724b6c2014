/*
 * Stand-in for Flutter's BinaryMessenger, MethodCall and MethodChannel. Calls pass between the two
 * sides as objects, without Flutter's codec: a call that the Dart side makes on a channel reaches
 * the handler that Android set on it and gets its answer back, and invokeMethod from Android
 * reaches what the Dart side listens with on that channel.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val listeners = HashMap<String, (MethodCall) -> Unit>()

    /** The Dart side calls [method] on [channel]; [result] hears the answer. */
    fun call(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
    }

    /** The Dart side listens on [channel] for the calls that Android invokes. */
    fun listen(channel: String, listener: (MethodCall) -> Unit) {
        listeners[channel] = listener
    }

    internal fun invoke(channel: String, call: MethodCall) {
        listeners[channel]?.invoke(call)
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    /** The value under [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.invoke(name, MethodCall(method, arguments))
    }
}
