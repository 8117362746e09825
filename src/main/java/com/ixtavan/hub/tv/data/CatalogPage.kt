/*
 * One page of catalog items with paging state and total count, tagged with a catalog version.
 */
package com.ixtavan.hub.tv.data

data class CatalogPage(
    val items: List<CatalogItem>,
    val page: Int,
    val hasNextPage: Boolean,
    val total: Int,
    val catalogVersion: Int,
)
