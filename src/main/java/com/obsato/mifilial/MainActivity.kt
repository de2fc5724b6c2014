/*
 * Bridges the Flutter side to Android over two method channels, covering app updates, trip
 * location tracking, battery-optimization settings and local notifications. Tracking calls start
 * or stop TripLocationService with the trip credentials and keep the screen on while a trip runs.
 * They also mirror the trip state in TripLocationService.status, which onResume reads through
 * recoverTracking to restart a session persisted in TrackingSessionStore. Notification taps carry
 * organization and notice ids as intent extras, which reach Dart once through initialTap or are
 * pushed through onNewIntent.
 */
package com.obsato.mifilial

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * Kept so onNewIntent can push notificationOpened to Dart; it stays null until
     * configureFlutterEngine runs.
     */
    private var notificationsChannel: MethodChannel? = null
    /**
     * Holds the single pending requestPermission reply. A second request while it is set gets a
     * busy error, and onRequestPermissionsResult answers and clears it.
     */
    private var notificationResult: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        val updater = AppUpdater(this)
        // Runs on every engine configuration, before the updates channel starts taking calls.
        updater.cleanup()
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "mifilial/updates")
            .setMethodCallHandler(updater::handle)

        notificationsChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "mifilial/notifications")
        notificationsChannel!!.setMethodCallHandler { call, result ->
            if (call.method == "startTracking") {
                try {
                    // Missing arguments fall back to trip_id 0 and expiry 0. Expiry may arrive as
                    // any Dart number, so it is read as Number and widened to Long.
                    val intent = android.content.Intent(this, TripLocationService::class.java)
                        .putExtra("trip_id", call.argument<Int>("trip_id") ?: 0)
                        .putExtra("session_id", call.argument<String>("session_id"))
                        .putExtra("token", call.argument<String>("token"))
                        .putExtra("base", call.argument<String>("base"))
                        .putExtra("expiry", call.argument<Number>("expiry")?.toLong() ?: 0L)
                    // startForegroundService exists only from Android O, so older versions fall
                    // back to startService.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) startForegroundService(intent)
                    else startService(intent)
                    window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    // The status values are read back from the intent, so they hold the same
                    // defaulted values the service received; token and base are left out of the
                    // status.
                    TripLocationService.status = mapOf(
                        "active" to true,
                        "trip_id" to intent.getIntExtra("trip_id", 0),
                        "session_id" to intent.getStringExtra("session_id"),
                        "expiry" to intent.getLongExtra("expiry", 0L)
                    )
                    result.success(true)
                } catch (_: Exception) {
                    // Any failure while building or starting the service is reported as a single
                    // tracking_start error.
                    result.error("tracking_start", "No se pudo iniciar el recorrido de Android.", null)
                }
            } else if (call.method == "stopTracking") {
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                // The persisted session is cleared before the service stops, so a later onResume
                // finds nothing to restart.
                TrackingSessionStore.clear(this)
                TripLocationService.status = mapOf("active" to false)
                stopService(android.content.Intent(this, TripLocationService::class.java))
                result.success(null)
            } else if (call.method == "recoverTracking") {
                // This may restart a persisted session first, so the returned status reflects that
                // attempt.
                recoverTracking()
                result.success(TripLocationService.status)
            } else if (call.method == "trackingStatus") {
                result.success(TripLocationService.status)
            } else if (call.method == "batteryStatus") {
                val power = getSystemService(POWER_SERVICE) as android.os.PowerManager
                result.success(mapOf(
                    "unrestricted" to power.isIgnoringBatteryOptimizations(packageName),
                    "power_save" to power.isPowerSaveMode
                ))
            } else if (call.method == "batterySettings") {
                try {
                    // If the battery-optimization list cannot be opened, the app details screen is
                    // tried instead; the call reports false only when both screens fail to open.
                    startActivity(android.content.Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    result.success(true)
                } catch (_: Exception) {
                    try {
                        startActivity(android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:$packageName")))
                        result.success(true)
                    } catch (_: Exception) { result.success(false) }
                }
            } else if (call.method == "initialTap") {
                // Returns the ids from the launch intent, with null values when the app was not
                // opened from a notification.
                result.success(mapOf(
                    "organization_id" to intent.getStringExtra("mifilial_org"),
                    "notification_id" to intent.getStringExtra("mifilial_notice"),
                ))
                // Removing the extras means the same tap is reported only once per launch intent.
                intent.removeExtra("mifilial_org"); intent.removeExtra("mifilial_notice")
            } else if (call.method == "createChannel") {
                createNotificationChannel()
                result.success(null)
            } else if (call.method == "show") {
                createNotificationChannel()
                // On Android 13 and later without the notification permission, the call succeeds
                // silently and nothing is shown.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    result.success(null)
                } else {
                    // CLEAR_TOP removes any activities above this one; the ids travel as the
                    // extras that initialTap and onNewIntent read.
                    val launch = android.content.Intent(this, MainActivity::class.java).addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    launch.putExtra("mifilial_org", call.argument<String>("organization_id"))
                    launch.putExtra("mifilial_notice", call.argument<String>("notification_id"))
                    // The request code is the hash of the notification id, so each id gets its own
                    // PendingIntent, and UPDATE_CURRENT refreshes its extras; a missing id uses
                    // the hash of "0".
                    val opening = android.app.PendingIntent.getActivity(this, (call.argument<String>("id") ?: "0").hashCode(), launch, android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE)
                    // On Android O and later the builder is bound to the channel id created just
                    // above.
                    val builder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) android.app.Notification.Builder(this, "mifilial_updates") else @Suppress("DEPRECATION") android.app.Notification.Builder(this)
                    @Suppress("DEPRECATION") val notification = builder
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(call.argument<String>("title") ?: "MiFilial")
                        .setContentText(call.argument<String>("body") ?: "Tenés un aviso nuevo")
                        .setContentIntent(opening).setAutoCancel(true).build()
                    val manager = getSystemService(NOTIFICATION_SERVICE) as android.app.NotificationManager
                    // The notification id is the hash of the id string, so showing the same id
                    // again replaces the earlier notification. A missing id here hashes
                    // "MiFilial", not "0" as in the PendingIntent.
                    manager.notify((call.argument<String>("id") ?: "MiFilial").hashCode(), notification)
                    result.success(null)
                }
            } else if (call.method == "requestPermission") {
                // Before Android 13 this permission does not exist, so the call answers true at
                // once.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED) result.success(true)
                else if (notificationResult != null) result.error("busy", "Permission request pending", null)
                else { notificationResult = result; requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1104) }
            } else result.notImplemented()
        }
    }

    override fun onResume() {
        super.onResume()
        // Each return to the foreground re-syncs the keep-screen-on flag and may restart a
        // persisted trip.
        recoverTracking()
    }

    private fun recoverTracking() {
        // When the service is already marked active, only the screen flag is restored and nothing
        // is restarted.
        if (TripLocationService.status["active"] == true) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            return
        }
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Returns early when no stored session exists or the stored one has expired.
        val intent = TrackingSessionStore.restore(this) ?: return
        // Either fine or coarse location is enough. When neither is granted, the stored session is
        // kept for a later attempt.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) return
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // The error entry gives the Dart side a reconnecting message while the restarted
            // session resumes.
            TripLocationService.status = mapOf("active" to true, "trip_id" to intent.getIntExtra("trip_id", 0), "session_id" to intent.getStringExtra("session_id"), "expiry" to intent.getLongExtra("expiry", 0), "error" to "Reconectando el recorrido automáticamente…")
        } catch (_: Exception) {}
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Only intents that carry an organization id are forwarded, and only after the channel
        // exists.
        if (intent.hasExtra("mifilial_org")) notificationsChannel?.invokeMethod("notificationOpened", mapOf(
            "organization_id" to intent.getStringExtra("mifilial_org"),
            "notification_id" to intent.getStringExtra("mifilial_notice")
        ))
    }

    private fun createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return
        // Re-creating the channel on every show reuses the same id, which Android treats as an
        // update of the name and description.
        val channel = android.app.NotificationChannel("mifilial_updates", "Avisos de tu filial", android.app.NotificationManager.IMPORTANCE_HIGH)
        channel.description = "Reservas, cuotas, novedades y puntos de subida"
        (getSystemService(NOTIFICATION_SERVICE) as android.app.NotificationManager).createNotificationChannel(channel)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other requests are ignored; 1104 is the code that requestPermission uses.
        if (requestCode != 1104) return
        // An empty grant array, as happens when the request is interrupted, counts as denied.
        notificationResult?.success(grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
        notificationResult = null
    }
}
