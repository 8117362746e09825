/*
 * Groups a season number with its episode drafts.
 */
package com.ixtavan.hub.tv.data

internal data class XtreamSeasonDraft(val number: Int, val episodes: List<XtreamEpisodeDraft>)
