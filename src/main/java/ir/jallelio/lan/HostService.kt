/*
 * Runs as a foreground service that a start intent brings up. Each start command recreates the
 * channel, rebuilds the notification and promotes the service to the foreground. The wake lock is
 * taken only on the first start and is released in onDestroy.
 */
package ir.jallelio.lan

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Keeps the hosting game alive while the screen is off or the app is in the background. Shows one
 * persistent notification and holds a partial wake lock while it runs.
 */
class HostService : Service() {

    /**
     * Null until the first start. It is reset in onDestroy so that a later start takes a fresh
     * lock.
     */
    private var wake: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = NotificationChannel(CHANNEL, "میزبانی بازی محلی", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)

        // Tapping the notification opens the app.
        val open: PendingIntent? =
            packageManager.getLaunchIntentForPackage(packageName)?.let {
                // If the package has no launch intent, open stays null and tapping the
                // notification does nothing.
                PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
            }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("در حال میزبانی پنج‌خوان")
            .setContentText("بازی محلی روی این گوشی اجرا می‌شود.")
            .setSmallIcon(applicationInfo.icon)
            .setOngoing(true)
            .setContentIntent(open)
            .build()

        ServiceCompat.startForeground(
            this,
            NOTE_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        )

        // Repeated start commands reuse the lock that is already held.
        if (wake == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // The timeout is 4 × 60 × 60 × 1000 = 14,400,000 ms. After that the lock lapses even
            // while the service runs.
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "panj-khan:host")
                .apply { acquire(4 * 60 * 60 * 1000L) } // 4h cap
        }
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The isHeld check covers a lock that has already timed out.
        wake?.takeIf { it.isHeld }?.release()
        wake = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "hosting"
        private const val NOTE_ID = 47474
    }
}
