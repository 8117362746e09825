/*
 * Loads and saves ParentalControlState; read may return null instead of a state.
 */
package com.ixtavan.hub.tv.data.security

internal interface ParentalControlStorage {

    fun read(): ParentalControlState?

    fun write(state: ParentalControlState)
}
