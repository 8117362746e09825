/*
 * Possible outcomes of a PIN change; a rejected current PIN carries the verification result that
 * caused the rejection.
 */
package com.ixtavan.hub.tv.data.security

/** Resultado da alteração de PIN. */
sealed interface PinChangeResult {
    data object Changed : PinChangeResult
    data class CurrentPinRejected(val result: PinVerificationResult) : PinChangeResult
    data object InvalidNewPin : PinChangeResult
    data object ConfirmationMismatch : PinChangeResult
}
