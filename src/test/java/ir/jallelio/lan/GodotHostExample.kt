/*
 * Builds a Godot host inside Robolectric and drives the JalleLioLan plugin the way a game script
 * would, printing each result rather than asserting it. GodotRun makes an activity, registers it
 * as a launcher, clears Godot's plugin registry, then creates Godot so the registry loads the
 * plugin afresh. It also fakes routes on the active network, starts the service the plugin queued,
 * and destroys Godot. The example calls things in a fixed order: referee, seat, routes, addresses
 * and gateway, multicast lock, then host service start, run, stop and teardown.
 */
package ir.jallelio.lan

import android.app.Activity
import android.content.*
import android.net.*
import ir.jallelio.mobile.Mobile
import java.net.InetAddress
import org.godotengine.godot.Godot
import org.godotengine.godot.GodotHost
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

/** Godot's part: the game's launcher activity, Godot on it, its registry loading the plugin. */
class GodotRun : GodotHost {
    private val act: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val godot = Godot(act)
    val plugin: JalleLioLanPlugin

    init {
        val launcher = ComponentName(act, Activity::class.java)
        // Gives the package manager a MAIN/LAUNCHER activity to resolve; the host service's
        // notification intent is checked for CATEGORY_LAUNCHER in the tests.
        shadowOf(act.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(act.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // Godot keeps one registry a process; each run starts as a new process would.
        ReflectionHelpers.setStaticField(GodotPluginRegistry::class.java, "instance", null)
        // This must follow the registry reset, so that the registry built during onCreate loads
        // this run's plugin.
        godot.onCreate(this)
        // If no plugin of that name is registered, the cast of null throws here.
        plugin = GodotPluginRegistry.getPluginRegistry().getPlugin("JalleLioLan") as JalleLioLanPlugin
    }

    override fun getActivity() = act

    override fun getGodot() = godot

    /** Gives the active network these routes (prefix to gateway). */
    fun routes(vararg routes: Pair<String, String>) {
        val cm = act.getSystemService(ConnectivityManager::class.java)!!
        // Each call builds new link properties, so routes from an earlier call are replaced, not
        // added to.
        val link = LinkProperties().apply { interfaceName = "wlan0" }
        for ((prefix, gw) in routes) {
            link.addRoute(RouteInfo(IpPrefix(prefix), InetAddress.getByName(gw), "wlan0", RouteInfo.RTN_UNICAST))
        }
        shadowOf(cm).setLinkProperties(cm.activeNetwork, link)
    }

    /** Runs the service intent that the plugin asked for, as Android would. */
    fun runService() = Robolectric.buildService(
        HostService::class.java, shadowOf(act.application).nextStartedService).create().startCommand(0, 1)

    /**
     * onDestroy also stops the host service, drops multicast locks and stops the referee, as the
     * teardown test checks.
     */
    fun destroy() = godot.onDestroy(this)
}

/** The example: `mvn -B -q test -Dtest=GodotHostExample`. Calls as the game's script makes them. */
@RunWith(RobolectricTestRunner::class)
class GodotHostExample {
    @Test
    fun run() {
        val run = GodotRun()
        val p = run.plugin
        println("loaded: ${p.pluginName}")
        // The second call returns an "error: " string because a referee is already running, and
        // the build stays "1.2.0".
        println("startReferee: ${p.startReferee("1.2.0")}; again: ${p.startReferee("1.2.1")}")
        println("running: ${Mobile.running()}, build: ${Mobile.getBuild()}")
        p.keepSeat("seat-token", "ROOM1")
        run.routes("::/0" to "fe80::1", "0.0.0.0/0" to "192.0.2.1")
        println("addresses: ${p.addresses()}; gateway: ${p.gateway()}")
        p.acquireMulticast()
        p.releaseMulticast()
        p.startHostService()
        // startHostService only records the start intent; the service is created and its command
        // run only here.
        val service = run.runService()
        val note = shadowOf(service.get()).lastForegroundNotification
        println("HostService: ${note.extras.getString("android.title")} on ${note.channelId}, " +
            "wake lock held: ${ShadowPowerManager.getLatestWakeLock().isHeld}")
        p.stopHostService()
        // Stopping only records the request; destroy runs the service's onDestroy, which releases
        // the wake lock.
        service.destroy()
        println("stopped; wake lock held: ${ShadowPowerManager.getLatestWakeLock().isHeld}")
        run.destroy()
        println("after onDestroy, referee running: ${Mobile.running()}")
    }
}
