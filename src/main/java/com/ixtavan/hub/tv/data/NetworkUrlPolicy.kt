/*
 * Validates URLs for the device API and for external playlist sources. Only HTTP or HTTPS with a
 * host is accepted, and hosts under the root domain must use HTTPS. HTTP to the device API is
 * allowed only for private IPv4 hosts. Source URLs, redirect targets and built Xtream player API
 * URLs all pass through requireExternalSourceUrl, so each one is held to the same rules.
 */
package com.ixtavan.hub.tv.data

import java.net.MalformedURLException
import java.net.URI
import java.net.URL
import java.net.URLEncoder

private const val ECOPLAYER_ROOT_DOMAIN = "tvportal.example"

internal fun isEcoPlayerInfrastructureHost(host: String?): Boolean {
    // A trailing dot is trimmed and the host is lowercased, so "TVPortal.Example." matches. The
    // ".root" suffix check keeps hosts like "othertvportal.example" out.
    val normalized = host?.trimEnd('.')?.lowercase() ?: return false
    return normalized == ECOPLAYER_ROOT_DOMAIN || normalized.endsWith(".$ECOPLAYER_ROOT_DOMAIN")
}

internal fun isPrivateDevelopmentHost(host: String?): Boolean {
    val bytes = host?.split('.')?.mapNotNull(String::toIntOrNull) ?: return false
    if (bytes.size != 4 || bytes.any { it !in 0..255 }) {
        return false
    }
    val first = bytes[0]
    val second = bytes[1]
    return first == 10 ||
        first == 127 ||
        first == 172 && second in 16..31 ||
        first == 192 && second == 168
}

internal fun requireSecureDeviceApiOrigin(origin: URI) {
    require(
        origin.scheme == "https" ||
            origin.scheme == "http" && isPrivateDevelopmentHost(origin.host),
    ) { "A API do EcoPlayer exige HTTPS; HTTP e permitido somente para debug em IPv4 privado." }
    require(!isEcoPlayerInfrastructureHost(origin.host) || origin.scheme == "https") {
        "A infraestrutura EcoPlayer nunca aceita HTTP."
    }
}

internal fun requireExternalSourceUrl(value: String): URL {
    // Any parse failure is rethrown as MalformedURLException with the original exception kept as
    // the cause.
    val uri = try {
        URI(value.trim())
    } catch (exception: Throwable) {
        throw MalformedURLException("URL da fonte invalida.").apply { initCause(exception) }
    }
    require((uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrBlank()) {
        "A fonte externa deve usar HTTP ou HTTPS e possuir host."
    }
    // Rejects user:password@ in the authority, so source credentials can't ride along in the URL.
    require(uri.rawUserInfo == null) { "Credenciais nao podem ser embutidas na URL da fonte." }
    require(!isEcoPlayerInfrastructureHost(uri.host) || uri.scheme == "https") {
        "A infraestrutura EcoPlayer nunca aceita HTTP."
    }
    return uri.toURL()
}

internal fun resolveExternalSourceRedirect(current: URL, location: String): URL {
    // The Location value may be relative. It is resolved against the current URL and then
    // revalidated like any source URL.
    return requireExternalSourceUrl(URL(current, location).toString())
}

private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

internal fun buildXtreamPlayerApiUrl(
    baseUrl: String,
    username: String,
    password: String,
    action: String? = null,
    extra: List<Pair<String, String>> = emptyList(),
): URL {
    // The base is validated first, and trailing slashes are trimmed so no double slash appears
    // before player_api.php.
    val base = requireExternalSourceUrl(baseUrl).toString().trimEnd('/')
    // Each name and value is form-encoded as UTF-8, so an & or = inside credentials can't split
    // parameters. The assembled string is validated again before it is returned.
    return buildString {
        append(base).append("/player_api.php?username=").append(encode(username))
        append("&password=").append(encode(password))
        if (action != null) append("&action=").append(encode(action))
        extra.forEach { (key, value) ->
            append('&').append(encode(key)).append('=').append(encode(value))
        }
    }.let(::requireExternalSourceUrl)
}
