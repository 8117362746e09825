/*
 * Runs MainActivity's Compose screens on a landscape TV configuration under Robolectric and drives
 * them as a user would. activated() provisions the device, serves a catalog and a movie from
 * SourceStandIn, syncs the catalog, and then launches the activity. The helpers wait for text and
 * clickable nodes, and playUntil keeps the Compose clock and the main looper in step with real
 * time while media plays. setUp resets the keystore and the cached view-model factory. close()
 * waits for the view model's remaining jobs before closing the source and resetting the decoders.
 */
package com.ixtavan.hub.tv.ui

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixtavan.hub.tv.TestSource
import com.ixtavan.hub.tv.data.InstallationStore
import com.ixtavan.hub.tv.data.StandalonePlayerRepository
import host.AndroidKeyStoreStandIn
import host.ControlPlaneStandIn
import host.HostDecoders
import host.SourceStandIn
import java.time.Duration
import org.json.JSONArray
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(qualifiers = "w960dp-h540dp-land-television")
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private var source: SourceStandIn? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // Robolectric gives each test a new Application, but the default view-model factory keeps
        // the first one it was asked for: forget it, so the activity's view model gets this test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun close() {
        // The view model's I/O outlives the activity a little: it is awaited, so none of it writes
        // into the next test's device state.
        val viewModel = scenario?.let { viewModel() }
        scenario?.close()
        // The view model is read before the scenario closes. Its coroutine children are then
        // joined for at most 30 s.
        viewModel?.let { runBlocking { withTimeoutOrNull(30_000) { it.viewModelScope.coroutineContext.job.children.forEach { job -> job.join() } } } }
        source?.close()
        HostDecoders.reset()
    }

    private fun shows(text: String, timeoutMs: Long = 30_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Runs the main looper with its clock in step with real time (the player plays out in real time). */
    private fun playUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "not reached within $timeoutMs ms" }
            // Both clocks move 20 ms per step, and the real 20 ms sleep lets media play out at the
            // same pace.
            rule.mainClock.advanceTimeBy(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun viewModel(): PlayerViewModel {
        var viewModel: PlayerViewModel? = null
        // ViewModelProvider on the activity returns the same instance the activity holds, not a
        // new one.
        scenario?.onActivity { viewModel = ViewModelProvider(it)[PlayerViewModel::class.java] }
        return requireNotNull(viewModel)
    }

    /** Filme Um's details, behind the PIN every unrated item asks for, then "Assistir" for some seconds from its start. */
    private fun watchFilmeUm() {
        activated()
        control("Filmes").performClick()
        control("Filme Um").performClick()
        shows("Conteúdo protegido. Digite o PIN parental.")
        // Four taps on the "1" key of the on-screen keypad enter the PIN.
        repeat(4) { rule.onNode(hasText("1") and hasClickAction()).performClick() }
        control("Desbloquear").performClick()
        shows("Assistir")
        control("Assistir").performClick()
        // "0:00 / 0:10" shows that the 10 s movie has opened at its start.
        playUntil { rule.onAllNodes(hasText("0:00 / 0:10")).fetchSemanticsNodes().isNotEmpty() }
        val started = SystemClock.uptimeMillis()
        // Playing past 3 s leaves a position to resume from later.
        playUntil { SystemClock.uptimeMillis() - started > 3_000 }
    }

    /**
     * Requiring a click action matches the button itself and skips plain text that has the same
     * words.
     */
    private fun control(text: String) = rule.onNode(hasText(text, substring = true) and hasClickAction())

    /** An activated device (session and provisioning as activation leaves them) on the source stand-in. */
    private fun activated(adultCategoryIds: List<String> = emptyList()) {
        HostDecoders.install()
        val movie = requireNotNull(javaClass.getResourceAsStream("/media/vod.mp4")).use { it.readBytes() }
        source = SourceStandIn(TestSource.xtreamCatalog(), vodMedia = movie).also { source ->
            val provisioning = JSONObject(TestSource.provisioningJson("XTREAM", source.baseUrl))
                .put("parentalControl", JSONObject().put("adultCategoryIds", JSONArray(adultCategoryIds)))
            TestSource.provision(InstallationStore(context), provisioning.toString())
            // The catalog the app synchronizes after provisioning, so the activity starts on it.
            runBlocking { StandalonePlayerRepository(context).synchronizeIfDue() }
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waiting for the home section ensures the activity has left activation.
        shows("TV ao vivo")
    }

    @Test
    fun activationShowsTheStandInsCodeThenItsRefusal() {
        // Nothing in this test provisions the device, so the activity starts on activation and
        // talks to ControlPlaneStandIn.
        ControlPlaneStandIn.startHttps().use {
            scenario = ActivityScenario.launch(MainActivity::class.java)
            shows("Ative este aparelho")
            // The code shown on screen must match the one InstallationStore persisted.
            val code = requireNotNull(InstallationStore(context).activationCode())
            shows(code)
            shows("Licença recusada por este servidor.")
        }
    }

    @Test
    fun homeListsTheFiveSections() {
        activated()
        listOf("TV ao vivo", "Filmes", "Séries", "Favoritos", "Continuar assistindo").forEach { control(it).assertExists() }
    }

    @Test
    fun liveListsChannelsAndCategoriesAndLongPressTogglesAFavorite() {
        activated()
        control("TV ao vivo").performClick()
        listOf("Notícias", "Esportes", "Canal 1", "Canal 2").forEach { shows(it) }
        // Live sections list their categories without a leading "Todas".
        control("Todas").assertDoesNotExist()
        val card = control("Canal 1")
        card.requestFocus()
        // Holding DirectionCenter for 1 s of Compose clock makes a long press. A short click would
        // open the channel instead.
        card.performKeyInput { keyDown(Key.DirectionCenter) }
        rule.mainClock.advanceTimeBy(1_000)
        card.performKeyInput { keyUp(Key.DirectionCenter) }
        shows("Adicionado aos Favoritos.")
        // The card's label gains the "♥ " prefix once the channel is a favorite.
        shows("♥ Canal 1")
    }

    @Test
    fun anAdultCategoryAsksForThePinAndTheDefaultPinUnlocksIt() {
        activated(adultCategoryIds = listOf("xtream-vod-category:10"))
        control("Filmes").performClick()
        // Unlike live sections, movie categories begin with "Todas".
        control("Todas").assertExists()
        control("Filmes de Ação").performClick()
        control("Filme Um").performClick()
        shows("Conteúdo protegido. Digite o PIN parental.")
        repeat(4) { rule.onNode(hasText("1") and hasClickAction()).performClick() }
        control("Desbloquear").performClick()
        // The unlocked movie opens on its details.
        shows("Assistir")
        shows("7.5")
        // The movie's card is gone, because details replaced the list.
        control("Filme Um").assertDoesNotExist()
    }

    @Test
    fun closingAMovieLeavesItsDetailsOfferingToContinueOrRestartUntilItIsPlayedToItsEnd() {
        watchFilmeUm()
        // Back from the player returns to the movie's details, now with a saved position.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        shows("Continuar")
        control("Recomeçar").assertExists()
        control("Assistir").assertDoesNotExist()
        control("Continuar").performClick()
        // Continuing from about 3 s reaches "0:10 / 0:10", the end of the movie.
        playUntil { rule.onAllNodes(hasText("0:10 / 0:10")).fetchSemanticsNodes().isNotEmpty() }
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        shows("Assistir")
        // After playing to the end, the details offer "Assistir" again and no longer offer to
        // continue.
        control("Continuar").assertDoesNotExist()
    }

    @Test
    fun aMovieResumesWhereItWasWhenTheActivityIsRecreated() {
        watchFilmeUm()
        // recreate() rebuilds the activity but keeps its view model, so the catalog state below
        // survives.
        scenario!!.recreate()
        val viewModel = viewModel()
        playUntil { viewModel.catalog.value.playback != null && viewModel.catalog.value.playbackRestorePositionMs != null }
        // About 3 s were watched, so the restore position falls between 1 and 10 s.
        assertTrue(viewModel.catalog.value.playbackRestorePositionMs!! in 1_000L..10_000L)
    }

    @Test
    fun settingsClearsTheImageCache() {
        activated()
        control("Configurações").performClick()
        control("Limpar cache de imagens").performClick()
        shows("Cache de imagens limpo.")
    }
}
