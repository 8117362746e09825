/*
 * Names the four actions a watch state can carry.
 */
package com.ixtavan.hub.tv.data

internal enum class WatchStateAction {
    PROGRESS,
    RESTART,
    COMPLETE,
    RESET,
}
