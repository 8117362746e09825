package com.ixtavan.hub.tv.data

import java.io.IOException

/**
 * A 2xx device-API response whose body is not a JSON object.
 */
class ApiResponseParsingException(cause: Throwable) : IOException("Resposta inválida da API.", cause)
