/*
 * A SourceException subclass that also carries only a message.
 */
package com.ixtavan.hub.tv.data

class QuickRepairSourceUnavailableException(message: String) : SourceException(message)
