package com.obsato.mifilial

import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingSessionStoreTest {
    @Test
    fun expiredOrUnreadableTripIsClearedAndNotRestored() {
        val activity = launch()
        val prefs = activity.getSharedPreferences("mifilial_active_trip", Context.MODE_PRIVATE)
        TrackingSessionStore.save(activity, Intent().putExtra("trip_id", 7).putExtra("session_id", "s").putExtra("token", "t")
            .putExtra("base", "https://app.example").putExtra("expiry", System.currentTimeMillis() - 1))
        assertNull(TrackingSessionStore.restore(activity))
        assertEquals(0, prefs.all.size)
        prefs.edit().putString("iv", "AAAAAAAAAAAAAAAA").putString("data", "bm90IGEgdHJpcA==").commit()
        assertNull(TrackingSessionStore.restore(activity))
        assertEquals(0, prefs.all.size)
    }
}
