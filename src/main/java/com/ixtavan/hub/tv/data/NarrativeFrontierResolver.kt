/*
 * Chooses the episode to resume or start next from an ordered episode list, or reports that the
 * whole series is finished.
 */
package com.ixtavan.hub.tv.data

object NarrativeFrontierResolver {
    data class Episode(
        val id: String,
        val seasonNumber: Int,
        val episodeNumber: Int,
        val completed: Boolean,
        val positionSeconds: Int,
    )

    sealed interface Result {
        data object SeriesCompleted : Result
        data class EpisodeTarget(val episode: Episode) : Result
    }

    /**
     * Returns null when no episode is completed or started. A completed episode points to the next
     * index and a started one points to itself, and the highest index wins. For example, with
     * three episodes where episode 0 is completed and episode 1 is started, the index is 1.
     * Completing the last episode gives the list size, which means SeriesCompleted.
     */
    fun resolve(episodes: List<Episode>): Result? {
        val frontierIndex = episodes
            .mapIndexedNotNull { index, episode ->
                when {
                    episode.completed -> (index + 1).coerceAtMost(episodes.size)
                    episode.positionSeconds > 0 -> index
                    else -> null
                }
            }
            .maxOrNull()
            ?: return null
        return if (frontierIndex == episodes.size) Result.SeriesCompleted else Result.EpisodeTarget(episodes[frontierIndex])
    }
}
