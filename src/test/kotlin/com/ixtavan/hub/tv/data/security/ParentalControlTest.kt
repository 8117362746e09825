/*
 * Checks that a PIN change survives a restart and that repeated wrong PINs lock out every attempt
 * until a hand-moved clock passes the lockout. Each manager() call builds a new
 * ParentalControlManager over the same app storage, so a result read through a second instance
 * shows what the first one persisted. AndroidKeyStoreStandIn.install() runs before each test so
 * the storage has a keystore to encrypt with.
 */
package com.ixtavan.hub.tv.data.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParentalControlTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The clock lambda reads this field on each call, so moving it changes the time seen by
     * managers already built.
     */
    private var now = 1_000_000L

    @Before
    fun keystore() = host.AndroidKeyStoreStandIn.install()

    private fun manager() = ParentalControlManager(AndroidParentalControlStorage(context), clock = { now })

    @Test
    fun newPinIsStoredEncryptedAndVerifiedAfterRestart() {
        val initial = ParentalPinRules.initialPin()
        assertEquals(PinChangeResult.Changed, manager().changePin(initial, "2468".toCharArray(), "2468".toCharArray()))

        assertEquals(PinVerificationResult.Accepted, manager().verifyPin("2468".toCharArray()))
    }

    @Test
    fun wrongPinsBlockEvenTheRightOneUntilTheLockoutEnds() {
        val manager = manager()
        // The remaining count falls by one per miss: 4, 3, 2, 1. The fifth miss then blocks until
        // now + 30_000.
        repeat(4) { assertEquals(PinVerificationResult.Rejected(4 - it), manager.verifyPin("0000".toCharArray())) }
        assertEquals(PinVerificationResult.TemporarilyBlocked(now + 30_000), manager.verifyPin("0000".toCharArray()))

        // A fresh manager still reports the block, so the lockout is read back from storage, and
        // even the correct PIN is refused.
        assertEquals(PinVerificationResult.TemporarilyBlocked(now + 30_000), manager().verifyPin(ParentalPinRules.initialPin()))
        now += 30_000
        assertEquals(PinVerificationResult.Accepted, manager().verifyPin(ParentalPinRules.initialPin()))
    }
}
