package com.ixtavan.hub.tv.ui

/**
 * Declares no members, so it holds no state and no behavior.
 */
class CatalogUiStateExternalSyntheticBackport0
