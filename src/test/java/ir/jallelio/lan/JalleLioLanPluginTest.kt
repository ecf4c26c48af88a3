/*
 * Checks the plugin against Robolectric shadows and ShadowMobile, with a fresh GodotRun per test.
 * Mobile's shadow keeps its socket, build and seats in static fields that outlive a test, so a
 * test that starts the referee must stop it. The tests cover the referee started once, the first
 * default IPv4 gateway, a single multicast lock, the foreground host service and its one wake
 * lock, and teardown on Godot's onDestroy.
 */
package ir.jallelio.lan

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.content.Intent
import android.net.wifi.WifiManager
import ir.jallelio.mobile.Mobile
import ir.jallelio.mobile.ShadowMobile
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class JalleLioLanPluginTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own activity and a reset plugin
     * registry.
     */
    private val run = GodotRun()
    private val p = run.plugin
    private val app = shadowOf(run.activity.application)
    private fun locks() = shadowOf(run.activity.getSystemService(WifiManager::class.java)).activeLockCount
    /**
     * Takes the next recorded stop; the !! throws if no service was stopped.
     */
    private fun stopped() = app.nextStoppedService.component!!.className

    @Test
    fun refereeStartsOnceAndStops() {
        // Stopping in finally keeps the shadow's static socket from staying bound, which would
        // make every later start fail.
        try {
            assertEquals(Mobile.DefaultAddr, p.startReferee("1.2.0"))
            assertTrue(p.startReferee("1.3.0").startsWith("error: "))
            assertEquals("1.2.0", Mobile.getBuild())
        } finally {
            p.stopReferee()
        }
        assertFalse(Mobile.running())
        p.keepSeat("token", "ROOM")
        assertEquals("ROOM", ShadowMobile.seats["token"])
        assertEquals(Mobile.addresses(), p.addresses())
    }

    @Test
    fun gatewayIsFirstDefaultIpv4Gateway() {
        // With no link properties and no routes there is no gateway, so the result is empty.
        assertEquals("", p.gateway())
        run.routes("::/0" to "fe80::1", "10.0.0.0/8" to "192.0.2.9")
        assertEquals("", p.gateway())
        run.routes("::/0" to "fe80::1", "0.0.0.0/0" to "192.0.2.1")
        assertEquals("192.0.2.1", p.gateway())
    }

    @Test
    fun multicastHoldsOneLock() {
        p.acquireMulticast()
        p.acquireMulticast()
        // The second acquire adds no lock, and one release is enough to clear it.
        assertEquals(1, locks())
        p.releaseMulticast()
        p.releaseMulticast()
        assertEquals(0, locks())
    }

    @Test
    fun hostServiceRunsForegroundWithOneWakeLock() {
        app.grantPermissions(POST_NOTIFICATIONS)
        p.startHostService()
        // With the permission granted, nothing is requested.
        assertNull(shadowOf(run.activity).lastRequestedPermission)
        app.denyPermissions(POST_NOTIFICATIONS)
        p.startHostService()
        assertEquals(POST_NOTIFICATIONS, shadowOf(run.activity).lastRequestedPermission.requestedPermissions.single())
        // The service is started even when the permission was just denied.
        assertEquals(HostService::class.java.name, app.nextStartedService.component!!.className)

        val service = run.runService()
        val note = shadowOf(service.get()).lastForegroundNotification
        assertEquals("hosting", note.channelId)
        assertTrue(note.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(com.syvora.game.R.mipmap.icon, note.smallIcon.resId)
        assertTrue(shadowOf(note.contentIntent).savedIntent.hasCategory(Intent.CATEGORY_LAUNCHER))
        val wake = ShadowPowerManager.getLatestWakeLock()
        service.startCommand(0, 2)
        // A second start command reuses the held wake lock instead of making a new one.
        assertSame(wake, ShadowPowerManager.getLatestWakeLock())
        service.destroy()
        assertFalse(wake.isHeld)
        p.stopHostService()
        assertEquals(HostService::class.java.name, stopped())
    }

    @Test
    fun onMainDestroyTearsDownAll() {
        p.startReferee("1.2.0")
        p.acquireMulticast()
        run.destroy()
        // Godot's onDestroy alone stops the service, frees the lock and stops the referee.
        assertEquals(HostService::class.java.name, stopped())
        assertEquals(0, locks())
        assertFalse(Mobile.running())
    }
}
