/*
 * A SourceException subtype that adds a typed storage failure reason to the message and optional
 * cause.
 */
package com.ixtavan.hub.tv.data

class CatalogStorageException(
    val reason: CatalogStorageFailureReason,
    message: String,
    cause: Throwable? = null,
) : SourceException(message, cause)
