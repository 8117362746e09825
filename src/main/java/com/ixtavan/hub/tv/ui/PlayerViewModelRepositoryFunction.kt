package com.ixtavan.hub.tv.ui

import com.ixtavan.hub.tv.data.ApiException

/**
 * Forwards an authorization failure to onAuthorizationFailure on the given view model.
 */
internal class PlayerViewModelRepositoryFunction(
    private val viewModel: PlayerViewModel,
) : (ApiException) -> Unit {
    override fun invoke(error: ApiException) {
        viewModel.onAuthorizationFailure(error)
    }
}
