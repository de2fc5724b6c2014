/*
 * Shares the phone's position for one trip from a foreground service. onStartCommand validates the
 * session extras, or an intent restored after a restart, shows an ongoing notification with a
 * pause action, holds a partial wake lock and subscribes to the GPS and network providers. Each
 * fix goes through onLocationChanged, which throttles and filters it before posting it on a single
 * background thread. The expiryCheck loop on the main looper re-subscribes when fixes stall,
 * resends the last good fix and ends sharing at expiry, while the companion's status map reports
 * progress and errors.
 */
package com.obsato.mifilial

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

@Suppress("DEPRECATION") class TripLocationService : Service(), LocationListener {
  private val handler = Handler(Looper.getMainLooper())
  private val worker = Executors.newSingleThreadExecutor()
  /**
   * Set by compareAndSet in onLocationChanged and cleared on every exit path, including the
   * worker's finally, so at most one position POST is in flight.
   */
  private val sending = AtomicBoolean(false)
  private var manager: LocationManager? = null
  private var lastGood: Location? = null
  private var session = ""
  private var token = ""
  private var base = ""
  private var trip = 0
  /**
   * Wall-clock milliseconds, compared with currentTimeMillis; the four timestamps below use the
   * elapsedRealtime clock in milliseconds instead.
   */
  private var expiry = 0L
  private var lastAttempt = 0L
  private var lastDeliveredAt = 0L
  private var lastFixAt = 0L
  private var lastGpsRefresh = 0L
  private var wakeLock: PowerManager.WakeLock? = null
  /**
   * Runs every 15 s. For example, if the last fix was 70 s ago and the last subscription 65 s ago,
   * it re-subscribes; if nothing was delivered for more than 10 s, it resends lastGood through the
   * normal throttles.
   */
  private val expiryCheck = object : Runnable {
    override fun run() {
      if (System.currentTimeMillis() >= expiry) {
        finishSharing()
        return
      }
      val now = SystemClock.elapsedRealtime()
      if (now - lastFixAt > 60_000 && now - lastGpsRefresh > 60_000) subscribeToLocation()
      // The resend is dropped once lastGood's own time is over 120 s old, so a stale fix is not
      // repeated forever.
      if (now - lastDeliveredAt > 10_000 && lastGood != null) onLocationChanged(lastGood!!)
      handler.postDelayed(this, 15_000)
    }
  }

  companion object {
    const val STOP = "com.obsato.mifilial.STOP_TRACKING"
    /**
     * Replaced as a whole map on every change rather than mutated in place.
     */
    @Volatile var status: Map<String, Any?> = mapOf("active" to false)
  }

