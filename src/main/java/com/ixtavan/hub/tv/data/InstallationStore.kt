package com.ixtavan.hub.tv.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * The installation's own state in app-private preferences: identity, device session, activation,
 * provisioning packages, timers and the event queue. Several instances live at once, so nothing is
 * held in memory: every read goes to the preferences (one shared instance per name), and every
 * read-modify-write locks on them.
 */
class InstallationStore(context: Context) : DeviceSessionStorage {
    private val appContext = context.applicationContext
    private val preferences: SharedPreferences =
        appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun installationId(): String = synchronized(preferences) {
        preferences.getString(KEY_INSTALLATION_ID, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY_INSTALLATION_ID, it).commit()
        }
    }

    override fun deviceToken(): String? = preferences.getString(KEY_DEVICE_TOKEN, null)

    override fun deviceTokenExpiresAt(): String? = preferences.getString(KEY_DEVICE_TOKEN_EXPIRES_AT, null)

    override fun saveDeviceSession(token: String, expiresAt: String): Boolean =
        preferences.edit()
            .putString(KEY_DEVICE_TOKEN, token)
            .putString(KEY_DEVICE_TOKEN_EXPIRES_AT, expiresAt)
            .commit()

    // A token issued without an expiry drops any earlier one.
    fun saveDeviceToken(token: String) {
        preferences.edit()
            .putString(KEY_DEVICE_TOKEN, token)
            .remove(KEY_DEVICE_TOKEN_EXPIRES_AT)
            .commit()
    }

    fun authorizationDenied(): Boolean = preferences.getBoolean(KEY_AUTHORIZATION_DENIED, false)

    fun setAuthorizationDenied(denied: Boolean) {
        preferences.edit().putBoolean(KEY_AUTHORIZATION_DENIED, denied).commit()
    }

    fun signOutPending(): Boolean = preferences.getBoolean(KEY_SIGN_OUT_PENDING, false)

    fun markSignOutPending() {
        preferences.edit().putBoolean(KEY_SIGN_OUT_PENDING, true).commit()
    }

    fun saveRegistration(registration: Registration) {
        preferences.edit()
            .putString(KEY_ACTIVATION_CODE, registration.activationCode)
            .putString(KEY_DEVICE_REFERENCE, registration.deviceReference)
            .commit()
    }

    fun activationCode(): String? = preferences.getString(KEY_ACTIVATION_CODE, null)

    fun deviceReference(): String? = preferences.getString(KEY_DEVICE_REFERENCE, null)

    // Everything goes, the installation id included, so the next registration is a new
    // installation with no denied or pending sign-out state left over.
    fun clearForSignOut() {
        preferences.edit().clear().commit()
    }

    fun enqueueEvent(event: JSONObject) {
        synchronized(preferences) {
            preferences.edit().putString(KEY_EVENTS, queuedEvents().put(event).toString()).commit()
        }
    }

    fun queuedEvents(): JSONArray = JSONArray(preferences.getString(KEY_EVENTS, null) ?: "[]")

    // Removes the oldest count events, the ones a flush has just sent.
    fun removeQueuedEvents(count: Int) {
        synchronized(preferences) {
            val events = queuedEvents()
            val remaining = JSONArray()
            for (index in count until events.length()) remaining.put(events.get(index))
            preferences.edit().putString(KEY_EVENTS, remaining.toString()).commit()
        }
    }

    fun shouldRefreshCatalog(seconds: Int): Boolean = elapsedSince(KEY_CATALOG_SYNCHRONIZED_AT) >= seconds * 1_000L

    fun markCatalogSynchronized() {
        preferences.edit().putLong(KEY_CATALOG_SYNCHRONIZED_AT, System.currentTimeMillis()).commit()
    }

    fun markCatalogSyncFailed() {
        preferences.edit().putLong(KEY_CATALOG_SYNC_FAILED_AT, System.currentTimeMillis()).commit()
    }

    fun shouldCheckControl(seconds: Int): Boolean = elapsedSince(KEY_CONTROL_CHECKED_AT) >= seconds * 1_000L

    fun markControlChecked() {
        preferences.edit().putLong(KEY_CONTROL_CHECKED_AT, System.currentTimeMillis()).commit()
    }

    // Never set means an unbounded time has passed.
    private fun elapsedSince(key: String): Long =
        if (preferences.contains(key)) System.currentTimeMillis() - preferences.getLong(key, 0L) else Long.MAX_VALUE

    fun activeProvisioning(): String? = preferences.getString(KEY_ACTIVE_PROVISIONING, null)

    fun updateActiveProvisioning(rawJson: String) {
        preferences.edit().putString(KEY_ACTIVE_PROVISIONING, rawJson).commit()
    }

    fun stageProvisioning(rawJson: String) {
        preferences.edit().putString(KEY_STAGED_PROVISIONING, rawJson).commit()
    }

    /**
     * Moves the staged package into the active slot; with nothing staged the active one stays.
     * The callers pass true after a catalog rebuild or a quick repair; the flag changes nothing
     * here.
     */
    @Suppress("UNUSED_PARAMETER")
    fun promoteStagedProvisioning(rebuilt: Boolean = false) {
        synchronized(preferences) {
            val staged = preferences.getString(KEY_STAGED_PROVISIONING, null) ?: return
            preferences.edit()
                .putString(KEY_ACTIVE_PROVISIONING, staged)
                .remove(KEY_STAGED_PROVISIONING)
                .commit()
        }
    }

    fun discardStagedProvisioning() {
        preferences.edit().remove(KEY_STAGED_PROVISIONING).commit()
    }

    fun clearProvisioning() {
        preferences.edit()
            .remove(KEY_ACTIVE_PROVISIONING)
            .remove(KEY_STAGED_PROVISIONING)
            .remove(KEY_PROVIDER_ACCOUNT_EXPIRES_AT)
            .remove(KEY_CATALOG_SYNCHRONIZED_AT)
            .remove(KEY_CATALOG_SYNC_FAILED_AT)
            .remove(KEY_CONTROL_CHECKED_AT)
            .commit()
    }

    fun providerAccountExpiresAt(): String? = preferences.getString(KEY_PROVIDER_ACCOUNT_EXPIRES_AT, null)

    // null removes the stored expiry.
    fun saveProviderAccountExpiresAt(value: String?) {
        preferences.edit().putString(KEY_PROVIDER_ACCOUNT_EXPIRES_AT, value).commit()
    }

    // Drops the timers, so the repair's refresh is not held back by an earlier check or failure.
    // The staged package stays: the repair promotes or discards it afterwards.
    fun clearQuickRepairTemporaryState() {
        preferences.edit()
            .remove(KEY_CONTROL_CHECKED_AT)
            .remove(KEY_CATALOG_SYNC_FAILED_AT)
            .commit()
    }

    fun clearImageCache(): Result<Unit> = runCatching {
        check(File(appContext.cacheDir, IMAGE_CACHE_DIRECTORY).deleteRecursively()) {
            "O cache de imagens não pode ser limpo."
        }
    }

    fun interruptedPlayback(): InterruptedPlaybackSession? =
        preferences.getString(KEY_INTERRUPTED_PLAYBACK, null)?.let { raw ->
            runCatching {
                val json = JSONObject(raw)
                InterruptedPlaybackSession(
                    itemId = json.getString("itemId"),
                    itemType = json.getString("itemType"),
                    positionMs = json.getLong("positionMs"),
                    durationMs = json.getLong("durationMs"),
                    sourceVersion = json.getInt("sourceVersion"),
                )
            }.getOrNull()
        }

    fun saveInterruptedPlayback(session: InterruptedPlaybackSession): Boolean {
        val json = JSONObject()
            .put("itemId", session.itemId)
            .put("itemType", session.itemType)
            .put("positionMs", session.positionMs)
            .put("durationMs", session.durationMs)
            .put("sourceVersion", session.sourceVersion)
        return preferences.edit().putString(KEY_INTERRUPTED_PLAYBACK, json.toString()).commit()
    }

    fun clearInterruptedPlayback() {
        preferences.edit().remove(KEY_INTERRUPTED_PLAYBACK).commit()
    }

    fun saveLastLiveChannelId(itemId: String) {
        preferences.edit().putString(KEY_LAST_LIVE_CHANNEL_ID, itemId).commit()
    }

    /**
     * AES-GCM under a key held in the Android Keystore, as "<iv>:<ciphertext+tag>" in Base64.
     */
    fun encryptLocal(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        cipher.updateAAD(ASSOCIATED_DATA)
        val initializationVector = cipher.iv.base64()
        val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8)).base64()
        return "$initializationVector:$ciphertext"
    }

    fun decryptLocal(envelope: String): String {
        val parts = envelope.split(':', limit = 2)
        require(parts.size == 2) { "Envelope local invalido." }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(GCM_TAG_BITS, parts[0].decodeBase64()))
        cipher.updateAAD(ASSOCIATED_DATA)
        return String(cipher.doFinal(parts[1].decodeBase64()), Charsets.UTF_8)
    }

    // Not cached per instance: the Keystore holds the one key, and the class lock keeps two
    // instances from generating two keys under the alias.
    private fun getOrCreateKey(): SecretKey = synchronized(InstallationStore::class.java) {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)
            ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
                .apply {
                    init(
                        KeyGenParameterSpec.Builder(
                            KEY_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .build()
                    )
                }
                .generateKey()
    }

    private fun ByteArray.base64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

    private fun String.decodeBase64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)

    private companion object {
        const val PREFERENCES_NAME = "ixtavan_installation"
        const val KEY_INSTALLATION_ID = "installation_id"
        const val KEY_DEVICE_TOKEN = "device_token"
        const val KEY_DEVICE_TOKEN_EXPIRES_AT = "device_token_expires_at"
        const val KEY_AUTHORIZATION_DENIED = "authorization_denied"
        const val KEY_SIGN_OUT_PENDING = "sign_out_pending"
        const val KEY_ACTIVATION_CODE = "activation_code"
        const val KEY_DEVICE_REFERENCE = "device_reference"
        const val KEY_EVENTS = "queued_events"
        const val KEY_CATALOG_SYNCHRONIZED_AT = "catalog_synchronized_at"
        const val KEY_CATALOG_SYNC_FAILED_AT = "catalog_sync_failed_at"
        const val KEY_CONTROL_CHECKED_AT = "control_checked_at"
        const val KEY_ACTIVE_PROVISIONING = "active_provisioning"
        const val KEY_STAGED_PROVISIONING = "staged_provisioning"
        const val KEY_PROVIDER_ACCOUNT_EXPIRES_AT = "provider_account_expires_at"
        const val KEY_INTERRUPTED_PLAYBACK = "interrupted_playback"
        const val KEY_LAST_LIVE_CHANNEL_ID = "last_live_channel_id"
        const val IMAGE_CACHE_DIRECTORY = "images"
        const val KEY_ALIAS = "ixtavan_installation_local_v1"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_BITS = 128
        val ASSOCIATED_DATA = "ixtavan-installation-local-v1".toByteArray(Charsets.UTF_8)
    }
}
