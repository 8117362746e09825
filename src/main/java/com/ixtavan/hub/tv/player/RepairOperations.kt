/*
 * Defines each repair step as a suspending hook with a do-nothing default, so an implementation
 * overrides only the steps it needs; steps that return a result default to null.
 */
package com.ixtavan.hub.tv.player

interface RepairOperations {
    suspend fun prepare() = Unit
    suspend fun checkConnection(): RepairResult? = null
    suspend fun checkEcoPlayer(): RepairResult? = null
    suspend fun checkSource(): RepairResult? = null
    suspend fun cleanTemporaryState() = Unit
    suspend fun refreshConfiguration(): RepairResult? = null
    suspend fun prepareDeepRepair(): RepairResult? = null
    /**
     * Only this step takes a callback, through which it can report a RepairPhase while it runs.
     */
    suspend fun rebuildContent(onPhase: (RepairPhase) -> Unit): RepairResult? = null
    suspend fun organizeContent() = Unit
    suspend fun restoreHistory(): RepairResult? = null
    suspend fun checkPlayer(): RepairResult? = null
    suspend fun finalizeRepair() = Unit
    suspend fun abort() = Unit
}
