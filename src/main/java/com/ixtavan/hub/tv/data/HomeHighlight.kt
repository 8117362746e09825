/*
 * Immutable holder for one highlight entry; only type and title are non-null.
 */
package com.ixtavan.hub.tv.data

data class HomeHighlight(
    val type: String,
    val catalogItemId: String?,
    val contentType: String?,
    val title: String,
    val text: String?,
    val imageUrl: String?,
    val phone: String?,
    val qrCodeUrl: String?
)
