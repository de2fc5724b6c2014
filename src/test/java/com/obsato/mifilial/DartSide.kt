package com.obsato.mifilial

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.AppServer

const val NOTIFICATIONS = "mifilial/notifications"
const val UPDATES = "mifilial/updates"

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

/** A new process: installs the keystore stand-in, as the system would, and launches MainActivity. */
fun launch(intent: Intent? = null): MainActivity {
    stubs.AndroidKeyStore.install()
    TripLocationService.status = mapOf("active" to false)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/** Runs the main looper until [done] holds, for 20 s at most. */
fun waitFor(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The Dart side calls [method] on [channel]. */
fun MainActivity.send(channel: String, method: String, arguments: Map<String, Any?>? = null) =
    Answer().also { flutterEngine!!.dartExecutor.binaryMessenger.call(channel, method, arguments, it) }

/** The Dart side calls [method] on [channel] and waits for the answer. */
fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any?>? = null) =
    send(channel, method, arguments).also { answer -> waitFor { answer.done } }

fun trip(session: AppServer.Session, expiry: Long = System.currentTimeMillis() + 3_600_000) = mapOf(
    "trip_id" to session.trip, "session_id" to session.id, "token" to session.token,
    "base" to "https://app.example", "expiry" to expiry,
)

/** The service intent for [trip], with the extras that startTracking puts. */
fun tripIntent(trip: Map<String, Any?>) = Intent(RuntimeEnvironment.getApplication(), TripLocationService::class.java)
    .putExtra("trip_id", trip["trip_id"] as Int).putExtra("session_id", trip["session_id"] as String)
    .putExtra("token", trip["token"] as String).putExtra("base", trip["base"] as String).putExtra("expiry", trip["expiry"] as Long)

fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

/** The user grants location, Dart calls startTracking with [trip], and Android starts the service that it asked for. */
fun MainActivity.startTrip(trip: Map<String, Any?>): ServiceController<TripLocationService> {
    shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    call(NOTIFICATIONS, "startTracking", trip)
    return Robolectric.buildService(TripLocationService::class.java, shadowOf(application).nextStartedService)
        .create().startCommand(0, 1)
}

/** A GPS fix [seconds] after the last one; its time follows Robolectric's clock, ahead of the wall clock. */
fun TripLocationService.fix(latitude: Double, accuracy: Float = 5f, seconds: Long = 5, time: Long = System.currentTimeMillis() + SystemClock.elapsedRealtime()) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    shadowOf(getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude
        it.longitude = -58.38
        it.accuracy = accuracy
        it.time = time
        it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    shadowOf(Looper.getMainLooper()).idle()
}
