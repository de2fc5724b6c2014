/*
 * Checks that restore refuses an expired trip or an unreadable stored one, and that each refusal
 * also empties the mifilial_active_trip preferences.
 */
package com.obsato.mifilial

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AppServer

@RunWith(RobolectricTestRunner::class)
class TrackingSessionStoreTest {
    @Test
    fun expiredOrUnreadableTripIsClearedAndNotRestored() {
        val activity = launch()
        val prefs = activity.getSharedPreferences("mifilial_active_trip", Context.MODE_PRIVATE)
        TrackingSessionStore.save(activity, tripIntent(trip(AppServer.Session(7, "s1", "t1"), expiry = System.currentTimeMillis() - 1)))
        assertNull(TrackingSessionStore.restore(activity))
        assertEquals(0, prefs.all.size)
        // Writes arbitrary values under the iv and data keys, which restore must fail to read and
        // then wipe.
        prefs.edit().putString("iv", "AAAAAAAAAAAAAAAA").putString("data", "bm90IGEgdHJpcA==").commit()
        assertNull(TrackingSessionStore.restore(activity))
        assertEquals(0, prefs.all.size)
    }
}
