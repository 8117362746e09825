package com.ixtavan.hub.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.tv.material3.Button
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.ixtavan.hub.tv.data.CatalogCategory
import com.ixtavan.hub.tv.data.CatalogItem
import com.ixtavan.hub.tv.data.CatalogSyncPhase
import com.ixtavan.hub.tv.data.LiveCategoryControls
import com.ixtavan.hub.tv.data.PlayerSection
import com.ixtavan.hub.tv.data.security.PinChangeResult
import com.ixtavan.hub.tv.data.security.PinVerificationResult
import com.ixtavan.hub.tv.diagnostics.TvInteractionDiagnostics
import com.ixtavan.hub.tv.player.RepairPhase
import com.ixtavan.hub.tv.player.repairPhaseMessage
import com.ixtavan.hub.tv.player.repairResultMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

private val ErrorColor = Color(0xFFFCA5A5)

@Composable
fun IxtaVanApp(viewModel: PlayerViewModel) {
    val state by viewModel.state.collectAsState()
    val showSettings = remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxSize()) {
        when (val current = state) {
            PlayerUiState.Loading -> StatusScreen("Carregando…")
            is PlayerUiState.Pending -> StatusScreen(
                "Ative este aparelho",
                current.code,
                "Acesse ${current.activationUrl} e informe o código acima.",
                "Referência do aparelho: ${current.deviceReference}",
            )
            is PlayerUiState.PreparingCatalog -> StatusScreen(
                "Preparando o conteúdo",
                "${syncPhaseLabel(current.progress.phase)} — ${current.progress.progress}%",
            )
            is PlayerUiState.CatalogSyncFailed -> StatusScreen(
                current.message,
                current.diagnostic?.let { "Diagnóstico: ${it.stage} · ${it.category}" },
                current.deviceReference?.let { "Referência do aparelho: $it" },
            ) {
                Button(onClick = RefreshAction(viewModel)) { Text("Tentar novamente") }
                if (current.hasPreviousCatalog) {
                    Button(onClick = viewModel::returnToPreviousCatalog) { Text("Voltar ao conteúdo anterior") }
                }
            }
            is PlayerUiState.Blocked -> StatusScreen(current.message) {
                Button(onClick = viewModel::retry) { Text("Tentar novamente") }
            }
            is PlayerUiState.Error -> StatusScreen(current.message) {
                Button(onClick = viewModel::retry) { Text("Tentar novamente") }
            }
            is PlayerUiState.Expired -> StatusScreen(current.message, current.supportContact?.let { "Suporte: $it" })
            is PlayerUiState.NoSource -> if (showSettings.value) {
                SettingsSurface(viewModel) { showSettings.value = false }
            } else {
                StatusScreen(current.message, if (current.checking) "Verificando…" else null) {
                    Button(onClick = RefreshAction(viewModel)) { Text("Atualizar") }
                    Button(onClick = { showSettings.value = true }) { Text("Configurações") }
                }
            }
            is PlayerUiState.Active -> ActivePlayer(viewModel, current)
        }
    }
}

private fun syncPhaseLabel(phase: CatalogSyncPhase): String = when (phase) {
    CatalogSyncPhase.CONNECTING -> "Conectando"
    CatalogSyncPhase.TV_AO_VIVO -> "TV ao vivo"
    CatalogSyncPhase.FILMES -> "Filmes"
    CatalogSyncPhase.SERIES -> "Séries"
    CatalogSyncPhase.FINALIZANDO -> "Finalizando"
    CatalogSyncPhase.CONCLUIDO -> "Concluído"
}

