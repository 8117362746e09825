/*
 * Tests PlayerViewModel against the app's real storage and repository, with servers from
 * ControlPlaneStandIn and SourceStandIn. viewModel() builds the model as the activity would, in a
 * ViewModelStore that is cleared after each test. await() pumps the main looper in step with real
 * time until a read returns non-null. activeViewModel() first provisions the device and forces a
 * catalog sync, so the model starts Active. Most tests then drive the model through its public
 * calls and poll catalog, state or repairState for the expected result.
 */
package com.ixtavan.hub.tv.ui

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.ixtavan.hub.tv.BuildConfig
import com.ixtavan.hub.tv.TestSource
import com.ixtavan.hub.tv.data.CatalogCategory
import com.ixtavan.hub.tv.data.InstallationStore
import com.ixtavan.hub.tv.data.PlayerSection
import com.ixtavan.hub.tv.data.StandalonePlayerRepository
import com.ixtavan.hub.tv.data.security.PinVerificationResult
import com.ixtavan.hub.tv.player.RepairPhase
import com.ixtavan.hub.tv.player.RepairResult
import host.AndroidKeyStoreStandIn
import host.ControlPlaneStandIn
import host.SourceStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class PlayerViewModelTest {
    private val application: Application = ApplicationProvider.getApplicationContext()
    /**
     * Clearing this store after each test clears the view models, so no model survives into the
     * next test.
     */
    private val viewModels = ViewModelStore()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @After
    fun clear() = viewModels.clear()

    // As the activity's viewModels() builds it (a factory of its own: getInstance() keeps the first test's Application).
    private fun viewModel(): PlayerViewModel =
        ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory(application))[PlayerViewModel::class.java]
            .also { current = it }

    private var current: PlayerViewModel? = null

    // Runs the main looper, its clock kept in step with real time (delays on the main thread fire),
    // while the view model's IO work proceeds, until read() gives a value.
    private fun <T> await(timeoutMs: Long = 30_000, read: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMs
        var last = System.currentTimeMillis()
        while (true) {
            val now = System.currentTimeMillis()
            // Advances the looper by the real time elapsed since the last pass, so delays posted
            // to the main thread fire on time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            read()?.let { return it }
            // On timeout, the message shows the last model's state, catalog and repair state.
            check(System.currentTimeMillis() < deadline) { "timed out at ${current?.state?.value} ${current?.catalog?.value} ${current?.repairState?.value}" }
            Thread.sleep(20)
        }
    }

    @Test
    fun activationShowsTheCodeThenTheRefusalAndRetryRegistersAgain() {
        ControlPlaneStandIn.startHttps().use {
            val viewModel = viewModel()
            // Right after construction the model is still Loading, before any network answer.
            assertEquals(PlayerUiState.Loading, viewModel.state.value)

            val pending = await { viewModel.state.value as? PlayerUiState.Pending }
            assertEquals(InstallationStore(application).activationCode(), pending.code)
            // The activation URL ends with the same code the model shows.
            assertTrue(pending.activationUrl.endsWith("code=${pending.code}"))
            assertTrue(pending.deviceReference.startsWith("DEV-"))

            // The first status poll comes after the server's interval.
            val blocked = await { viewModel.state.value as? PlayerUiState.Blocked }
            assertEquals("Licença recusada por este servidor.", blocked.message)

            viewModel.retry()
            // Polls until a Pending state with a code different from the refused one appears.
            val again = await { (viewModel.state.value as? PlayerUiState.Pending)?.takeIf { it.code != pending.code } }
            // Retrying also registers a new device reference.
            assertNotEquals(pending.deviceReference, again.deviceReference)
            assertEquals(again.code, InstallationStore(application).activationCode())
        }
    }

    // Behind the licence check: the device state activation and a first catalog sync leave (the
    // control plane stays out of reach), then the view model as the activity creates it.
    private fun activeViewModel(source: SourceStandIn): PlayerViewModel {
        // Provisioning is written directly, so the model's start-up sees an already activated
        // device.
        TestSource.provision(InstallationStore(application), TestSource.provisioningJson("XTREAM", source.baseUrl))
        runBlocking { StandalonePlayerRepository(application).synchronizeIfDue(force = true) }
        val model = viewModel()
        // Waits for Active so each test begins behind the licence check.
        await { model.state.value as? PlayerUiState.Active }
        return model
    }

    private fun PlayerViewModel.loaded(condition: (CatalogUiState) -> Boolean): CatalogUiState =
        await { catalog.value.takeIf { !it.loading && condition(it) } }

    @Test
    fun sectionsLoadPageByPageAndFilterByCategoryAndSearch() {
        SourceStandIn(TestSource.xtreamCatalog(liveChannels = 14)).use { source ->
            val viewModel = activeViewModel(source)

            viewModel.loadSection(PlayerSection.LIVE)
            var catalog = viewModel.loaded { it.items.isNotEmpty() }
            // 14 channels give a first page of 12, so another page remains.
            assertEquals(12, catalog.items.size)
            assertTrue(catalog.hasNextPage)
            assertTrue(catalog.categories.map { it.name }.containsAll(listOf("Notícias", "Esportes")))

            viewModel.loadMore()
            catalog = viewModel.loaded { it.page == 2 }
            // Page 2 adds the last two channels, so all 14 are present and no further page exists.
            assertEquals((1..14).map { "Canal $it" }.toSet(), catalog.items.map { it.name }.toSet())
            assertFalse(catalog.hasNextPage)

            viewModel.search("Canal 1")
            catalog = viewModel.loaded { it.search == "Canal 1" }
            // The search matches by substring: "Canal 1" also finds Canal 10 to 14.
            assertEquals(setOf("Canal 1", "Canal 10", "Canal 11", "Canal 12", "Canal 13", "Canal 14"), catalog.items.map { it.name }.toSet())

            val sports = catalog.categories.first { it.name == "Esportes" }
            viewModel.loadCategory(sports.id)
            catalog = viewModel.loaded { it.selectedCategoryId == sports.id }
            // The category filter applies on top of the search: only the Esportes channels among
            // the matches remain.
            assertEquals(setOf("Canal 10", "Canal 12", "Canal 14"), catalog.items.map { it.name }.toSet())
        }
    }

    @Test
    fun openingASeriesFillsItsDetails() {
        SourceStandIn(TestSource.xtreamCatalog()).use { source ->
            val viewModel = activeViewModel(source)
            viewModel.loadSection(PlayerSection.SERIES)
            val series = viewModel.loaded { it.items.isNotEmpty() }.items.single()

            viewModel.openItem(series)

            // Opening a series sets detailsItem and fills the series with its seasons and
            // episodes.
            val catalog = viewModel.loaded { it.series != null }
            assertEquals(series.id, catalog.detailsItem?.id)
            assertEquals("Série Um", catalog.series?.item?.name)
            assertEquals(listOf("Episódio 1", "Episódio 2"), catalog.series?.seasons?.single()?.episodes?.map { it.item.name })
        }
    }

    @Test
    fun toggleFavoriteMarksTheItemAndUnmarksItAgain() {
        SourceStandIn(TestSource.xtreamCatalog()).use { source ->
            val viewModel = activeViewModel(source)
            viewModel.loadSection(PlayerSection.LIVE)
            val channel = viewModel.loaded { it.items.isNotEmpty() }.items.first()

            viewModel.toggleFavorite(channel)
            // Toggling updates favoriteIds, the item's isFavorite flag and the message.
            var catalog = viewModel.loaded { channel.id in it.favoriteIds }
            assertTrue(catalog.items.first { it.id == channel.id }.isFavorite)
            assertEquals("Adicionado aos Favoritos.", catalog.message)

            viewModel.toggleFavorite(channel)
            catalog = viewModel.loaded { channel.id !in it.favoriteIds }
            assertFalse(catalog.items.first { it.id == channel.id }.isFavorite)
        }
    }

    @Test
    fun playingAChannelPutsItsResolutionInThePlayback() {
        SourceStandIn(TestSource.xtreamCatalog()).use { source ->
            val viewModel = activeViewModel(source)
            viewModel.loadSection(PlayerSection.LIVE)
            val channel = viewModel.loaded { it.items.isNotEmpty() }.items.first { it.name == "Canal 1" }

            viewModel.play(channel)

            // Waits for both the resolved playback and the EPG, because they can arrive at
            // different times.
            val catalog = await { viewModel.catalog.value.takeIf { it.playback != null && it.epg != null } }
            val (item, resolution) = catalog.playback!!
            assertEquals(channel.id, item.id)
            assertTrue(resolution.isLive)
            assertTrue(resolution.playbackUrl.startsWith("${source.baseUrl}/live/"))
            assertFalse(catalog.playbackLoading)
            assertEquals("Jornal", catalog.epg?.now?.title)

            viewModel.closePlayback()
            // closePlayback() clears playback right away, without a looper pass.
            assertEquals(null, viewModel.catalog.value.playback)
        }
    }

    @Test
    fun theParentalGateOpensOnlyForTheRightPinAndTheUnlockedScope() = runBlocking {
        val viewModel = viewModel()
        val adult = CatalogCategory("7", "Categoria Sete", "LIVE", isAdult = true)
        // An adult category yields a non-null access scope.
        val scope = requireNotNull(viewModel.adultAccessScope(category = adult))

        val wrong = viewModel.unlockParental(scope, "0000")
        // A wrong PIN is rejected and leaves the scope locked.
        assertTrue(wrong is PinVerificationResult.Rejected)
        assertFalse(viewModel.parentalAccessAllowed(scope))

        assertEquals(PinVerificationResult.Accepted, viewModel.unlockParental(scope, "1111"))
        assertTrue(viewModel.parentalAccessAllowed(scope))
        // The unlock holds only for the scope it was given: a category with another id is still
        // locked.
        assertFalse(viewModel.parentalAccessAllowed(viewModel.adultAccessScope(category = adult.copy(id = "other"))!!))
    }

    @Test
    fun theDevelopmentEndpointIsShownAndTestedButAnotherIsRefused() = runBlocking {
        val viewModel = viewModel()
        val refusal = "Alteração de servidor indisponível neste ambiente."
        // The endpoint shown is the build's own API_BASE_URL.
        assertEquals(BuildConfig.API_BASE_URL, viewModel.developmentEndpoint())

        val tested = viewModel.testDevelopmentEndpoint(viewModel.developmentEndpoint())
        // Testing the build's own endpoint also fails here, with the same refusal.
        assertFalse(tested.success)
        assertEquals(refusal, tested.message)

        assertEquals(refusal, viewModel.saveDevelopmentEndpoint("http://192.168.0.10:3000"))
        // After the refused save, the endpoint is still the build's URL.
        assertEquals(BuildConfig.API_BASE_URL, viewModel.developmentEndpoint())
    }

    @Test
    fun quickRepairWithTheControlPlaneOutOfReachFailsAndKeepsTheCatalog() {
        SourceStandIn(TestSource.xtreamCatalog()).use { source ->
            val viewModel = activeViewModel(source)
            // The host's network, as a device with internet reports it.
            val connectivity = application.getSystemService(ConnectivityManager::class.java)!!
            // Marks the active network as having internet, so the repair gets past the
            // connectivity check and reaches the unreachable control plane.
            shadowOf(connectivity).setNetworkCapabilities(
                connectivity.activeNetwork,
                ShadowNetworkCapabilities.newInstance().also {
                    shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                },
            )

            // startQuickRepair() returns true when a repair starts.
            assertTrue(viewModel.startQuickRepair())

            val failed = await { viewModel.repairState.value.takeIf { it.phase == RepairPhase.FAILED } }
            assertEquals(RepairResult.ECOPLAYER_UNAVAILABLE, failed.result)
            // The failed repair leaves the model Active, so the catalog stays in use.
            assertTrue(viewModel.state.value is PlayerUiState.Active)
            viewModel.dismissQuickRepairResult()
            // Dismissing the result returns the repair state to IDLE.
            assertEquals(RepairPhase.IDLE, viewModel.repairState.value.phase)
        }
    }
}
