/*
 * Checks how MainActivity answers the notifications and updates channels, using a trip built from
 * a local Session with no server running. The tests cover starting, stopping and recovering
 * tracking, along with the keep-screen-on flag and the stored trip. They also cover battery status
 * and settings, notification taps at launch and while running, and the one-at-a-time permission
 * request.
 */
package com.obsato.mifilial

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation
import stubs.AppServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val expiry = System.currentTimeMillis() + 3_600_000
    /**
     * The session is never registered with a server; these tests only look at intents, status and
     * storage.
     */
    private val trip = trip(AppServer.Session(7, "s1", "t1"), expiry)

    private fun MainActivity.keepsScreenOn() = window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun answersTrackingStatusAndNotImplemented() {
        val activity = launch()
        assertEquals(mapOf("active" to false), activity.call(NOTIFICATIONS, "trackingStatus").value)
        assertTrue(activity.call(NOTIFICATIONS, "nothing").notImplemented)
        assertTrue(activity.call(UPDATES, "nothing").notImplemented)
    }

    @Test
    fun startTrackingStartsTheServiceAndKeepsTheScreenOn() {
        val activity = launch()
        assertEquals(true, activity.call(NOTIFICATIONS, "startTracking", trip).value)
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(listOf(7, "s1", "t1", "https://app.example", expiry), listOf("trip_id", "session_id", "token", "base", "expiry").map { started.extras!!.get(it) })
        assertTrue(activity.keepsScreenOn())
        // The status echoes trip, session and expiry but leaves out the token.
        assertEquals(mapOf("active" to true, "trip_id" to 7, "session_id" to "s1", "expiry" to expiry), TripLocationService.status)
        // A trip_id given as a string instead of an Int is refused with the tracking_start code.
        assertEquals("tracking_start", activity.call(NOTIFICATIONS, "startTracking", trip + ("trip_id" to "7")).error)
    }

    @Test
    fun stopTrackingClearsTheTripAndStopsTheService() {
        val activity = launch()
        activity.call(NOTIFICATIONS, "startTracking", trip)
        // Stores the started intent as the service would, so that stopTracking is seen clearing
        // it.
        TrackingSessionStore.save(activity, shadowOf(activity.application).nextStartedService)
        activity.call(NOTIFICATIONS, "stopTracking")
        assertNull(TrackingSessionStore.restore(activity))
        assertEquals(mapOf("active" to false), TripLocationService.status)
        assertEquals(TripLocationService::class.java.name, shadowOf(activity.application).nextStoppedService.component!!.className)
        assertFalse(activity.keepsScreenOn())
    }

    @Test
    fun resumeRestartsAStoredTripAndRecoverTrackingKeepsAnActiveOne() {
        // save needs the keystore provider, so it is installed here because the trip is stored
        // before launch() runs.
        stubs.AndroidKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        // With a trip stored and location granted, launch restarts the service with the stored
        // token and reports that it is reconnecting.
        TrackingSessionStore.save(app, tripIntent(trip))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = launch()
        assertEquals("t1", shadowOf(app).nextStartedService.getStringExtra("token"))
        assertEquals("Reconectando el recorrido automáticamente…", TripLocationService.status["error"])
        assertTrue(activity.keepsScreenOn())
        // The flag is cleared so that the assertion below shows recoverTracking setting it again.
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertEquals(TripLocationService.status, activity.call(NOTIFICATIONS, "recoverTracking").value)
        // recoverTracking answers the current status and, with a trip already active, starts no
        // second service.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(activity.keepsScreenOn())
    }

    @Test
    fun batteryStatusAndSettings() {
        val activity = launch()
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        assertEquals(mapOf("unrestricted" to false, "power_save" to true), activity.call(NOTIFICATIONS, "batteryStatus").value)
        assertEquals(true, activity.call(NOTIFICATIONS, "batterySettings").value)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // With activity checking on, starting an intent that no activity resolves fails, so
        // batterySettings now answers false.
        shadowOf(activity.application).checkActivities(true)
        assertEquals(false, activity.call(NOTIFICATIONS, "batterySettings").value)
    }

    @Test
    fun notificationTapReachesDartOnceAtLaunchAndWhileRunning() {
        val activity = launch()
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.call(NOTIFICATIONS, "createChannel")
        val manager = activity.getSystemService(NotificationManager::class.java)!!
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("mifilial_updates").importance)
        activity.call(NOTIFICATIONS, "show", mapOf("id" to "n9", "title" to "Reserva", "body" to "Confirmada", "organization_id" to "o3", "notification_id" to "n9"))
        // The tap is the intent saved in the posted notification's content PendingIntent.
        val tap = shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent
        val opened = mutableListOf<MethodCall>()
        activity.flutterEngine!!.dartExecutor.binaryMessenger.listen(NOTIFICATIONS) { opened += it }
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity, tap)
        // The tap reaches Dart exactly once, carrying only the organization and notification ids.
        assertEquals(listOf("notificationOpened" to mapOf("organization_id" to "o3", "notification_id" to "n9")), opened.map { it.method to it.arguments })
        val launched = launch(tap)
        assertEquals(mapOf("organization_id" to "o3", "notification_id" to "n9"), launched.call(NOTIFICATIONS, "initialTap").value)
        // The launch tap is handed out once; a second initialTap finds both ids null.
        assertEquals(mapOf("organization_id" to null, "notification_id" to null), launched.call(NOTIFICATIONS, "initialTap").value)
    }

    @Test
    fun showWithoutPermissionShowsNothing() {
        val activity = launch()
        // Without POST_NOTIFICATIONS, show still answers successfully with null but posts nothing.
        assertNull(activity.call(NOTIFICATIONS, "show", mapOf("id" to "n9", "organization_id" to "o3")).value)
        assertTrue(shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun requestPermissionAsksOnceAndAnswersTheResult() {
        val activity = launch()
        val first = activity.send(NOTIFICATIONS, "requestPermission")
        // While the first request waits for its result, a second one is refused with busy and no
        // second prompt is made.
        assertEquals("busy", activity.call(NOTIFICATIONS, "requestPermission").error)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        activity.onRequestPermissionsResult(1104, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(true, first.value)
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once the permission is held, the request completes true without waiting for any
        // permission result.
        assertEquals(true, activity.call(NOTIFICATIONS, "requestPermission").value)
    }
}
