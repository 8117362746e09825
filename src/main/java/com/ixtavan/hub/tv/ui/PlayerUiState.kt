/*
 * Models each screen the TV player can show as one member of a sealed interface, so a `when` over
 * the state must handle every case: loading, catalog sync, activation, expiry, blocking, no
 * source, active catalog and errors.
 */
package com.ixtavan.hub.tv.ui

import com.ixtavan.hub.tv.data.CatalogHome
import com.ixtavan.hub.tv.data.CatalogSyncFailure
import com.ixtavan.hub.tv.data.CatalogSyncProgress
import com.ixtavan.hub.tv.data.DeviceConfiguration

internal sealed interface PlayerUiState {
    data object Loading : PlayerUiState
    /**
     * hasPreviousCatalog says whether an older catalog still exists; the diagnostic, device
     * reference and activation code are optional and default to null.
     */
    data class CatalogSyncFailed(
        val message: String,
        val hasPreviousCatalog: Boolean,
        val diagnostic: CatalogSyncFailure? = null,
        val deviceReference: String? = null,
        val activationCode: String? = null,
    ) : PlayerUiState
    data class PreparingCatalog(val progress: CatalogSyncProgress) : PlayerUiState
    data class Blocked(val message: String) : PlayerUiState
    data class Expired(val message: String, val supportContact: String?) : PlayerUiState
    data class Pending(val code: String, val activationUrl: String, val deviceReference: String) : PlayerUiState
    data class NoSource(
        val configuration: DeviceConfiguration,
        val message: String,
        val checking: Boolean = false,
    ) : PlayerUiState
    data class Active(
        val configuration: DeviceConfiguration,
        val home: CatalogHome?,
        val offlineCache: Boolean,
    ) : PlayerUiState
    data class Error(val message: String) : PlayerUiState
}