  override fun onBind(intent: Intent?) = null
  override fun onStartCommand(incoming: Intent?, flags: Int, startId: Int): Int {
    // A null intent is what a START_STICKY restart delivers, so the saved session is restored
    // instead; with nothing saved the service stops.
    val intent = incoming ?: TrackingSessionStore.restore(this)
    if (intent?.action == STOP) {
      finishSharing()
      return START_NOT_STICKY
    }
    if (intent == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    trip = intent.getIntExtra("trip_id", 0)
    session = intent.getStringExtra("session_id").orEmpty()
    token = intent.getStringExtra("token").orEmpty()
    base = intent.getStringExtra("base").orEmpty()
    expiry = intent.getLongExtra("expiry", 0)
    // Every field is required: a positive trip, a non-empty session and token, an https base and
    // an expiry still in the future.
    if (trip <= 0 || session.isEmpty() || token.isEmpty() || !base.startsWith("https://") || expiry <= System.currentTimeMillis()) {
      stopSelf()
      return START_NOT_STICKY
    }
    // A failed save does not block sharing; it only means a restart cannot restore the session.
    try { TrackingSessionStore.save(this, intent) } catch (e: Exception) {}
    val channelId = "mifilial_route"
    val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationManager.createNotificationChannel(NotificationChannel(channelId, "Recorrido compartido", NotificationManager.IMPORTANCE_LOW))
    }
    val openIntent = PendingIntent.getActivity(this, 1801,
      Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val stopIntent = PendingIntent.getService(this, 1802,
      Intent(this, TripLocationService::class.java).setAction(STOP),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, channelId) else Notification.Builder(this)
    builder
      .setSmallIcon(R.drawable.ic_notification).setContentTitle("MiFilial · recorrido compartido")
      .setContentText("La ubicación sigue activa al cambiar de app. Tocá Pausar para detenerla.")
      .setContentIntent(openIntent).setOngoing(true).setOnlyAlertOnce(true)
      .addAction(Notification.Action.Builder(android.R.drawable.ic_media_pause, "Pausar", stopIntent).build())
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(1800, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) else startForeground(1800, builder.build())
    // Repeated start commands keep the lock already held, and since it is not reference-counted a
    // single release in onDestroy frees it.
    if (wakeLock?.isHeld != true) {
      val power = getSystemService(POWER_SERVICE) as PowerManager
      wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MiFilial:TripLocation").apply {
        setReferenceCounted(false)
        // The timeout is the time left, clamped to 1 s..8 h: an expiry 3 h away holds 3 h, one 10
        // h away holds only 8 h.
        acquire((expiry - System.currentTimeMillis()).coerceIn(1_000L, 8 * 60 * 60 * 1000L))
      }
    }
    manager = getSystemService(LOCATION_SERVICE) as LocationManager
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
      checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      stopSelf()
      return START_NOT_STICKY
    }
    try {
      subscribeToLocation()
      status = mapOf("active" to true, "trip_id" to trip, "session_id" to session, "expiry" to expiry)
      // Removing before posting keeps repeated start commands from running two check loops.
      handler.removeCallbacks(expiryCheck)
      handler.post(expiryCheck)
    } catch (e: Exception) {
      status = mapOf("active" to false, "error" to "No se pudo iniciar el GPS del teléfono.")
      stopSelf()
    }
    // Sticky, so the system may recreate the service with a null intent, which the restore step at
    // the top handles.
    return START_STICKY
  }
  override fun onLocationChanged(location: Location) {
    // Ignores fixes whose own time is over 2 minutes old and anything after expiry.
    if (System.currentTimeMillis() - location.time > 120_000 || System.currentTimeMillis() >= expiry) return
    // Send one position at a time; fixes arriving while a request is in flight are dropped.
    if (SystemClock.elapsedRealtime() - lastAttempt < 4_500 || !sending.compareAndSet(false, true)) return
    lastAttempt = SystemClock.elapsedRealtime()
    // lastAttempt is already updated, so after rejecting an unusable accuracy the next fix still
    // waits 4.5 s.
    if (!location.hasAccuracy() || !location.accuracy.isFinite() || location.accuracy < 0 || location.accuracy > 5_000) {
      sending.set(false)
      status = status + mapOf("error" to "Buscando ubicación. Revisá que el GPS esté activado.")
      return
    }
    // Nanoseconds become milliseconds on the same clock expiryCheck reads.
    lastFixAt = location.elapsedRealtimeNanos / 1_000_000
    val previous = lastGood
    // Rejects implausible jumps between two fixes of 60 m accuracy or better: 600 m in 10 s gives
    // 60 m/s, above the 55 m/s limit. lastGood stays unchanged, so the next fix is compared with
    // the same anchor.
    if (previous != null && previous.accuracy <= 60 && location.accuracy <= 60 &&
      location.time > previous.time && location.distanceTo(previous) / ((location.time - previous.time) / 1_000f) > 55f) {
      sending.set(false)
      return
    }
    lastGood = Location(location)
    // Snapshots for the worker; comparing currentSession with session later ignores results that
    // arrive after a different session has started.
    val currentTrip = trip
    val currentSession = session
    val currentToken = token
    val currentBase = base
    val utcFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    // Accuracy is clamped to 0..100000 and the timestamp is UTC, built from the fix time rather
    // than the send time.
    val body = JSONObject().put("latitude", location.latitude).put("longitude", location.longitude)
      .put("accuracy", location.accuracy.toDouble().coerceIn(0.0, 100_000.0)).put("sampled_at", utcFormat.format(Date(location.time)))
    worker.execute {
      try {
        val code = post(currentBase, "/trips/$currentTrip/tracking/$currentSession/position", currentToken, body)
        // These codes end sharing on the main thread without posting a stop request, and only if
        // the session has not changed.
        if (code == 401 || code == 403 || code == 404 || code == 410) {
          handler.post { if (currentSession == session) { TrackingSessionStore.clear(this); stopSelf() } }
        } else handler.post {
          // Any other code keeps the service running; expiryCheck's resend retries later. Status
          // changes on the main thread, where onDestroy resets it, so neither overwrites the other;
          // the session is compared there too, as in the stop path above.
          if (currentSession != session) return@post
          if (code in 200..299) {
            lastDeliveredAt = SystemClock.elapsedRealtime()
            status = status + mapOf(
              "last_sent" to System.currentTimeMillis(),
              "accuracy" to location.accuracy.toDouble(),
              "error" to if (location.accuracy > 60) "Ubicación aproximada. Mejorando precisión automáticamente." else null
            )
          } else {
            status = status + mapOf("error" to "Sin conexión con la filial. Reintentando automáticamente.")
          }
        }
      } catch (e: Exception) {
        handler.post { status = status + mapOf("error" to "Sin conexión. La ubicación se actualizará al recuperar señal.") }
      } finally {
        sending.set(false)
      }
    }
  }

  private fun subscribeToLocation() {
    lastGpsRefresh = SystemClock.elapsedRealtime()
    val hasFine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    val hasCoarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    if (!hasFine && !hasCoarse) {
      status = status + mapOf("error" to "Falta permiso de ubicación. Habilitalo desde Ajustes.")
      return
    }
    // Clears earlier registrations so re-subscribing from expiryCheck does not add duplicate
    // listeners.
    try { manager?.removeUpdates(this) } catch (e: Exception) {}
    listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
      if (provider == LocationManager.GPS_PROVIDER && !hasFine) return@forEach
      try {
        val targetManager = manager ?: return@forEach
        if (targetManager.allProviders?.contains(provider) != true) return@forEach
        // Periodic updates with no minimum distance, so fixes keep arriving while stationary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          // 5 s interval, fastest 4.5 s to match the send throttle, no batching delay.
          val request = LocationRequest.Builder(5_000L)
            .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
            .setMinUpdateIntervalMillis(4_500L)
            .setMaxUpdateDelayMillis(0L)
            .build()
          targetManager.requestLocationUpdates(provider, request, mainExecutor, this)
        } else {
          // No minimum distance, with callbacks delivered on the main looper.
          targetManager.requestLocationUpdates(provider, 5_000L, 0f, this, handler.looper)
        }
      } catch (e: Exception) { status = status + mapOf("error" to "Buscando señal GPS. Se reintentará automáticamente.") }
    }
  }
  override fun onProviderDisabled(provider: String) {
    status = status + mapOf("error" to "Esperando señal GPS. La reconexión es automática.")
  }
  override fun onProviderEnabled(provider: String) {
    status = status + mapOf("error" to "Recuperando señal GPS automáticamente…")
  }
  @Deprecated("Deprecated in Java")
  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

  /**
   * Returns the HTTP status code; redirects are not followed, so a 3xx counts as a failed send,
   * and I/O errors propagate to the caller.
   */
  private fun post(api: String, path: String, credential: String, body: JSONObject): Int {
    val connection = URL(api + path).openConnection() as HttpURLConnection
    try {
      connection.instanceFollowRedirects = false
      connection.requestMethod = "POST"; connection.connectTimeout = 10_000; connection.readTimeout = 15_000
      connection.setRequestProperty("Authorization", "Bearer $credential")
      connection.setRequestProperty("Content-Type", "application/json"); connection.setRequestProperty("Accept", "application/json")
      connection.doOutput = true
      connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
      return connection.responseCode
    } finally { connection.disconnect() }
  }
  private fun finishSharing() {
    TrackingSessionStore.clear(this)
    val finishTrip = trip; val finishSession = session; val finishToken = token; val finishBase = base
    // Sent only when the session is complete; failures are ignored, and the queued task can still
    // run after onDestroy, because shutdown does not cancel submitted work.
    if (finishTrip > 0 && finishSession.isNotEmpty() && finishToken.isNotEmpty()) worker.execute { try { post(finishBase, "/trips/$finishTrip/tracking/$finishSession/stop", finishToken, JSONObject()) } catch (e: Exception) {} }
    stopSelf()
  }
  override fun onDestroy() {
    handler.removeCallbacks(expiryCheck)
    try { manager?.removeUpdates(this) } catch (e: Exception) {}
    if (wakeLock?.isHeld == true) wakeLock?.release()
    wakeLock = null
    // Resets status to inactive and blanks the token so a destroyed instance keeps no credential.
    status = mapOf("active" to false)
    token = ""
    worker.shutdown()
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

}
