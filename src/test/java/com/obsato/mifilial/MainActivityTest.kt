package com.obsato.mifilial

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun answersTrackingStatusAndNotImplemented() {
        val activity = launch()
        assertEquals(mapOf("active" to false), activity.call("mifilial/notifications", "trackingStatus").value)
        assertTrue(activity.call("mifilial/notifications", "nothing").notImplemented)
        assertTrue(activity.call("mifilial/updates", "nothing").notImplemented)
    }
}
