/*
 * Pure rules for accepting watch-state revisions and computing the completed flag.
 */
package com.ixtavan.hub.tv.data

internal object WatchStateRevisionPolicy {
    /**
     * Only strictly newer revisions win, so a stored 5 rejects an incoming 5 and accepts a 6.
     */
    fun accepts(existingRevision: Long?, incomingRevision: Long): Boolean = existingRevision == null || incomingRevision > existingRevision

    fun completed(existingCompleted: Boolean, action: WatchStateAction, thresholdReached: Boolean): Boolean = when (action) {
        WatchStateAction.COMPLETE -> true
        WatchStateAction.RESTART,
        WatchStateAction.RESET,
        -> false
        // A progress action never clears a completion that already exists.
        WatchStateAction.PROGRESS -> existingCompleted || thresholdReached
    }
}
