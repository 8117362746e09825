package com.ixtavan.hub.tv.ui

/**
 * Private to this file with no members, so it carries no behaviour.
 */
private class IxtaVanAppBackport
