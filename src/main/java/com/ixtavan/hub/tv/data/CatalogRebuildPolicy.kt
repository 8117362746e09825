/*
 * Decides whether replacing a provisioning package should trigger an automatic catalog rebuild,
 * and gives the reason.
 */
package com.ixtavan.hub.tv.data

object CatalogRebuildPolicy {
    fun automatic(previous: ProvisioningPackage?, replacement: ProvisioningPackage): CatalogRebuildReason? = when {
        previous == null -> null
        // The source change is checked first, so it wins when the version also rose.
        ControlRefreshPolicy.sourceOperationallyChanged(previous.source, replacement.source) -> CatalogRebuildReason.SOURCE_CHANGED
        // Only a strictly higher sourceVersion counts; an equal or lower one returns null.
        replacement.control.sourceVersion > previous.control.sourceVersion -> CatalogRebuildReason.FORCE_SOURCE_REFRESH
        else -> null
    }
}
