/*
 * Pairs a SeriesCursorConsumptionCapture with a Long revision value.
 */
package com.ixtavan.hub.tv.data

data class PendingSeriesCursorConsumption(
    val capture: SeriesCursorConsumptionCapture,
    val revision: Long,
)
