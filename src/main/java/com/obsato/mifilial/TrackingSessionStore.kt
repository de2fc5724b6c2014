/*
 * Keeps at most one trip session, made of the extras used to start TripLocationService, as AES-GCM
 * ciphertext in a private SharedPreferences file named after the key alias. save serializes the
 * extras to JSON and encrypts them, restore decrypts them and rebuilds the service intent, and
 * clear wipes the file. restore also clears the file whenever decryption or parsing fails.
 */
package com.obsato.mifilial

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

// Persists the active trip session encrypted with an AndroidKeyStore AES-GCM key.
// An expired session is cleared when it is restored.
object TrackingSessionStore {
    private const val ALIAS = "mifilial_active_trip"

    /**
     * Reuses the keystore key under ALIAS or generates one on first use. The key never leaves
     * AndroidKeyStore, and its GCM/no-padding setup must match the transformation used in save and
     * restore.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (store.containsAlias(ALIAS)) {
            return (store.getEntry(ALIAS, null) as KeyStore.SecretKeyEntry).secretKey
        }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val purposes = KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        generator.init(KeyGenParameterSpec.Builder(ALIAS, purposes)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build())
        return generator.generateKey()
    }

    fun save(context: Context, intent: android.content.Intent) {
        val json = JSONObject()
            .put("trip_id", intent.getIntExtra("trip_id", 0))
            .put("session_id", intent.getStringExtra("session_id"))
            .put("token", intent.getStringExtra("token"))
            .put("base", intent.getStringExtra("base"))
            .put("expiry", intent.getLongExtra("expiry", 0L))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher generates a fresh one on each save; it is stored next to
        // the data because decryption needs it.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val encrypted = cipher.doFinal(json.toString().toByteArray(Charsets.UTF_8))
        // commit writes synchronously, so the session is on disk before save returns.
        context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE).edit()
            .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .commit()
    }

    fun restore(context: Context): android.content.Intent? {
        return try {
            val prefs = context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE)
            val iv = prefs.getString("iv", null) ?: return null
            val encrypted = prefs.getString("data", null) ?: return null
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag length matches the GCM default used when encrypting. A different key
            // or altered data makes doFinal throw.
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)))
            val json = JSONObject(String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), Charsets.UTF_8))
            // Expiry is compared as epoch milliseconds, so a stored expiry of 0 has always already
            // passed.
            if (json.getLong("expiry") <= System.currentTimeMillis()) {
                clear(context)
                return null
            }
            android.content.Intent(context, TripLocationService::class.java)
                .putExtra("trip_id", json.getInt("trip_id"))
                .putExtra("session_id", json.getString("session_id"))
                .putExtra("token", json.getString("token"))
                .putExtra("base", json.getString("base"))
                .putExtra("expiry", json.getLong("expiry"))
        } catch (_: Exception) {
            // This branch also handles missing fields: org.json put drops a null string, so the
            // matching getString throws and lands here, as does any crypto error.
            clear(context)
            null
        }
    }

    fun clear(context: Context) {
        // Removes both the IV and the data in one synchronous write.
        context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE).edit().clear().commit()
    }
}