/** A centred column: the first line as the title, the rest as body text, then the actions. */
@Composable
private fun StatusScreen(vararg lines: String?, actions: @Composable RowScope.() -> Unit = {}) {
    Column(
        Modifier.fillMaxSize().padding(48.dp),
        verticalArrangement = Arrangement.spacedBy(TvTokens.sectionGap, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        lines.filterNotNull().forEachIndexed { index, line ->
            Text(line, fontSize = if (index == 0) TvTokens.sectionTitleText else TvTokens.bodyText)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(TvTokens.controlGap), content = actions)
    }
}

/** Puts the keyboard beside or below the content, as the screen's layout profile places it. */
@Composable
private fun KeyboardHost(keyboard: (@Composable (Modifier) -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    val configuration = LocalConfiguration.current
    val profile = tvLayoutProfile(configuration.screenWidthDp.toFloat(), configuration.screenHeightDp.toFloat())
    val body = @Composable { modifier: Modifier ->
        Column(modifier, verticalArrangement = Arrangement.spacedBy(TvTokens.sectionGap), content = content)
    }
    val padding = Modifier.fillMaxSize().padding(profile.safeHorizontalDp.dp, profile.safeVerticalDp.dp)
    if (profile.keyboardPlacement == KeyboardPlacement.SIDE) {
        Row(padding, horizontalArrangement = Arrangement.spacedBy(TvTokens.screenGap)) {
            body(Modifier.weight(1f))
            keyboard?.invoke(Modifier.width(profile.keyboardWidthDp.dp))
        }
    } else {
        Column(padding, verticalArrangement = Arrangement.spacedBy(TvTokens.screenGap)) {
            body(Modifier.weight(1f))
            keyboard?.invoke(Modifier.height(profile.keyboardHeightDp.dp))
        }
    }
}

/** The text field the keyboard is editing, with the keyboard's mode and what confirming does. */
private class KeyboardTarget(val text: MutableState<String>, val mode: EcoKeyboardMode, val onConfirm: (String) -> Unit = {})

@Composable
private fun keyboardFor(target: MutableState<KeyboardTarget?>): (@Composable (Modifier) -> Unit)? {
    val current = target.value ?: return null
    return { modifier ->
        EcoKeyboard(
            text = current.text.value,
            onTextChange = { current.text.value = it },
            onConfirm = { target.value = null; current.onConfirm(it) },
            onClose = { target.value = null },
            modifier = modifier,
            mode = current.mode,
            maxLength = if (current.mode == EcoKeyboardMode.TEXT) 100 else 4,
        )
    }
}

@Composable
internal fun ActivePlayer(viewModel: PlayerViewModel, active: PlayerUiState.Active) {
    val catalog by viewModel.catalog.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val lastSelectedId = remember { mutableStateOf<String?>(null) }
    val lastDetailFocusId = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<CatalogItem?>(null) }
    val openingItemId = remember { mutableStateOf<String?>(null) }
    val pendingAdultAction = remember { mutableStateOf<PendingProtectedAction?>(null) }
    val adultPromptFeedback = remember { mutableStateOf<String?>(null) }
    val transientAdultScope = remember { mutableStateOf<String?>(null) }
    val parentalPinBusy = remember { mutableStateOf(false) }
    val adultPin = remember { mutableStateOf("") }
    val showSettings = remember { mutableStateOf(false) }
    val keyboardTarget = remember { mutableStateOf<KeyboardTarget?>(null) }
    val actionCoordinator = remember { TvCatalogActionCoordinator() }
    val easyMode = active.configuration.player.easyModeEnabled

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    viewModel.onAppForegroundChanged(true)
                    viewModel.resumeInterruptedPlayback()
                }
                Lifecycle.Event.ON_STOP -> viewModel.onAppForegroundChanged(false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ActivePlayerDisposeEffect(viewModel, lifecycleOwner, observer)
    }
    // Whatever opened details or playback has answered, so the item is no longer opening.
    LaunchedEffect(catalog.detailsItem, catalog.playback, catalog.error) { openingItemId.value = null }

    val playback = catalog.playback
    if (playback != null) {
        PlaybackScreen(
            viewModel = viewModel,
            item = playback.first,
            resolution = playback.second,
            restorePositionMs = catalog.playbackRestorePositionMs,
            recoveryVersion = catalog.playbackRecoveryVersion,
            epg = catalog.epg,
            currentItems = catalog.items,
            easyModeEnabled = easyMode,
            onRequestPlay = { viewModel.play(it) },
            onClosePlayback = { viewModel.closePlayback() },
        )
        return
    }
    val surface = playerSurface(catalog.section, selected.value != null, showSettings.value)
    // Leaving protected content for the home menu locks the adult session it unlocked.
    LaunchedEffect(surface) {
        if (surface.showsHomeMenu() && transientAdultScope.value != null) {
            transientAdultScope.value = null
            viewModel.lockParentalSession()
        }
    }
    val section = catalog.section
    val category = catalog.categories.firstOrNull { it.id == catalog.selectedCategoryId }
        ?: CatalogCategory("", "Todas", section?.categoryType?.storageValue ?: section?.route.orEmpty())
    val onOpen = ActivePlayerOpenItem(
        category, viewModel, lastSelectedId, lastDetailFocusId, selected, actionCoordinator,
        openingItemId, pendingAdultAction, adultPromptFeedback, transientAdultScope,
    )
    val pending = pendingAdultAction.value
    if (pending != null) {
        val feedback = adultPromptFeedback.value
        KeyboardHost(
            keyboard = { modifier ->
                EcoKeyboard(
                    text = adultPin.value,
                    onTextChange = { adultPin.value = it },
                    onConfirm = { pin ->
                        if (!parentalPinBusy.value) {
                            parentalPinBusy.value = true
                            adultPin.value = ""
                            scope.launch {
                                verifyParentalPin(
                                    viewModel, pending.accessScope, pin, lifecycleOwner, pending,
                                    pendingAdultAction, adultPromptFeedback, parentalPinBusy,
                                )
                            }
                        }
                    },
                    onClose = {
                        pendingAdultAction.value = null
                        adultPromptFeedback.value = null
                        actionCoordinator.fail(pending.sequenceId)
                    },
                    modifier = modifier,
                    mode = EcoKeyboardMode.NUMERIC,
                    maxLength = 4,
                    confirmLabel = "Desbloquear",
                )
            },
        ) {
            Text("Conteúdo protegido. Digite o PIN parental.", fontSize = TvTokens.sectionTitleText)
            Text("•".repeat(adultPin.value.length).ifEmpty { "____" }, fontSize = TvTokens.detailTitleText)
            if (feedback != null) Text(feedback, color = ErrorColor)
        }
        return
    }
    BackHandler(enabled = !surface.showsHomeMenu()) {
        when (surface) {
            PlayerSurface.SETTINGS -> showSettings.value = false
            PlayerSurface.DETAILS -> {
                selected.value = null
                viewModel.clearDetails()
            }
            else -> ActivePlayerReturnHome(viewModel)()
        }
    }
    when (surface) {
        PlayerSurface.SETTINGS -> SettingsSurface(viewModel) { showSettings.value = false }
        else -> KeyboardHost(keyboardFor(keyboardTarget)) {
            when (surface) {
                PlayerSurface.HOME -> {
                    Text("Início", fontSize = TvTokens.sectionTitleText)
                    Row(horizontalArrangement = Arrangement.spacedBy(TvTokens.controlGap)) {
                        MainSection.available(easyMode).forEach { entry ->
                            Button(
                                onClick = { viewModel.loadSection(entry.section) },
                                modifier = Modifier.width(TvTokens.homeMenuCardWidth).height(TvTokens.homeMenuHeight),
                            ) { Text("${entry.symbol}  ${entry.label}") }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(TvTokens.controlGap)) {
                        Button(onClick = ActivePlayerRefresh(viewModel)) { Text("Atualizar") }
                        Button(onClick = { showSettings.value = true }) { Text("Configurações") }
                    }
                }
                PlayerSurface.CATALOG -> CatalogSurface(viewModel, catalog, onOpen, lastSelectedId, lastDetailFocusId, keyboardTarget)
                else -> selected.value?.let { item ->
                    DetailsSurface(viewModel, catalog, catalog.detailsItem ?: item, onOpen) {
                        selected.value = null
                        viewModel.clearDetails()
                    }
                }
            }
            val line = catalog.error ?: catalog.message ?: openingItemId.value?.let { "Abrindo…" }
            if (line != null) Text(line, color = if (catalog.error != null) ErrorColor else Color.Unspecified)
        }
    }
}

@Composable
private fun CatalogSurface(
    viewModel: PlayerViewModel,
    catalog: CatalogUiState,
    onOpen: (CatalogItem) -> Unit,
    lastSelectedId: MutableState<String?>,
    lastDetailFocusId: MutableState<String?>,
    keyboardTarget: MutableState<KeyboardTarget?>,
) {
    val scope = rememberCoroutineScope()
    val section = catalog.section ?: return
    val searchText = remember(section) { mutableStateOf(catalog.search) }
    val restoreRequester = remember { FocusRequester() }
    val restoreTarget = catalogRestoreTarget(lastSelectedId.value, lastDetailFocusId.value, catalog.items.map { it.id })
    LaunchedEffect(restoreTarget) { runCatching { restoreRequester.requestFocus() } }
    val onItemFocusChanged = { itemId: String, focused: Boolean ->
        if (focused) {
            lastSelectedId.value = itemId
            // Focus on the last card fetches the next page.
            if (itemId == catalog.items.lastOrNull()?.id) scope.launch(block = CatalogLoadMoreBlock(viewModel))
        }
    }
    @Composable
    fun ItemRow(items: List<CatalogItem>, state: LazyListState) {
        LazyRow(state = state, horizontalArrangement = Arrangement.spacedBy(TvTokens.controlGap)) {
            items(items, key = { it.id }) { item ->
                TvCatalogCard(
                    itemId = item.id,
                    action = catalogPrimaryAction(item.type),
                    onClick = ItemOpenAction(onOpen, item),
                    modifier = Modifier.width(TvTokens.catalogCardWidth).height(TvTokens.catalogCardHeight)
                        .then(if (item.id == restoreTarget) Modifier.focusRequester(restoreRequester) else Modifier),
                    onLongPress = ToggleFavoriteAction(viewModel, item),
                    onFocusChanged = ItemFocusAction(onItemFocusChanged, item),
                ) {
                    Text(
                        (if (item.isFavorite) "♥ " else "") + item.name,
                        Modifier.padding(TvTokens.controlGap),
                        fontSize = TvTokens.cardTitleText,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(TvTokens.controlGap), verticalAlignment = Alignment.CenterVertically) {
        Button(onClick = ActivePlayerReturnHome(viewModel)) { Text("Início") }
        Text(MainSection.from(section).label, fontSize = TvTokens.sectionTitleText)
        EcoKeyboardField(
            value = searchText.value,
            placeholder = "Buscar",
            onActivate = {
                keyboardTarget.value = KeyboardTarget(searchText, EcoKeyboardMode.TEXT) { viewModel.search(it) }
            },
            modifier = Modifier.width(240.dp),
        )
    }
    if (section.categoryType != null) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(TvTokens.controlGap)) {
            items(LiveCategoryControls.withAllForNonLive(section, catalog.categories), key = { it?.id ?: "" }) { category ->
                if (category == null) {
                    Button(onClick = { viewModel.loadCategory(null) }) { CategoryNameLabel(null)(this) }
                    return@items
                }
                if (category == catalog.categories.last() && catalog.hasNextCategoryPage) {
                    LaunchedEffect(catalog.categoryPage, block = LoadMoreCategoriesBlock(viewModel))
                }
                Button(onClick = CategorySelectedAction({ viewModel.loadCategory(it.id) }, category)) {
                    CategoryNameLabel(category)(this)
                }
            }
        }
    }
    if (section == PlayerSection.FAVORITES) {
        val focusStates = FavoriteFocusStates(
            rememberLazyListState(), rememberLazyListState(), rememberLazyListState(), rememberLazyListState(),
        )
        LazyColumn(state = focusStates.groups, verticalArrangement = Arrangement.spacedBy(TvTokens.sectionGap)) {
            items(catalog.favoriteGroups, key = { it.type }) { group ->
                Text(group.title, fontSize = TvTokens.bodyText)
                ItemRow(group.items, focusStates.row(group.type))
            }
        }
    } else {
        ItemRow(catalog.items, rememberLazyListState())
    }
    if (catalog.hasNextPage) Button(onClick = LoadMoreAction(viewModel)) { Text("Carregar mais") }
    if (catalog.loading) Text("Carregando…")
}

@Composable
private fun DetailsSurface(
    viewModel: PlayerViewModel,
    catalog: CatalogUiState,
    item: CatalogItem,
    onOpen: (CatalogItem) -> Unit,
    onBack: () -> Unit,
) {
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(TvTokens.sectionGap)) {
        Text(item.name, fontSize = TvTokens.detailTitleText)
        Text(
            listOfNotNull(item.releaseYear?.toString(), item.rating, item.durationSeconds?.let { "${it / 60} min" })
                .joinToString(" · "),
            fontSize = TvTokens.secondaryText,
        )
        item.description?.let { Text(it, fontSize = TvTokens.bodyText) }
        Row(horizontalArrangement = Arrangement.spacedBy(TvTokens.controlGap)) {
            if (item.type == "SERIES") {
                val target = catalog.seriesPlaybackTarget
                Button(onClick = { viewModel.playSeriesPrimary(item.id, target) }) {
                    Text(target?.let { "Assistir T${it.seasonNumber}E${it.episodeNumber}" } ?: "Assistir")
                }
            } else if (item.progressPositionSeconds != null) {
                Button(onClick = { viewModel.play(item, item.progressPositionSeconds * 1_000L) }) { Text("Continuar") }
                Button(onClick = { viewModel.restartAndPlay(item) }) { Text("Recomeçar") }
            } else {
                Button(onClick = { viewModel.play(item) }) { Text("Assistir") }
            }
            Button(onClick = ToggleFavoriteAction(viewModel, item)) { Text("♥ Favorito") }
            Button(onClick = onBack) { Text("Voltar") }
        }
        catalog.series?.seasons?.forEach { season ->
            Text(season.name, fontSize = TvTokens.bodyText)
            season.episodes.forEach { episode ->
                Button(onClick = ItemOpenAction(onOpen, episode.item)) { Text("${episode.number}. ${episode.item.name}") }
            }
        }
    }
}

@Composable
internal fun SettingsSurface(viewModel: PlayerViewModel, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val appUpdate by viewModel.appUpdate.collectAsState()
    val parental by viewModel.parentalStatus.collectAsState()
    val repair by viewModel.repairState.collectAsState()
    val catalog by viewModel.catalog.collectAsState()
    val keyboardTarget = remember { mutableStateOf<KeyboardTarget?>(null) }
    val parentalAction = remember { mutableStateOf<ParentalSettingsAction?>(null) }
    val pins = remember { List(3) { mutableStateOf("") } }
    val parentalFeedback = remember { mutableStateOf<String?>(null) }
    val developmentEndpoint = remember { mutableStateOf(viewModel.developmentEndpoint()) }
    val endpointFeedback = remember { mutableStateOf<String?>(null) }

    KeyboardHost(keyboardFor(keyboardTarget)) {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(TvTokens.controlGap)) {
            Text("Configurações", fontSize = TvTokens.sectionTitleText)
            Row(horizontalArrangement = Arrangement.spacedBy(TvTokens.controlGap)) {
                Button(onClick = onClose) { Text("Voltar") }
                Button(onClick = RefreshAction(viewModel)) { Text("Atualizar conteúdo") }
                Button(onClick = RestartCatalogSessionAction(viewModel)) { Text("Reiniciar sessão do catálogo") }
                Button(onClick = ClearImageCacheAction(viewModel)) { Text("Limpar cache de imagens") }
            }
            catalog.message?.let { Text(it) }

            Text("Atualização do aplicativo", fontSize = TvTokens.bodyText)
            Row(horizontalArrangement = Arrangement.spacedBy(TvTokens.controlGap), verticalAlignment = Alignment.CenterVertically) {
                when (val update = appUpdate) {
                    AppUpdateUiState.Checking -> Text("Verificando atualizações…")
                    AppUpdateUiState.Downloading -> Text("Baixando atualização…")
                    is AppUpdateUiState.Available -> {
                        Text("Nova versão ${update.release.versionName} disponível.")
                        Button(onClick = { viewModel.downloadAppUpdate(update.release) }) { Text("Baixar e instalar") }
                        Button(onClick = viewModel::dismissAppUpdate) { Text("Agora não") }
                    }
                    else -> {
                        Button(onClick = CheckAppUpdateAction(viewModel)) { Text("Verificar atualização") }
                        when (update) {
                            AppUpdateUiState.Latest -> Text("O aplicativo está atualizado.")
                            AppUpdateUiState.UnknownSourcesPermissionRequired ->
                                Text("Permita a instalação de fontes desconhecidas para atualizar.")
                            is AppUpdateUiState.Failed -> Text(update.message, color = ErrorColor)
                            else -> Unit
                        }
                    }
                }
            }

            Text("Controle parental: ${if (parental.enabled) "ativado" else "desativado"}", fontSize = TvTokens.bodyText)
            Row(horizontalArrangement = Arrangement.spacedBy(TvTokens.controlGap)) {
                val toggle = if (parental.enabled) ParentalSettingsAction.DISABLE else ParentalSettingsAction.ENABLE
                Button(onClick = { parentalAction.value = toggle }) { Text(if (parental.enabled) "Desativar" else "Ativar") }
                Button(onClick = { parentalAction.value = ParentalSettingsAction.CHANGE }) { Text("Alterar PIN") }
                Button(onClick = viewModel::lockParentalSession) { Text("Bloquear agora") }
            }
            parentalAction.value?.let { action ->
                val labels = if (action == ParentalSettingsAction.CHANGE) listOf("PIN atual", "Novo PIN", "Confirme o novo PIN") else listOf("PIN atual")
                Row(horizontalArrangement = Arrangement.spacedBy(TvTokens.controlGap), verticalAlignment = Alignment.CenterVertically) {
                    labels.forEachIndexed { index, label ->
                        EcoKeyboardField(
                            value = "•".repeat(pins[index].value.length),
                            placeholder = label,
                            onActivate = { keyboardTarget.value = KeyboardTarget(pins[index], EcoKeyboardMode.NUMERIC) },
                            modifier = Modifier.width(160.dp),
                        )
                    }
                    Button(onClick = {
                        scope.launch {
                            parentalFeedback.value = runCatching {
                                if (action == ParentalSettingsAction.CHANGE) {
                                    parentalChangeMessage(viewModel.changeParentalPin(pins[0].value, pins[1].value, pins[2].value))
                                } else {
                                    when (val result = viewModel.setParentalEnabled(action == ParentalSettingsAction.ENABLE, pins[0].value)) {
                                        PinVerificationResult.Accepted ->
                                            if (action == ParentalSettingsAction.ENABLE) "Controle parental ativado." else "Controle parental desativado."
                                        else -> pinVerificationMessage(result)
                                    }
                                }
                            }.getOrElse { "Não foi possível alterar o controle parental. Tente novamente." }
                            pins.forEach { it.value = "" }
                            parentalAction.value = null
                        }
                    }) { Text("Confirmar") }
                }
            }
            parentalFeedback.value?.let { Text(it) }

            Text("Reparo rápido", fontSize = TvTokens.bodyText)
            Row(horizontalArrangement = Arrangement.spacedBy(TvTokens.controlGap), verticalAlignment = Alignment.CenterVertically) {
                when {
                    repair.running -> {
                        Text(repairPhaseMessage(repair.phase))
                        Button(onClick = viewModel::cancelQuickRepair) { Text("Cancelar") }
                    }
                    repair.phase != RepairPhase.IDLE -> {
                        Text(repairResultMessage(repair.result, repair.deepRepair))
                        Button(onClick = viewModel::dismissQuickRepairResult) { Text("OK") }
                    }
                    else -> Button(onClick = { viewModel.startQuickRepair() }) { Text("Iniciar reparo rápido") }
                }
            }

            Text("Endereço de desenvolvimento", fontSize = TvTokens.bodyText)
            Row(horizontalArrangement = Arrangement.spacedBy(TvTokens.controlGap), verticalAlignment = Alignment.CenterVertically) {
                EcoKeyboardField(
                    value = developmentEndpoint.value,
                    placeholder = "https://",
                    onActivate = { keyboardTarget.value = KeyboardTarget(developmentEndpoint, EcoKeyboardMode.TEXT) },
                    modifier = Modifier.width(320.dp),
                )
                Button(onClick = { scope.launch { runEndpointTest(viewModel, developmentEndpoint, endpointFeedback) } }) {
                    Text("Testar")
                }
            }
            endpointFeedback.value?.let { Text(it) }

            Button(onClick = viewModel::signOut) { Text("Desconectar aparelho") }
        }
    }
}

private fun parentalChangeMessage(result: PinChangeResult): String = when (result) {
    PinChangeResult.Changed -> "PIN alterado."
    is PinChangeResult.CurrentPinRejected -> pinVerificationMessage(result.result)
    PinChangeResult.InvalidNewPin -> "O novo PIN deve ter 4 números."
    PinChangeResult.ConfirmationMismatch -> "A confirmação não confere com o novo PIN."
}

/**
 * Dispatches one item's primary action through the coordinator (a repeat of the running action is
 * merged into it); adult content waits behind the PIN prompt as a PendingProtectedAction.
 */
internal fun openItem(
    category: CatalogCategory,
    viewModel: PlayerViewModel,
    lastSelectedId: MutableState<String?>,
    lastDetailFocusId: MutableState<String?>,
    selected: MutableState<CatalogItem?>,
    actionCoordinator: TvCatalogActionCoordinator,
    openingItemId: MutableState<String?>,
    pendingAdultAction: MutableState<PendingProtectedAction?>,
    adultPromptFeedback: MutableState<String?>,
    transientAdultScope: MutableState<String?>,
    item: CatalogItem,
) {
    val action = catalogPrimaryAction(item.type)
    val key = CatalogActionKey(item.id, action)
    val sequence = TvInteractionDiagnostics.nextSequence()
    if (actionCoordinator.dispatch(key, sequence) !is CatalogDispatchResult.Accepted) return
    lastSelectedId.value = item.id
    actionCoordinator.transition(sequence, CatalogActionStage.CHECKING_ACCESS)
    val accessScope = viewModel.adultAccessScope(category, item)
    val execute = {
        actionCoordinator.transition(sequence, CatalogActionStage.OPENING)
        openingItemId.value = item.id
        if (accessScope != null && viewModel.isAdultContent(category, item)) transientAdultScope.value = accessScope
        if (action == CatalogPrimaryAction.OPEN_DETAILS) {
            lastDetailFocusId.value = item.id
            selected.value = item
            viewModel.openItem(item)
        } else {
            viewModel.play(item)
        }
        actionCoordinator.complete(sequence)
        Unit
    }
    if (accessScope != null && viewModel.isAdultContent(category, item) && !viewModel.parentalAccessAllowed(accessScope)) {
        actionCoordinator.transition(sequence, CatalogActionStage.REQUIRES_PIN)
        adultPromptFeedback.value = null
        pendingAdultAction.value = PendingProtectedAction(sequence, key, accessScope, execute)
        return
    }
    actionCoordinator.transition(sequence, CatalogActionStage.ACCEPTED)
    execute()
}

/** What the PIN prompt says when the PIN was not accepted. */
internal fun pinVerificationMessage(result: PinVerificationResult): String = when (result) {
    PinVerificationResult.Accepted -> "PIN aceito."
    is PinVerificationResult.Rejected ->
        if (result.remainingAttempts == 1) "PIN incorreto. Resta 1 tentativa."
        else "PIN incorreto. Restam ${result.remainingAttempts} tentativas."
    is PinVerificationResult.TemporarilyBlocked ->
        "Muitas tentativas incorretas. Tente novamente às " +
            SimpleDateFormat("HH:mm", Locale("pt", "BR")).format(Date(result.retryAtEpochMs)) + "."
    PinVerificationResult.Cancelled -> "Validação cancelada. Tente novamente."
}
