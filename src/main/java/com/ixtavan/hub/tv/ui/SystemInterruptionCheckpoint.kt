package com.ixtavan.hub.tv.ui

import com.ixtavan.hub.tv.data.CatalogItem
import com.ixtavan.hub.tv.player.PlaybackManager

/**
 * Saves the current progress snapshot as a system interruption checkpoint.
 */
suspend fun saveSystemInterruption(
  viewModel: PlayerViewModel,
  item: CatalogItem,
  manager: PlaybackManager,
) {
  // The snapshot is read at call time, as interruption arrives.
  viewModel.checkpointSystemInterruption(item, manager.progressSnapshot())
}
