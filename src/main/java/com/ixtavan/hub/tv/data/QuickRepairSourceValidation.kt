/*
 * The two results a quick-repair source check can give.
 */
package com.ixtavan.hub.tv.data

enum class QuickRepairSourceValidation {
    READY,
    DEEP_REPAIR_REQUIRED,
}
