/*
 * Tracks at most one catalog action at a time. dispatch starts a sequence, and transition, fail
 * and complete act only when given that sequence's id, so calls for an older sequence return false
 * and change nothing.
 */
package com.ixtavan.hub.tv.ui

internal class TvCatalogActionCoordinator {
    var activeKey: CatalogActionKey? = null
        private set
    var sequenceId: Long? = null
        private set
    var stage: CatalogActionStage = CatalogActionStage.IDLE
        private set

    fun dispatch(key: CatalogActionKey, sequence: Long): CatalogDispatchResult {
        // A repeat of the in-flight action is merged into the running sequence.
        if (activeKey == key && stage !in setOf(CatalogActionStage.IDLE, CatalogActionStage.FAILED)) {
            return CatalogDispatchResult.Coalesced(requireNotNull(sequenceId))
        }
        // A different key, or a retry after FAILED, replaces the active action; e.g. dispatch(A,
        // 1) then dispatch(B, 2) makes any later call with sequence 1 return false.
        activeKey = key
        sequenceId = sequence
        stage = CatalogActionStage.DISPATCHED
        return CatalogDispatchResult.Accepted(sequence)
    }

    fun transition(sequence: Long, next: CatalogActionStage): Boolean {
        if (sequenceId != sequence) return false
        stage = next
        return true
    }

    fun complete(sequence: Long): Boolean {
        if (sequenceId != sequence) return false
        clear()
        return true
    }

    fun fail(sequence: Long): Boolean = transition(sequence, CatalogActionStage.FAILED)

    fun clear() {
        stage = CatalogActionStage.IDLE
        activeKey = null
        sequenceId = null
    }
}
