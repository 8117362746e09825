/*
 * Bundles the device control status, an optional content source and its token, branding, player
 * settings and a raw JSON string.
 */
package com.ixtavan.hub.tv.data

data class ProvisioningPackage(
    val control: DeviceControlStatus,
    val source: ProvisionedSource?,
    val sourceToken: String?,
    val sourceValidUntil: String?,
    val branding: Branding,
    val player: StandalonePlayerSettings,
    val rawJson: String,
) {
    /**
     * Callers get a non-null source or a SourceException, never null.
     */
    val configuredSource: ProvisionedSource
        get() = source
            ?: throw SourceException("Nenhuma fonte de conteúdo configurada.")

    /**
     * Leaves out rawJson, the source token, its validity and the player settings.
     */
    override fun toString(): String = "ProvisioningPackage(control=$control, source=$source, branding=$branding, rawJson=<redacted>)"
}
