/*
 * Prepends a null entry to the categories for every section except LIVE, whose list is returned
 * unchanged.
 */
package com.ixtavan.hub.tv.data

object LiveCategoryControls {
    fun withAllForNonLive(section: PlayerSection, categories: List<CatalogCategory>): List<CatalogCategory?> {
        return if (section == PlayerSection.LIVE) categories else listOf<CatalogCategory?>(null) + categories
    }
}
