/*
 * Plain holder for one episode's parsed fields; only description, poster and duration may be null.
 */
package com.ixtavan.hub.tv.data

internal data class XtreamEpisodeDraft(
    val sourceId: String,
    val number: Int,
    val title: String,
    val description: String?,
    val posterUrl: String?,
    val durationSeconds: Int?,
    val extension: String,
)
