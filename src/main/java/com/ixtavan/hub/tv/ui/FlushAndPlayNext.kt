package com.ixtavan.hub.tv.ui

import androidx.compose.runtime.State

import com.ixtavan.hub.tv.data.CatalogItem

/**
 * Flushes the watch state of the current item before requesting
 * playback of the next one.
 */
suspend fun flushAndPlayNext(
  viewModel: PlayerViewModel,
  currentItemId: State<String>,
  position: Int,
  duration: Int,
  onRequestPlay: (CatalogItem) -> Unit,
  next: CatalogItem,
) {
  // The id is read and flushed before onRequestPlay, so progress lands on the outgoing item.
  val currentId = currentItemId.value
  viewModel.flushWatchState(currentId, position, duration)
  onRequestPlay(next)
}
