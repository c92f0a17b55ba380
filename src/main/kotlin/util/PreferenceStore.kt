@file:JvmName("PreferenceStore")

package util

import android.content.Context
import android.provider.Settings
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

// The purchase check. When the store reports a feature bought, ShopActivity stores createSignedId(context, true)
// in "secure_prefs" under the feature's key; isIdVerified accepts only a value signed on this device: an HMAC of
// the device's id with a key made on the device and kept in the app's private storage.
// Java calls the check as util.PreferenceStore.isIdVerified(context, key).

private const val SECURE_PREFS = "secure_prefs"
private const val SIGNING_KEY_PREFS = "secure_prefs_signing_key"
private const val SIGNING_KEY = "signing_key"
private const val MAC_ALGORITHM = "HmacSHA256"

/** This device's id signed with the device's key; null when there is no key yet and [createKey] is false. */
fun createSignedId(context: Context, createKey: Boolean): String? {
    val key = signingKey(context, createKey) ?: return null
    val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    val mac = Mac.getInstance(MAC_ALGORITHM)
    mac.init(SecretKeySpec(key, MAC_ALGORITHM))
    return Base64.encodeToString(mac.doFinal(deviceId.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
}

/** True when "secure_prefs" holds, under [key], the id that createSignedId signed on this device. */
fun Context.isIdVerified(key: String): Boolean {
    val stored = getSharedPreferences(SECURE_PREFS, Context.MODE_PRIVATE).getString(key, null) ?: return false
    return stored == createSignedId(this, false)
}

private fun signingKey(context: Context, createKey: Boolean): ByteArray? {
    val prefs = context.getSharedPreferences(SIGNING_KEY_PREFS, Context.MODE_PRIVATE)
    prefs.getString(SIGNING_KEY, null)?.let { return Base64.decode(it, Base64.NO_WRAP) }
    if (!createKey) return null
    val key = ByteArray(32)
    SecureRandom().nextBytes(key)
    prefs.edit().putString(SIGNING_KEY, Base64.encodeToString(key, Base64.NO_WRAP)).apply()
    return key
}
