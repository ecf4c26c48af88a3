package ir.jallelio.lan

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import ir.jallelio.mobile.Mobile

import java.net.Inet4Address

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot

/**
 * Godot ↔ Android bridge for the local/LAN game. It drives the embedded gomobile referee
 * (jallelio/mobile → `Mobile.start`) and holds the Android multicast lock the beacon needs.
 */
class JalleLioLanPlugin(godot: Godot) : GodotPlugin(godot) {

    private var multicast: WifiManager.MulticastLock? = null

    override fun getPluginName(): String = "JalleLioLan"

    /**
     * Throws if no activity is attached, so every bridge call that uses app needs one.
     */
    private val app: Context get() = activity!!.applicationContext

    // ---- embedded referee (gomobile) --------------------------------------------------------

    /** Starts the embedded referee for [build]; returns its result, or "error: …" if it fails. */
    @UsedByGodot
    fun startReferee(build: String): String = try {
        Mobile.start(Mobile.DefaultAddr, build)
    } catch (e: Exception) {
        Log.e(TAG, "referee did not start", e)
        "error: ${e.message}"
    }

    /** Stops the embedded referee. */
    @UsedByGodot
    fun stopReferee() = Mobile.stop()

    /** Passes the seat [token] and its [roomCode] to the referee's keepSeat. */
    @UsedByGodot
    fun keepSeat(token: String, roomCode: String) =
        Mobile.keepSeat(token, roomCode)

    /** This device's addresses as reported by the referee. */
    @UsedByGodot
    fun addresses(): String = Mobile.addresses()

    /** The active network's default-route IPv4 gateway, or "" if none. */
    @UsedByGodot
    fun gateway(): String {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return ""
        val link = cm.getLinkProperties(cm.activeNetwork) ?: return ""
        // Only a default route with an IPv4 gateway counts; IPv6 gateways are skipped and the
        // first match wins.
        val gw = link.routes.asSequence()
            .filter { it.isDefaultRoute }
            .map { it.gateway }
            .filterIsInstance<Inet4Address>()
            .firstOrNull()
        return gw?.hostAddress ?: ""
    }

    // ---- multicast lock ----------------------------------------------------------------------

    @UsedByGodot
    fun acquireMulticast() {
        // Repeated calls keep the one held lock instead of creating another.
        if (multicast?.isHeld == true) return
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        multicast = wifi.createMulticastLock("panj-khan-beacon").apply {
            // Not reference counted, so the single release in releaseMulticast drops it however
            // often acquire ran.
            setReferenceCounted(false)
            acquire()
        }
    }

    @UsedByGodot
    fun releaseMulticast() {
        multicast?.takeIf { it.isHeld }?.release()
        multicast = null
    }

    // ---- foreground host service -------------------------------------------------------------

    /**
     * Starts the foreground service that keeps the hosting game alive when the app leaves
     * the foreground / the screen sleeps. stopHostService() ends it.
     */
    @UsedByGodot
    fun startHostService() {
        val act = activity ?: return
        // Android 13+ needs POST_NOTIFICATIONS for the service's notification to be visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(act, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The request is asynchronous; the service starts below without waiting for the
            // answer, so its notification may stay hidden.
            ActivityCompat.requestPermissions(act, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 47474)
        }
        // This obliges HostService to call startForeground shortly after; its onStartCommand does
        // so on every start.
        ContextCompat.startForegroundService(act, Intent(act, HostService::class.java))
    }

    @UsedByGodot
    fun stopHostService() {
        val act = activity ?: return
        act.stopService(Intent(act, HostService::class.java))
    }

    /**
     * Tears down the service, the multicast lock and the referee so none outlive the activity.
     */
    override fun onMainDestroy() {
        stopHostService()
        releaseMulticast()
        Mobile.stop()
        super.onMainDestroy()
    }

    companion object { private const val TAG = "JalleLioLan" }
}
