/*
 * A SourceException subclass that carries only a message.
 */
package com.ixtavan.hub.tv.data

class QuickRepairDeviceAuthException(message: String) : SourceException(message)
