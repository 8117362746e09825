package com.ixtavan.hub.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixtavan.hub.tv.data.CatalogCategory
import com.ixtavan.hub.tv.data.CatalogItem
import com.ixtavan.hub.tv.data.EndpointTestResult
import com.ixtavan.hub.tv.data.security.AdultContentDescriptor
import com.ixtavan.hub.tv.data.security.AdultContentPolicy
import com.ixtavan.hub.tv.data.security.AdultContentRules
import com.ixtavan.hub.tv.data.security.ParentalControlManager
import com.ixtavan.hub.tv.data.security.PinChangeResult
import com.ixtavan.hub.tv.data.security.PinVerificationResult
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    private val parentalManager = ParentalControlManager(application)
    @Volatile private var unlockedAdultScope: String? = null
    @Volatile private var adultPolicy: AdultContentPolicy? = null
    private val parentalSessionEpoch = AtomicLong()
    private val _parentalStatus = MutableStateFlow(parentalManager.status())

    suspend fun unlockParental(
        scope: String,
        pin: String,
    ): PinVerificationResult {
        // Captured before the PIN check so a lockParentalSession call that runs while the check is
        // in progress can be detected afterwards.
        val attemptEpoch = parentalSessionEpoch.get()
        return withContext(Dispatchers.IO) {
            val result = withPin(pin) { parentalManager.unlock(it) }
            if (result == PinVerificationResult.Accepted) {
                // The epoch moved, so the session was locked during the check. The lock wins: the
                // fresh unlock is undone and Cancelled is returned even though the PIN was right.
                if (parentalSessionEpoch.get() != attemptEpoch) {
                    parentalManager.lockSession()
                    // withPin already published an unlocked status, so it has to be published
                    // again after relocking.
                    refreshParentalStatus()
                    return@withContext PinVerificationResult.Cancelled
                }
                unlockedAdultScope = scope
            }
            result
        }
    }

    suspend fun verifyParentalPin(pin: String): PinVerificationResult = withContext(Dispatchers.IO) {
        withPin(pin) { parentalManager.verifyPin(it) }
    }

    suspend fun setParentalEnabled(
        enabled: Boolean,
        currentPin: String,
    ): PinVerificationResult = withContext(Dispatchers.IO) {
        withPin(currentPin) {
            if (enabled) parentalManager.enable(it) else parentalManager.disable(it)
        }.also { refreshParentalStatus() }
    }

    suspend fun changeParentalPin(
        currentPin: String,
        newPin: String,
        confirmation: String,
    ): PinChangeResult = withContext(Dispatchers.IO) {
        val current = currentPin.toCharArray()
        val replacement = newPin.toCharArray()
        val repeated = confirmation.toCharArray()
        try {
            parentalManager.changePin(current, replacement, repeated).also { refreshParentalStatus() }
        } finally {
            // Wipe the PIN copies from memory once the change has been attempted
            current.fill('\u0000')
            replacement.fill('\u0000')
            repeated.fill('\u0000')
        }
    }

    fun lockParentalSession() {
        // Bumped first so any unlock still checking its PIN sees the change and backs out.
        parentalSessionEpoch.incrementAndGet()
        unlockedAdultScope = null
        // The UI sees the locked state at once, before the manager's own lock finishes on the IO
        // thread.
        _parentalStatus.value = _parentalStatus.value.copy(sessionUnlocked = false)
        viewModelScope.launch(Dispatchers.IO) { parentalManager.lockSession() }
    }

    /**
     * The PIN copy is wiped even if the operation throws. The status is refreshed only when the
     * operation returns.
     */
    private fun <T> withPin(pin: String, operation: (CharArray) -> T): T {
        val characters = pin.toCharArray()
        return try {
            operation(characters).also { refreshParentalStatus() }
        } finally {
            characters.fill('\u0000')
        }
    }

    private fun refreshParentalStatus() {
        _parentalStatus.value = parentalManager.status()
    }

    private fun adultContentPolicy(): AdultContentPolicy? {
        return adultPolicy
    }

    private fun categoryAndItemDescriptor(category: CatalogCategory?, item: CatalogItem?): AdultContentDescriptor {
        return AdultContentDescriptor(
            categoryId = category?.id,
            contentId = item?.id,
            categoryName = category?.name,
            contentName = item?.name,
            rating = item?.rating,
            isCatalogAdult = category?.isAdult == true || item?.isAdult == true,
        )
    }

    private fun configuredAdultContentPolicy(rawJson: String): AdultContentPolicy {
        // Malformed JSON or a missing section leaves configured null, which gives empty rule sets.
        // A top-level section takes precedence over the one under "player".
        val configured = runCatching {
            val root = JSONObject(rawJson)
            root.optJSONObject("parentalControl")
                ?: root.optJSONObject("player")?.optJSONObject("parentalControl")
        }.getOrNull()
        return AdultContentPolicy(
            AdultContentRules(
                adultCategoryIds = configuredStrings(configured, "adultCategoryIds"),
                adultContentIds = configuredStrings(configured, "adultContentIds"),
                adultTerms = configuredStrings(configured, "adultTerms"),
            ),
        )
    }

    private fun configuredStrings(configured: JSONObject?, name: String): Set<String> {
        val values = configured?.optJSONArray(name) ?: return emptySet()
        // Entries are trimmed, blank ones are dropped, and duplicates collapse. For example, ["
        // a", "a", ""] gives {"a"}.
        return buildSet {
            for (index in 0 until values.length()) {
                val value = values.optString(index).trim()
                if (value.isNotBlank()) add(value)
            }
        }
    }

    fun developmentEndpoint(): String = endpointStore.currentUrl()

    fun saveDevelopmentEndpoint(value: String): String = endpointStore.save(value)

    suspend fun testDevelopmentEndpoint(value: String): EndpointTestResult = endpointStore.test(value)

}
