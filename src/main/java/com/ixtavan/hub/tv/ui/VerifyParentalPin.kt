package com.ixtavan.hub.tv.ui

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.ixtavan.hub.tv.data.security.PinVerificationResult
import kotlinx.coroutines.CancellationException

/**
 * Verifies the parental PIN and runs the pending protected action once access
 * is granted while the app is still in the foreground.
 */
internal suspend fun verifyParentalPin(
    viewModel: PlayerViewModel,
    accessScope: String,
    pin: String,
    lifecycleOwner: LifecycleOwner,
    pending: PendingProtectedAction,
    pendingAdultAction: MutableState<PendingProtectedAction?>,
    adultPromptFeedback: MutableState<String?>,
    parentalPinBusy: MutableState<Boolean>,
) {
    try {
        when (val result = viewModel.unlockParental(accessScope, pin)) {
            PinVerificationResult.Accepted -> {
                // An accepted PIN is not enough on its own. The app must still be at least STARTED
                // and the scope still allowed, or the action is dropped and the pending prompt
                // stays set.
                if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) || !viewModel.parentalAccessAllowed(accessScope)) {
                    adultPromptFeedback.value = "Validação cancelada ao sair do aplicativo. Tente novamente."
                    return
                }
                // The pending prompt and its feedback are cleared before the action runs.
                pendingAdultAction.value = null
                adultPromptFeedback.value = null
                pending.execute()
            }
            else -> adultPromptFeedback.value = pinVerificationMessage(result)
        }
    } catch (error: Exception) {
        // Cancellation is rethrown rather than shown as a PIN error.
        if (error is CancellationException) throw error
        adultPromptFeedback.value = "Não foi possível validar o PIN. Tente novamente."
    } finally {
        // Runs on every exit path, including the early return and caught failures.
        parentalPinBusy.value = false
    }
}
