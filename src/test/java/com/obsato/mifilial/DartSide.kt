package com.obsato.mifilial

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** One answer that the Dart side hears back from a channel. */
class Answer : MethodChannel.Result {
    @Volatile var done = false
    var value: Any? = null
    var error: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result; done = true }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode; done = true }
    override fun notImplemented() { notImplemented = true; done = true }
    override fun toString() = if (error != null) "error $error" else if (notImplemented) "notImplemented" else "$value"
}

/** Installs the keystore stand-in, as the system would, and launches MainActivity. */
fun launch(): MainActivity {
    stubs.AndroidKeyStore.install()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The Dart side calls [method] on [channel] and waits, running the main looper, for the answer. */
fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any?>? = null): Answer {
    val answer = Answer()
    flutterEngine!!.dartExecutor.binaryMessenger.call(channel, method, arguments, answer)
    val deadline = System.currentTimeMillis() + 20_000
    while (!answer.done && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return answer
}
