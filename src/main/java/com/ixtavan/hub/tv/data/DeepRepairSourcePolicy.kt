package com.ixtavan.hub.tv.data

/** Política da fonte durante o reparo. */
enum class DeepRepairSourcePolicy {
    /** A fonte precisa continuar a mesma durante o reparo. */
    SAME_SOURCE,

    /** A reconciliação de uma mudança de fonte ainda está pendente. */
    SOURCE_CHANGE_RECONCILIATION_PENDING,
}
