package com.ixtavan.hub.tv.data

/** Falha do runtime da fonte ou da sua entrega ao reprodutor. */
open class SourceException(message: String, cause: Throwable? = null) : Exception(message, cause)
