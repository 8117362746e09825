package com.ixtavan.hub.tv.data

/** Resposta da TV após reportar uma falha de reprodução. */
internal data class SourceRecoveryResult(
    val snapshot: LocalPlayerSnapshot,
    val contentId: String,
    val retryAfterSeconds: Int,
)
