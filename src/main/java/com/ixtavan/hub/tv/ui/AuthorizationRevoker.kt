package com.ixtavan.hub.tv.ui

import com.ixtavan.hub.tv.data.InstallationStore

/**
 * Write slot of the device authorization gate: stores the denied flag.
 */
internal class AuthorizationRevoker(
    private val store: InstallationStore,
) : (Boolean) -> Unit {
    override fun invoke(denied: Boolean) {
        store.setAuthorizationDenied(denied)
    }
}
