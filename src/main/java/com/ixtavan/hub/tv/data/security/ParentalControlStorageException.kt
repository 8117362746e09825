/*
 * IllegalStateException subtype that carries a message and an optional cause.
 */
package com.ixtavan.hub.tv.data.security

class ParentalControlStorageException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
