/*
 * Extra category ids, content ids and terms that extend AdultContentPolicy's built-in checks.
 */
package com.ixtavan.hub.tv.data.security

data class AdultContentRules(
    val categoryIds: Set<String> = emptySet(),
    val contentIds: Set<String> = emptySet(),
    val terms: Set<String> = emptySet(),
)
