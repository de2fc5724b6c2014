/*
 * Plays the Dart side end to end against a launched MainActivity and an AppServer, printing each
 * answer instead of asserting. It requests the notification permission, shows a notification and
 * replays its tap. It then runs a tracking trip with two fixes and finishes with the update
 * download and install flow.
 */
package com.obsato.mifilial

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation
import stubs.AppServer

/**
 * The start: Android (Robolectric) launches MainActivity with the stand-ins in place, and this plays the Dart
 * side over the two channels, printing each answer. It asserts nothing. `mvn -q test -Dtest=DartSideExample`
 */
@RunWith(RobolectricTestRunner::class)
class DartSideExample {
    @Test
    fun run() {
        val server = AppServer()
        try {
            val activity = launch()
            val app = activity.application
            // Every step through this helper waits for its answer and prints the method next to
            // it.
            fun dart(channel: String, method: String, arguments: Map<String, Any?>? = null) =
                activity.call(channel, method, arguments).also { println("$method -> $it") }
            // Prints each call that the app itself pushes to Dart on the notifications channel,
            // such as notificationOpened after the tap below.
            activity.flutterEngine!!.dartExecutor.binaryMessenger.listen(NOTIFICATIONS) { println("Dart hears ${it.method} ${it.arguments}") }

            // send, not call, because this answer only completes once the permission result is
            // delivered two lines below.
            val permission = activity.send(NOTIFICATIONS, "requestPermission")
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            // Delivers the grant directly, with the same request code that MainActivityTest uses,
            // since no system dialog runs here.
            activity.onRequestPermissionsResult(1104, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
            println("requestPermission -> $permission")
            dart(NOTIFICATIONS, "createChannel")
            dart(NOTIFICATIONS, "show", mapOf("id" to "41", "title" to "Reserva confirmada", "body" to "Tu lugar está guardado", "organization_id" to "7", "notification_id" to "41"))
            val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
            println("Android shows: ${shown.extras.getString("android.title")}")
            // Hands the notification's saved tap intent to the running activity, as a tap on the
            // notification would.
            ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity, shadowOf(shown.contentIntent).savedIntent)
            dart(NOTIFICATIONS, "initialTap")
            dart(NOTIFICATIONS, "batteryStatus")

            val session = server.open(12)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            dart(NOTIFICATIONS, "startTracking", trip(session))
            // Builds the service from the intent that startTracking asked Android to start, so it
            // carries the trip's extras.
            val service = Robolectric.buildService(TripLocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            service.get().fix(-34.6037)
            // Waits for the first fix to be sent before the second one is simulated, so the two
            // posts reach the server in order.
            waitFor { TripLocationService.status["last_sent"] != null }
            service.get().fix(-34.6040)
            waitFor { session.positions.size == 2 }
            dart(NOTIFICATIONS, "trackingStatus")
            println("server recorded: ${session.positions}")
            dart(NOTIFICATIONS, "stopTracking")
            service.destroy()

            val apk = File("target/downloads/mifilial-2.apk")
            dart(UPDATES, "download", mapOf("url" to "https://app.example/downloads/mifilial-2.apk", "sha256" to sha256(apk), "build" to 2, "bytes" to apk.length()))
            dart(UPDATES, "progress")
            // First without the install permission, which opens the unknown-sources settings, then
            // with it, which opens the installer.
            for (allowed in listOf(false, true)) {
                shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)
                dart(UPDATES, "install")
                println("Android opens ${shadowOf(app).nextStartedActivity.run { "$action $data" }}")
            }
        } finally {
            server.stop()
        }
    }
}
