package com.ixtavan.hub.tv.data

/** Decisão para uma falha reproduzível na origem. */
data class SourceFailureDecision(
    val action: String,
    val retryAfterSeconds: Int,
    val configurationVersion: Int?,
    val sourceVersion: Int?,
)
