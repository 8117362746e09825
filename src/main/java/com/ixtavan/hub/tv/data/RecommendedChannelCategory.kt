/*
 * A fixed id and display name for a virtual live category.
 */
package com.ixtavan.hub.tv.data

object RecommendedChannelCategory {
    const val ID = "ixtavan:virtual:live:recommended"
    const val NAME = "Recomendados"
}
