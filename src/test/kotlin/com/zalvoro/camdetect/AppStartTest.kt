package com.zalvoro.camdetect

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun opensTheMainScreenAndAsksForThePermissions() {
        assertTrue(RuntimeEnvironment.getApplication() is ZalvoroApp)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("手电确认", activity.requireViewById<TextView>(R.id.btnDetect).text.toString())
        assertEquals("开始定位", activity.requireViewById<TextView>(R.id.btnLocate).text.toString())
        for (id in listOf(R.id.status, R.id.result, R.id.btnCalibrate, R.id.track, R.id.sentinelEnabled)) {
            assertTrue(activity.requireViewById<android.view.View>(id).isShown)
        }
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf("android.permission.CAMERA", "android.permission.BLUETOOTH_SCAN")))
    }
}
