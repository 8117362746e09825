package com.ixtavan.hub.tv.data

/**
 * Typed Long by the L suffix, so it matches java.time day arithmetic without conversion.
 */
const val DEVICE_TOKEN_REFRESH_MARGIN_DAYS = 30L
