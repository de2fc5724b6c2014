/*
 * Downloads, verifies and opens the installer for an APK update of this app, driven over a Flutter
 * method channel. handle dispatches "download", "progress" and "install". A download runs on one
 * background thread and streams into a partial file while hashing it. After the hash, size,
 * package name and version code all match, it renames that file to the final APK and writes a JSON
 * record of the build and hash. install needs both files, and cleanup drops them once the
 * installed build catches up. The worker, busy flag and progress map live in the companion, so all
 * AppUpdater instances share them.
 */
package com.obsato.mifilial

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class AppUpdater(private val activity: Activity) {
    private fun folder() = File(activity.cacheDir, "updates").apply { mkdirs() }
    private fun apk() = File(folder(), "update.apk")
    private fun metadata() = File(folder(), "update.json")
    /**
     * Uses longVersionCode from API 28 and the int versionCode before it; download and cleanup
     * compare announced builds against this value.
     */
    private fun installedBuild(): Long {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }

    /**
     * Does nothing while a download holds the flag. The APK and record are kept only while the
     * recorded build is newer than the installed one: a record of 42 with 42 installed deletes
     * both. If the record cannot be read or parsed, both are deleted.
     */
    fun cleanup() {
        if (busy.get()) return
        try {
            if (metadata().exists() && installedBuild() >= JSONObject(metadata().readText()).getLong("build")) {
                apk().delete()
                metadata().delete()
            }
            File(folder(), "update.part").delete()
        } catch (_: Exception) {
            apk().delete()
            metadata().delete()
        }
    }

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "download" -> {
                // The shared flag is claimed atomically, so a second concurrent call gets the
                // "busy" error instead of queueing.
                if (!busy.compareAndSet(false, true)) {
                    result.error("busy", "Ya hay una actualización descargándose.", null)
                    return
                }
                val url = call.argument<String>("url").orEmpty()
                val sha256 = call.argument<String>("sha256").orEmpty()
                // A missing build or byte count becomes 0, which the checks below reject: the
                // build must exceed the installed one and the size must be at least 1.
                val build = call.argument<Number>("build")?.toLong() ?: 0L
                val expected = call.argument<Number>("bytes")?.toLong() ?: 0L
                worker.execute {
                    try {
                        // Channel results are posted to the main looper because this block
                        // finishes on the worker thread.
                        val main = Handler(Looper.getMainLooper())
                        val part = File(folder(), "update.part")
                        try {
                            val uri = URL(url)
                            // Only plain HTTPS APK links under /downloads/ on the update host are accepted.
                            require(uri.protocol == "https" && uri.host == "app.example" &&
                                uri.port in listOf(-1, 443) && uri.userInfo == null &&
                                uri.path.startsWith("/downloads/") && uri.path.endsWith(".apk") &&
                                uri.query == null && uri.ref == null)
                            // The hash must be exactly 64 hex characters, and the size is capped
                            // at 300 MiB (314572800 bytes).
                            require(sha256.matches(Regex("[a-fA-F0-9]{64}")) &&
                                build > installedBuild() && expected in 1..(300L * 1024 * 1024))
                            // Old files are removed first, so a failed run cannot leave an earlier
                            // APK paired with a record.
                            apk().delete(); metadata().delete(); part.delete()
                            val connection = (uri.openConnection() as HttpURLConnection).apply {
                                // Redirects are not followed, so a redirect status fails the
                                // HTTP_OK check below.
                                instanceFollowRedirects = false
                                connectTimeout = 15000
                                readTimeout = 30000
                            }
                            try {
                                // The declared Content-Length must equal the announced size, so an
                                // unknown length (-1) fails.
                                require(connection.responseCode == HttpURLConnection.HTTP_OK &&
                                    connection.contentLengthLong == expected)
                                val digest = MessageDigest.getInstance("SHA-256")
                                var received = 0L
                                progress = mapOf("received" to received, "total" to expected)
                                connection.inputStream.use { input ->
                                    part.outputStream().use { output ->
                                        val buffer = ByteArray(64 * 1024)
                                        while (true) {
                                            val read = input.read(buffer)
                                            if (read < 0) break
                                            received += read
                                            // Fails as soon as the stream passes the announced
                                            // size, before the extra bytes are written.
                                            require(received <= expected)
                                            digest.update(buffer, 0, read)
                                            output.write(buffer, 0, read)
                                            // Each chunk replaces the map with a new one.
                                            // @Volatile lets the "progress" call on the main
                                            // thread see the latest map.
                                            progress = mapOf("received" to received, "total" to expected)
                                        }
                                    }
                                }
                                // Digest bytes are formatted as lowercase hex pairs and compared
                                // ignoring case, so an uppercase announced hash still matches.
                                require(received == expected && digest.digest()
                                    .joinToString("") { "%02x".format(it) }.equals(sha256, true))
                            } finally {
                                connection.disconnect()
                            }
                            // The downloaded archive must be this app at exactly the announced build.
                            val pkg = activity.packageManager.getPackageArchiveInfo(part.absolutePath, 0)
                            require(pkg != null && pkg.packageName == activity.packageName &&
                                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg.longVersionCode else pkg.versionCode.toLong()) == build)
                            // The partial file becomes the APK only after every check passes, and
                            // the record is written last. install therefore sees both files only
                            // after a verified download.
                            require(part.renameTo(apk()))
                            metadata().writeText(JSONObject().put("build", build).put("sha256", sha256).toString())
                            main.post { result.success(true) }
                        } catch (_: Exception) {
                            // Any failed require or I/O error ends up here and removes all three
                            // files.
                            part.delete(); apk().delete(); metadata().delete()
                            main.post {
                                result.error(
                                    "download",
                                    "No pudimos descargar y verificar la actualización. Revisá tu conexión y el espacio disponible e intentá nuevamente.",
                                    null,
                                )
                            }
                        }
                    } finally {
                        // Cleared in finally, so even an error thrown inside the catch releases
                        // the flag.
                        busy.set(false)
                    }
                }
            }
            "progress" -> result.success(progress)
            "install" -> {
                try {
                    require(apk().isFile && metadata().isFile)
                    // From API 26, installing needs this app's unknown-sources permission. Without
                    // it, the settings screen opens and "permission" is returned so the caller can
                    // call install again later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
                        activity.startActivity(Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.packageName)
                        ))
                        result.success("permission")
                        return
                    }
                    // The APK is exposed through a FileProvider with the authority packageName +
                    // ".updates", and read permission is granted to the installer.
                    val apkUri = FileProvider.getUriForFile(
                        activity, activity.packageName + ".updates", apk(),
                    )
                    activity.startActivity(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(apkUri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                    result.success("installer")
                } catch (_: Exception) {
                    result.error("install", "No pudimos abrir el instalador. Volvé a intentar.", null)
                }
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        /**
         * Shared across instances; the single thread means downloads never run in parallel.
         */
        private val worker = Executors.newSingleThreadExecutor()
        private val busy = AtomicBoolean(false)
        @Volatile private var progress: Map<String, Any> = mapOf("received" to 0L, "total" to 0L)
    }
}
