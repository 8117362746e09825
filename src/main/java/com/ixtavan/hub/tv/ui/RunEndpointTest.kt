package com.ixtavan.hub.tv.ui

import androidx.compose.runtime.MutableState

/** Tests the entered development endpoint and shows the result message
 * in the settings panel. */
suspend fun runEndpointTest(
  viewModel: PlayerViewModel,
  developmentEndpointState: MutableState<String>,
  endpointFeedbackState: MutableState<String?>,
) {
  // The endpoint is read once, so edits during the suspending test don't change what was tested.
  val endpoint = developmentEndpointState.value
  val result = viewModel.testDevelopmentEndpoint(endpoint)
  endpointFeedbackState.value = result.message
}
