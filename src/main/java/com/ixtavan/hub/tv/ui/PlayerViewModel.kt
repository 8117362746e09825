package com.ixtavan.hub.tv.ui

import android.app.ActivityManager
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixtavan.hub.tv.data.CatalogCategory
import com.ixtavan.hub.tv.data.CatalogItem
import com.ixtavan.hub.tv.data.DeepRepairHistorySnapshot
import com.ixtavan.hub.tv.data.DevelopmentEndpointStore
import com.ixtavan.hub.tv.data.DeviceApi
import com.ixtavan.hub.tv.data.DeviceAuthorizationGate
import com.ixtavan.hub.tv.data.DeviceSessionManager
import com.ixtavan.hub.tv.data.InstallationStore
import com.ixtavan.hub.tv.data.LocalPlayerSnapshot
import com.ixtavan.hub.tv.data.QuickRepairSession
import com.ixtavan.hub.tv.data.StandalonePlayerRepository
import com.ixtavan.hub.tv.data.security.AdultContentPolicy
import com.ixtavan.hub.tv.data.security.AndroidParentalControlStorage
import com.ixtavan.hub.tv.data.security.ParentalControlManager
import com.ixtavan.hub.tv.data.security.ParentalControlStatus
import com.ixtavan.hub.tv.data.security.parentalAccessScope
import com.ixtavan.hub.tv.data.security.parentalScopeAllows
import com.ixtavan.hub.tv.player.InProcessInterruptedPlaybackRestore
import com.ixtavan.hub.tv.player.LiveChannelHealthCoordinator
import com.ixtavan.hub.tv.player.LiveChannelProbe
import com.ixtavan.hub.tv.player.Media3LiveChannelProbe
import com.ixtavan.hub.tv.player.RepairCoordinator
import com.ixtavan.hub.tv.player.RepairState
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    // The development endpoint store is not available in this build.
    private val endpointStore: DevelopmentEndpointStore by lazy(LazyThreadSafetyMode.NONE) {
        throw IllegalStateException("Check failed.")
    }
    private val store = InstallationStore(application)
    private val authorizationGate = DeviceAuthorizationGate(
        AuthorizationTokenSource(store),
        AuthorizationRevoker(store)
    )
    private val api = DeviceApi(authorizationGate, ApiErrorHandler(this)) {
        "https://api.media-service.example"
    }
    private val _appUpdate = MutableStateFlow<AppUpdateUiState>(AppUpdateUiState.Idle)
    val appUpdate: StateFlow<AppUpdateUiState> = _appUpdate.asStateFlow()
    private val deviceSessionManager = DeviceSessionManager(store, DeviceSessionRefresher(api))
    private val repository = StandalonePlayerRepository(application, authorizationGate, RepositoryHandler(this))
    private val liveHealth = LiveChannelHealthCoordinator(
        scope = viewModelScope,
        lowRamDevice = application.getSystemService(ActivityManager::class.java)?.isLowRamDevice == true,
        loadTarget = { now ->
            withContext(Dispatchers.IO) { loadLiveHealthDescriptor(this@PlayerViewModel, now) }
        },
        loadItem = { itemId -> withContext(Dispatchers.IO) { loadLiveHealthItem(this@PlayerViewModel, itemId) } },
        apply = LiveHealthStatusHandler(this),
        newProbe = {
            Media3LiveChannelProbe(
                application,
                application.getSystemService(ActivityManager::class.java)?.isLowRamDevice == true
            ) as LiveChannelProbe
        }
    )
    private val repairCoordinator = RepairCoordinator(viewModelScope, RepairOperationsHandler(this, application))
    val repairState: StateFlow<RepairState> = repairCoordinator.state
    private var channelSwitchJob: Job? = null
    private var quickRepairSession: QuickRepairSession? = null
    private var quickRepairSnapshot: LocalPlayerSnapshot? = null
    private var quickRepairProbe: Media3LiveChannelProbe? = null
    private var deepRepairHistory: DeepRepairHistorySnapshot? = null
    private var deepRepairSnapshot: LocalPlayerSnapshot? = null
    private var deepRepairCompleted: Boolean = false
    private val parentalManager = ParentalControlManager(
        AndroidParentalControlStorage(application)
    )
    private var liveSelectionStarted: Pair<String, Long>? = null
    /**
     * Volatile so a write from one thread is visible to readers on other threads without locking.
     */
    @Volatile private var adultPolicy = AdultContentPolicy()
    private val parentalSessionEpoch = AtomicLong(0L)
    @Volatile private var unlockedAdultScope: String? = null
    private val _state = MutableStateFlow<PlayerUiState>(PlayerUiState.Loading)
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()
    private val _catalog = MutableStateFlow(CatalogUiState())
    val catalog: StateFlow<CatalogUiState> = _catalog.asStateFlow()
    private val _parentalStatus = MutableStateFlow(ParentalControlStatus(true, 0, 0L, false))
    val parentalStatus: StateFlow<ParentalControlStatus> = _parentalStatus.asStateFlow()
    private val interruptedPlaybackRestore = InProcessInterruptedPlaybackRestore()
    private var appUpdateJob: Job? = null
    private var manualRefreshJob: Job? = null
    private var backgroundRefreshJob: Job? = null
    private var startupJob: Job? = null
    private var signOutJob: Job? = null
    private var authorizationRecoveryJob: Job? = null
    private var playbackJob: Job? = null
    private var interruptedPlaybackCheckpointJob: Job? = null
    private var interruptedPlaybackResumeJob: Job? = null
    private var contentJob: Job? = null
    private var sourceRecoveryJob: Job? = null
    private var categoryJob: Job? = null
    private var easyModeAutoStartAttempted = false

    @Volatile private var resettingPlayer = false
    @Volatile private var failedCatalogRebuildId: Long? = null
    private val catalogRebuildSession = CatalogRebuildSessionCoordinator()
    private var requestSequence = 0L
    private var playbackRequestId = 0L

    init {
        enqueueEvent("APP_OPENED")
        // This runs in its own IO coroutine, so it is not ordered against start() below.
        viewModelScope.launch(Dispatchers.IO) { store.clearInterruptedPlayback() }
        // runCatching keeps a failed parental status read from reaching the uncaught exception
        // handler. The default status then stays in place.
        viewModelScope.launch(Dispatchers.IO) { runCatching { refreshParentalStatus() } }
        start()
        startRevocationMonitor()
    }

    fun retry() {
        // Cancels any startup still running, so two startups never overlap.
        startupJob?.cancel()
        start()
    }

    fun isAdultContent(category: CatalogCategory? = null, item: CatalogItem? = null): Boolean =
        adultContentPolicy().isAdult(categoryAndItemDescriptor(category, item))

    fun adultAccessScope(
        category: CatalogCategory? = null,
        item: CatalogItem? = null,
        contextItem: CatalogItem? = null,
    ): String {
        // Category adultness is checked with no item, so an adult category marks the scope adult
        // even when item is not. With no category it is false.
        val categoryAdult = category?.let {
            adultContentPolicy().isAdult(categoryAndItemDescriptor(it, null))
        } ?: false
        val itemAdult = adultContentPolicy().isAdult(categoryAndItemDescriptor(category, item))
        // A context item counts only when it differs from item. When it is adult, its id replaces
        // item's id in the scope, so the scope is keyed to the context item rather than to item.
        val contextAdult = contextItem?.takeIf { it.id != item?.id }
            ?.let { adultContentPolicy().isAdult(categoryAndItemDescriptor(category, it)) } ?: false
        return parentalAccessScope(
            categoryAdult = categoryAdult,
            categoryId = category?.id,
            itemAdult = itemAdult || contextAdult,
            itemId = if (contextAdult) contextItem?.id else item?.id,
        )
    }

    fun parentalAccessAllowed(scope: String): Boolean {
        val current = _parentalStatus.value
        // With parental control disabled, every scope is allowed and the manager is never
        // consulted.
        if (!current.enabled) return true
        // Any exception from the manager is treated as locked, so a failing read never grants
        // access.
        val unlocked = runCatching { parentalManager.isAdultAccessAllowed() }.getOrDefault(false)
        // When the manager reports locked, both the remembered scope and the published unlocked
        // flag are cleared. A later unlock must set them again instead of reusing an old scope.
        if (!unlocked) {
            unlockedAdultScope = null
            _parentalStatus.value = current.copy(unlocked = false)
        }
        // The copy above changes only unlocked, so current.enabled still matches the published
        // status.
        return parentalScopeAllows(current.enabled, unlocked, unlockedAdultScope, scope)
    }

}
