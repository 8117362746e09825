package com.ixtavan.hub.tv.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ixtavan.hub.tv.TestSource
import host.ControlPlaneStandIn
import host.SourceStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The repository behind the licence check: each test starts from the device state an activation
 * would have left (a device token and an active provisioning package pointing at the source
 * stand-in), written through the app's own InstallationStore.
 */
@RunWith(RobolectricTestRunner::class)
class StandalonePlayerRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val source = SourceStandIn(TestSource.xtreamCatalog())
    private val store = InstallationStore(context)
    private val failures = mutableListOf<ApiException>()
    private val gate = DeviceAuthorizationGate({ store.authorizationDenied() }, { store.setAuthorizationDenied(it) })
    private lateinit var repository: StandalonePlayerRepository

    @Before
    fun activatedDevice() {
        host.AndroidKeyStoreStandIn.install()
        TestSource.provision(store, TestSource.provisioningJson("XTREAM", source.baseUrl, sourceVersion = 7))
        // As the view model wires it: a refused bearer call denies access on the gate.
        repository = StandalonePlayerRepository(context, gate) { failures += it; gate.deny() }
    }

    @After
    fun stop() = source.close()

    private fun synchronize(): LocalPlayerSnapshot = runBlocking { repository.synchronizeIfDue() }

    private fun liveItems(categoryId: String? = null) =
        repository.items(PlayerSection.LIVE, categoryId, null, 1).items

    @Test
    fun activeProvisioningSyncsTheCatalogIntoASnapshot() {
        assertNull(repository.cachedSnapshot())

        val snapshot = synchronize()

        assertEquals(7, snapshot.configuration.catalogVersion)
        assertTrue(snapshot.configuration.licenseActive)
        assertEquals("IxtaVan", snapshot.configuration.branding.name)
        assertEquals(90, snapshot.configuration.player.completedThresholdPercent)
        assertEquals(7, snapshot.home.catalogVersion)
        assertTrue(snapshot.home.hasLive && snapshot.home.hasMovies && snapshot.home.hasSeries)
        assertEquals(2, snapshot.home.liveCount)
        assertEquals(1, snapshot.home.movieCount)
        assertEquals(1, snapshot.home.seriesCount)
        assertEquals(7, snapshot.stats.sourceVersion)
        assertNotNull(repository.cachedSnapshot())
    }

    @Test
    fun catalogReadsCarryTheVirtualLiveCategories() {
        synchronize()
        // Recomendados is listed only for non-adult channels; a live channel without a rating
        // counts as adult under the content policy, so these sources' channels give no such row.
        val categories = repository.categories(PlayerSection.LIVE, 1).items.map { it.name }
        assertEquals(listOf("Canais HD", "Favoritos", "Notícias", "Esportes"), categories)

        val channel = liveItems().single { it.name == "Canal 2" }
        assertTrue(repository.toggleFavorite(channel.id))
        assertEquals(listOf(channel.id), repository.favorites(null, 1).items.map { it.id })
        assertEquals(listOf(channel.id), liveItems(FavoriteChannelCategory.ID).map { it.id })

        val movie = repository.items(PlayerSection.MOVIES, null, null, 1).items.single()
        val outcome = runBlocking { repository.persistWatchState(repository.captureProgress(movie.id, 600, 6000)) }
        assertEquals(StandalonePlayerRepository.WatchStateProofOutcome.Recorded, outcome)
        assertEquals(listOf(movie.id), repository.continueWatching(null, 1).items.map { it.id })
    }

    @Test
    fun watchStateProofFollowsWhatThePersistedStateShows() = runBlocking {
        synchronize()
        val movie = repository.items(PlayerSection.MOVIES, null, null, 1).items.single()
        val earlier = repository.captureProgress(movie.id, 5900, 6000)
        val later = repository.captureProgress(movie.id, 5950, 6000)

        // Near the end (90 %) proves consumption; an older capture than the stored one proves nothing new.
        assertEquals(StandalonePlayerRepository.WatchStateProofOutcome.Accepted, repository.persistWatchState(later))
        assertEquals(StandalonePlayerRepository.WatchStateProofOutcome.Recorded, repository.persistWatchState(earlier))
        // An item not in the catalog: nothing is stored.
        assertEquals(
            StandalonePlayerRepository.WatchStateProofOutcome.Rejected,
            repository.persistWatchState(repository.captureProgress("missing", 10, 100)),
        )
    }

    @Test
    fun playbackResolvesToTheSourceStream() {
        synchronize()
        val channel = liveItems().single { it.name == "Canal 2" }

        val playback = repository.playback(channel.id)

        assertTrue(playback.isLive)
        assertTrue(playback.playbackUrl, playback.playbackUrl.startsWith("${source.baseUrl}/live/${TestSource.USERNAME}/${TestSource.PASSWORD}/102."))
    }

    @Test
    fun refusedControlCheckDeniesAccessAndRevocationWipesProvisioningAndCatalog() {
        synchronize()
        ControlPlaneStandIn.startHttps().use {
            val error = assertThrows(ApiException::class.java) {
                runBlocking { repository.refreshControl(store.installationId(), store.deviceToken()!!, force = true) }
            }
            assertEquals(403, error.statusCode)
            assertEquals("DEVICE_AUTHORIZATION_INACTIVE", error.errorCode)
            assertSame(error, failures.single())
        }
        assertTrue(store.authorizationDenied())
        assertNull(repository.activeProvisioning())

        runBlocking { repository.clearRevokedAccess() }.getOrThrow()

        assertNull(store.activeProvisioning())
        LocalCatalogStore(context).use { assertFalse(it.hasCatalog()) }
    }

    @Test
    fun catalogReadsThrowWhileAuthorizationIsDenied() {
        synchronize()
        gate.deny()

        assertThrows(SourceException::class.java) { repository.categories(PlayerSection.LIVE, 1) }
        assertThrows(SourceException::class.java) { liveItems() }
        assertThrows(SourceException::class.java) { repository.favorites(null, 1) }
        assertThrows(SourceException::class.java) { repository.continueWatching(null, 1) }
    }

    @Test
    fun quickRepairValidatesTheReplacementSource() = runBlocking {
        val active = repository.activeProvisioning()!!
        fun session(replacement: ProvisioningPackage) = QuickRepairSession(active, replacement, null)

        assertEquals(QuickRepairSourceValidation.READY, repository.validateQuickRepairSource(session(active)))
        val newerSource = active.copy(control = active.control.copy(sourceVersion = 8))
        assertEquals(
            QuickRepairSourceValidation.DEEP_REPAIR_REQUIRED,
            repository.validateQuickRepairSource(session(newerSource)),
        )
        val refused = active.copy(source = active.source!!.copy(password = "wrong"))
        assertTrue(runCatching { repository.validateQuickRepairSource(session(refused)) }.isFailure)
    }
}
