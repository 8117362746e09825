package com.ixtavan.hub.tv.ui

import com.ixtavan.hub.tv.data.CatalogItem
import com.ixtavan.hub.tv.player.PlaybackExitReason
import com.ixtavan.hub.tv.player.PlaybackManager

/**
 * Checkpoints progress, arms the interrupted playback restore, releases
 * the player and then closes playback.
 */
suspend fun closeInterruptedPlayback(
  viewModel: PlayerViewModel,
  item: CatalogItem,
  manager: PlaybackManager,
) {
  // Progress is snapshotted before release() so it is read while the player still exists.
  viewModel.checkpointAndArmInterruptedPlaybackRestore(
    item,
    manager.progressSnapshot(),
  )
  manager.release()
  viewModel.closePlayback(PlaybackExitReason.SYSTEM_INTERRUPTION)
}
