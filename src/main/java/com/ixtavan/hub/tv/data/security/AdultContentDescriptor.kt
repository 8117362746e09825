/*
 * Describes one item for AdultContentPolicy: its ids, names, tags, rating and an explicit adult
 * flag.
 */
package com.ixtavan.hub.tv.data.security

data class AdultContentDescriptor(
    val categoryId: String? = null,
    val contentId: String? = null,
    val categoryName: String? = null,
    val contentName: String? = null,
    val tags: Set<String> = emptySet(),
    val rating: String? = null,
    val explicitlyAdult: Boolean = false,
)
