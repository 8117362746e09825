package com.ixtavan.hub.tv.ui

import com.ixtavan.hub.tv.data.InstallationStore

/**
 * Read slot of the device authorization gate: reports the stored denied flag.
 */
internal class AuthorizationTokenSource(
    private val store: InstallationStore,
) : () -> Boolean {
    override fun invoke(): Boolean = store.authorizationDenied()
}
