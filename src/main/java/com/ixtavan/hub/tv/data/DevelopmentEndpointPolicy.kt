/*
 * Checks a debug backend address in stages and returns the first Portuguese error message that
 * applies, or null when the address is http or https with a private or loopback IPv4 host and an
 * explicit port.
 */
package com.ixtavan.hub.tv.data

import java.net.URI

/**
 * Valida o endereço de um backend local usado em depuração.
 */
object DevelopmentEndpointPolicy {
    fun validate(value: String): String? {
        // Surrounding spaces are trimmed first; text that URI cannot parse gets the format hint.
        val uri = runCatching { URI(value.trim()) }.getOrNull()
            ?: return "Use o formato http://192.168.1.100:3000."
        if (uri.scheme !in setOf("http", "https") ||
            uri.rawUserInfo != null ||
            uri.rawQuery != null ||
            uri.rawFragment != null
        ) {
            return "Use HTTP/HTTPS sem usuário, senha, parâmetros ou fragmentos."
        }
        if (!uri.rawPath.isNullOrBlank() && uri.rawPath != "/") {
            return "Informe apenas IP e porta, sem caminho."
        }
        val host = uri.host ?: return "Informe um endereço IPv4 válido."
        // Exactly four numeric labels are required; a host such as localhost yields none and
        // fails.
        val ipv4 = host.split('.').mapNotNull { it.toIntOrNull() }.takeIf { it.size == 4 }
            ?: return "Informe o IPv4 local do computador."
        if (ipv4.any { it !in 0..255 }) return "Informe o IPv4 local do computador."
        val local = ipv4[0] == 10 ||
            ipv4[0] == 172 && ipv4[1] in 16..31 ||
            ipv4[0] == 192 && ipv4[1] == 168 ||
            ipv4[0] == 127
        if (!local) return "No debug local, use somente um IPv4 privado da rede."
        if (uri.port !in 1..65535) return "Informe uma porta entre 1 e 65535."
        return null
    }
}
