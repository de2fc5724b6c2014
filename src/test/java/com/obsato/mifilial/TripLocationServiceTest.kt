/*
 * Runs TripLocationService against a real AppServer session for trip 7. Fixes are simulated
 * through Robolectric's LocationManager and the looper. The tests then check what reaches the
 * server and what status reports. They cover the foreground notification, encrypted storage, the
 * fix filters, the stall watchdog, pausing, expiry, sticky restarts and how server refusals end
 * the trip.
 */
package com.obsato.mifilial

import android.content.Context
import android.location.LocationManager
import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import stubs.AppServer

@RunWith(RobolectricTestRunner::class)
class TripLocationServiceTest {
    private val activity = launch()
    private val server = AppServer()
    /**
     * Registers the session on the server, so posts using its trip, id and token are accepted.
     */
    private val session = server.open(7)

    @After
    fun stopServer() = server.stop()

    private fun latitudes() = session.positions.map { JSONObject(it).getDouble("latitude") }

    @Test
    fun startGoesForegroundWithPauseSavesTheTripEncryptedAndListensToLocation() {
        val service = activity.startTrip(trip(session)).get()
        assertEquals("Pausar", shadowOf(service).lastForegroundNotification.actions[0].title)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(service in shadowOf(service.getSystemService(LocationManager::class.java)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER))
        assertNotNull(TrackingSessionStore.restore(activity))
        // The stored preferences must not contain the token as plain text.
        assertFalse(activity.getSharedPreferences("mifilial_active_trip", Context.MODE_PRIVATE).all.toString().contains(session.token))
        assertEquals(true, TripLocationService.status["active"])
    }

    @Test
    fun fixIsPostedWithTheTokenAndReportedByTrackingStatus() {
        activity.startTrip(trip(session)).get().fix(-34.6, accuracy = 80f)
        waitFor { session.positions.isNotEmpty() && TripLocationService.status["last_sent"] != null }
        assertEquals(-34.6, JSONObject(session.positions[0]).getDouble("latitude"), 0.0)
        val status = activity.call(NOTIFICATIONS, "trackingStatus").value as Map<*, *>
        // A fix accurate to 80 m is still sent, but status flags it as approximate.
        assertEquals(80.0, status["accuracy"])
        assertEquals("Ubicación aproximada. Mejorando precisión automáticamente.", status["error"])
    }

    @Test
    fun pausarStopsTheTripOnTheServer() {
        val controller = activity.startTrip(trip(session))
        val pause = shadowOf(shadowOf(controller.get()).lastForegroundNotification.actions[0].actionIntent).savedIntent
        // Delivers the Pausar action's saved intent as a second start command, which the test
        // expects to post stop, stop the service and clear the stored trip.
        controller.withIntent(pause).startCommand(0, 2)
        waitFor { session.stopped }
        assertTrue(session.stopped)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertNull(TrackingSessionStore.restore(activity))
    }

    @Test
    fun expiryStopsTheTripOnTheServer() {
        val service = activity.startTrip(trip(session, expiry = System.currentTimeMillis() + 1_000)).get()
        // The expiry is a wall-clock time, so a real second passes first; the looper is then
        // advanced 15 s so a pending check can run.
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        waitFor { session.stopped }
        assertTrue(session.stopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun stalledFixesResubscribeAndResendTheLastGoodFix() {
        val service = activity.startTrip(trip(session)).get()
        service.fix(-34.6)
        waitFor { TripLocationService.status["last_sent"] != null }
        val locations = service.getSystemService(LocationManager::class.java)!!
        // Removing the listener leaves the service receiving no more fixes, as a stalled provider
        // would.
        locations.removeUpdates(service)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75))
        waitFor { session.positions.size >= 2 }
        // After 75 s of looper time, the last good fix is posted a second time and the service is
        // listening again.
        assertEquals(listOf(-34.6, -34.6), latitudes().take(2))
        assertTrue(service in shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER))
    }

    @Test
    fun stickyRestartRestoresTheStoredTrip() {
        activity.startTrip(trip(session))
        TripLocationService.status = mapOf("active" to false)
        // A null intent stands for a sticky restart, so the service must rebuild the trip from
        // storage.
        Robolectric.buildService(TripLocationService::class.java).create().get().onStartCommand(null, 0, 1)
        assertEquals(mapOf("active" to true, "trip_id" to 7, "session_id" to session.id), TripLocationService.status - "expiry")
    }

    @Test
    fun badExtrasStopTheService() {
        // A base that is not https makes the service stop itself and store nothing.
        val intent = tripIntent(trip(session) + ("base" to "http://app.example"))
        val service = Robolectric.buildService(TripLocationService::class.java, intent).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(TrackingSessionStore.restore(activity))
    }

    @Test
    fun filtersDropInaccurateOldJumpingAndTooFrequentFixes() {
        val service = activity.startTrip(trip(session)).get()
        // Of these fixes, only -34.6 and -34.6001 may reach the server. They are an inaccurate
        // one, one 130 s old, one with no looper time after the previous fix, and a 0.1° latitude
        // jump (about 11 km) within 5 s.
        service.fix(-34.61, accuracy = 6_000f)
        service.fix(-34.62, seconds = 0, time = System.currentTimeMillis() - 130_000)
        service.fix(-34.63, seconds = 0)
        service.fix(-34.6)
        waitFor { TripLocationService.status["last_sent"] != null }
        service.fix(-34.5)
        service.fix(-34.6001)
        waitFor { -34.6001 in latitudes() }
        assertEquals(listOf(-34.6, -34.6001), latitudes().distinct())
    }

    @Test
    fun refusalsEndSharingAndOtherCodesSetTheRetryError() {
        val service = activity.startTrip(trip(session)).get()
        val retry = "Sin conexión con la filial. Reintentando automáticamente."
        // Latitude 95 is off the map, so the server answers 422 and the service keeps running with
        // the retry message.
        service.fix(95.0)
        waitFor { TripLocationService.status["error"] == retry }
        assertEquals(retry, TripLocationService.status["error"])
        assertFalse(shadowOf(service).isStoppedBySelf)
        // A stopped session makes the server answer 410, which the test expects to end sharing and
        // clear storage.
        session.stopped = true
        service.fix(95.0) // the same place again, so that no jump filter drops it
        waitFor { shadowOf(service).isStoppedBySelf }
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(TrackingSessionStore.restore(activity))
    }
}
