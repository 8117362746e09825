package com.ixtavan.hub.tv.data

object CatalogBootstrapPolicy {
    private const val LOW_RAM_HEAP_BYTES = 192L * 1024L * 1024L

    /**
     * A heap limit of exactly 192 MiB still counts as low RAM.
     */
    fun parallelRequests(maxHeapBytes: Long): Int =
        if (maxHeapBytes <= LOW_RAM_HEAP_BYTES) 2 else 3
}
