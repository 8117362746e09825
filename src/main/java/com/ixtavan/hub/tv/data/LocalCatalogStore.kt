package com.ixtavan.hub.tv.data

import android.database.sqlite.SQLiteDatabase
import com.ixtavan.hub.tv.data.security.AdultContentDescriptor

/**
 * One "?" per element, comma-joined: three elements give "?,?,?".
 */
internal fun List<String>.placeholders(): String =
    joinToString(",") { "?" }

// Bytes taken by pages in use, leaving out pages on the free list.
internal fun logicalDatabaseBytes(db: SQLiteDatabase): Long {
    // A query returning no row reads as 0.
    fun pragma(name: String): Long =
        db.rawQuery("PRAGMA $name", emptyArray()).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        }

    val pageCount = pragma("page_count")
    val freePages = pragma("freelist_count")
    val pageSize = pragma("page_size")
    // Clamped to avoid negative bytes; 100 pages of 4096 with 10 free give 368640.
    val usedPages = (pageCount - freePages).coerceAtLeast(0L)
    return pageSize * usedPages
}

/**
 * getColumnIndex gives -1 for an absent column.
 */
internal fun android.database.Cursor.column(name: String): Int = getColumnIndex(name)

internal fun android.database.Cursor.string(name: String): String =
    getString(column(name))

internal fun android.database.Cursor.int(name: String): Int =
    getInt(column(name))

/**
 * Null when the column is absent or holds SQL NULL.
 */
internal fun android.database.Cursor.nullableString(name: String): String? =
    column(name).takeIf { it >= 0 && !isNull(it) }?.let(this::getString)

internal fun android.database.Cursor.nullableInt(name: String): Int? =
    column(name).takeIf { it >= 0 && !isNull(it) }?.let(this::getInt)

fun mapAdultContentDescriptor(
    categoryId: String?,
    categoryName: String?,
    contentId: String,
    contentName: String,
    rating: String?
): AdultContentDescriptor =
    AdultContentDescriptor(
        categoryId = categoryId,
        streamId = contentId,
        categoryName = categoryName,
        itemName = contentName,
        rating = rating
    )
