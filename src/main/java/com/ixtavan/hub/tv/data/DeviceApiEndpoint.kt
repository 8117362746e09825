/*
 * Builds device API URLs from a bare HTTP(S) origin and a relative /api/device/ route, and rejects
 * anything else by throwing. It also writes URLs for logs with their query values masked, and maps
 * an error's cause chain to a DeviceApiFailureKind. Validation errors are thrown as
 * MalformedURLException or IllegalArgumentException, and the classifier reports both as URL.
 */
package com.ixtavan.hub.tv.data

import java.io.IOException
import java.net.ConnectException
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONException

const val OFFICIAL_DEVICE_API_ENDPOINT = "https://api.device-service.example"

internal fun buildDeviceApiUrl(endpoint: String, route: String): URL {
    // Parse errors are rethrown as MalformedURLException with the original error kept as the
    // cause, so classification reports them as URL.
    val origin = try {
        URI(endpoint.trim())
    } catch (error: Throwable) {
        throw MalformedURLException("Endpoint da API inválido.").apply { initCause(error) }
    }
    require(origin.scheme in setOf("http", "https")) {
        "Endpoint da API deve usar HTTP ou HTTPS."
    }
    require(!origin.host.isNullOrBlank()) { "Endpoint da API deve possuir host." }
    requireSecureDeviceApiOrigin(origin)
    require(
        origin.rawUserInfo == null &&
            origin.rawQuery == null &&
            origin.rawFragment == null,
    ) { "Endpoint da API não pode conter credenciais, query ou fragmento." }
    require(origin.rawPath.orEmpty().trim('/').isEmpty()) {
        "Endpoint da API deve conter somente a origem, sem /api."
    }
    val parsedRoute = try {
        URI(route)
    } catch (error: Throwable) {
        throw MalformedURLException("Rota da API inválida.").apply { initCause(error) }
    }
    // A relative route such as "/api/device/status?x=1" passes, but "api/device/status" fails
    // because its path has no leading slash.
    require(!parsedRoute.isAbsolute && parsedRoute.rawPath.startsWith("/api/device/")) {
        "Rota do dispositivo deve começar com /api/device/."
    }
    require(parsedRoute.rawFragment == null) { "Rota da API não pode conter fragmento." }
    // The query is appended raw, so an encoded &, = or + in a value stays encoded.
    return URI(
        origin.scheme,
        null,
        origin.host,
        origin.port,
        parsedRoute.path,
        null,
        null,
    ).toString().plus(parsedRoute.rawQuery?.let { "?$it" }.orEmpty()).let(::URI).toURL()
}

// Query values are replaced so the URL can be logged without leaking parameters.
internal fun safeDeviceApiUrl(url: URL): String {
    val source = url.toURI()
    // Each parameter name keeps at most 40 characters, so "a=1&b" becomes
    // "a=<redacted>&b=<redacted>" and "=x" becomes "param=<redacted>".
    val query = source.rawQuery
        ?.split('&')
        ?.joinToString("&") { part ->
            "${part.substringBefore('=').take(40).ifBlank { "param" }}=<redacted>"
        }
    // User info and fragment are left out of the logged form.
    return URI(source.scheme, null, source.host, source.port, source.rawPath, query, null)
        .toASCIIString()
}

internal fun deviceApiFailureKind(error: Throwable): DeviceApiFailureKind {
    // The whole cause chain is checked, and the first matching branch wins, so an ApiException
    // that wraps a timeout counts as BUSINESS.
    val chain = generateSequence(error) { it.cause }.toList()
    return when {
        chain.any { it is ApiException } -> DeviceApiFailureKind.BUSINESS
        chain.any { it is ApiResponseParsingException || it is JSONException } -> {
            DeviceApiFailureKind.PARSING
        }
        chain.any { it is UnknownHostException } -> DeviceApiFailureKind.DNS
        chain.any { it is SSLException } -> DeviceApiFailureKind.TLS
        chain.any { it is SocketTimeoutException } -> DeviceApiFailureKind.TIMEOUT
        // This branch runs after DNS, TLS and timeout because those are IOException subclasses
        // too, and every other IOException except MalformedURLException counts as a connection
        // failure.
        chain.any { it is ConnectException || (it is IOException && it !is MalformedURLException) } -> {
            DeviceApiFailureKind.CONNECTION
        }
        chain.any { it is MalformedURLException || it is IllegalArgumentException } -> {
            DeviceApiFailureKind.URL
        }
        else -> DeviceApiFailureKind.UNKNOWN
    }
}
