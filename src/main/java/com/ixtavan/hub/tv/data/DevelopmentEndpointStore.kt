/*
 * Keeps a debug backend URL in private shared preferences and decides which base URL the app uses.
 * When the build allows a server override, a stored value that passes the policy wins; otherwise
 * the build's API_BASE_URL is used. save and test both validate first, so a rejected address is
 * neither stored nor contacted. test makes one GET request on the IO dispatcher and reports
 * reachability, latency and a message.
 */
package com.ixtavan.hub.tv.data

import android.content.Context
import android.content.SharedPreferences
import com.ixtavan.hub.tv.BuildConfig
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DevelopmentEndpointStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences("ixtavan-development", Context.MODE_PRIVATE)

    fun currentUrl(): String =
        if (BuildConfig.ALLOW_SERVER_OVERRIDE) {
            // If the stored value fails validation, the build URL is returned instead; trailing
            // slashes are removed in both branches.
            validate(preferences.getString(KEY_URL, null).orEmpty())
                ?.let { return BuildConfig.API_BASE_URL.trimEnd('/') }
            preferences.getString(KEY_URL, null).orEmpty().trimEnd('/')
        } else {
            BuildConfig.API_BASE_URL.trimEnd('/')
        }

    /**
     * Rejects every value when the build disallows overrides, before the address itself is
     * checked.
     */
    fun validate(value: String): String? {
        // A troca de servidor só é aceita quando o backend de desenvolvimento está habilitado.
        if (!BuildConfig.ALLOW_SERVER_OVERRIDE) {
            return "Alteração de servidor indisponível neste ambiente."
        }
        return DevelopmentEndpointPolicy.validate(value)
    }

    fun save(value: String): String? {
        validate(value)?.let { return it }
        preferences.edit().putString(KEY_URL, value.trim().trimEnd('/')).apply()
        return null
    }

    suspend fun test(value: String): EndpointTestResult = withContext(Dispatchers.IO) {
        validate(value)?.let {
            // A rejected address yields failure with zero latency and the validation message, and
            // no request is made.
            return@withContext EndpointTestResult(false, 0, it)
        }
        try {
            val started = System.currentTimeMillis()
            // Always requests the root path with exactly one trailing slash.
            val target = URL("${value.trim().trimEnd('/')}/")
            val status = (target.openConnection() as HttpURLConnection).run {
                try {
                    requestMethod = "GET"
                    connectTimeout = 4_000
                    readTimeout = 4_000
                    // Redirects are not followed, so a 3xx status is reported as the backend's own
                    // reply.
                    instanceFollowRedirects = false
                    responseCode
                } finally {
                    disconnect()
                }
            }
            val elapsed = System.currentTimeMillis() - started
            // Any status from 200 to 499 counts as reachable, so a 404 still succeeds; elapsed
            // time covers connecting and reading the response code.
            EndpointTestResult(
                success = status in 200..499,
                latencyMs = elapsed,
                message = "Backend respondeu HTTP $status em ${elapsed} ms.",
            )
        } catch (error: Exception) {
            // Each failure maps by exception type to a user message, with latency reported as
            // zero.
            EndpointTestResult(
                success = false,
                latencyMs = 0,
                message = when (error) {
                    is SocketTimeoutException -> "O computador não respondeu em 4 segundos."
                    is ConnectException -> "Conexão recusada. Confira backend, IP, porta e Firewall."
                    is UnknownHostException -> "Endereço não encontrado."
                    else -> "Não foi possível testar o servidor."
                },
            )
        }
    }

    private companion object {
        const val KEY_URL = "backend_url"
    }
}
