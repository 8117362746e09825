package com.ixtavan.hub.tv.ui

import com.ixtavan.hub.tv.data.ApiException
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to onAuthorizationFailure on the given view model; arity 1 and the signature
 * string must match that method.
 */
internal class PlayerViewModelRepositoryFunction(viewModel: PlayerViewModel) :
    FunctionReferenceImpl(
        1,
        viewModel,
        PlayerViewModel::class.java,
        "onAuthorizationFailure",
        "onAuthorizationFailure(Lcom/ixtavan/hub/tv/data/ApiException;)V",
        0,
    ),
    (ApiException) -> Unit {
    override fun invoke(error: ApiException) {
        (receiver as PlayerViewModel).onAuthorizationFailure(error)
    }
}
