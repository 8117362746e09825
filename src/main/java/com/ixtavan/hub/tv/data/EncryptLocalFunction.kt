package com.ixtavan.hub.tv.data

/**
 * Wraps encryptLocal as a function value; each call delegates to receiver.
 */
internal class EncryptLocalFunction(private val receiver: InstallationStore) : Function1<String, String> {
  override fun invoke(p1: String) = receiver.encryptLocal(p1)
}
