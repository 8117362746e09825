package com.ixtavan.hub.tv.data

/**
 * A refused device-API call: the HTTP status, the server's message and its error code, if any.
 */
class ApiException(
    val statusCode: Int,
    override val message: String,
    val errorCode: String? = null,
) : Exception(message)
