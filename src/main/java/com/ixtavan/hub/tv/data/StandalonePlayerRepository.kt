package com.ixtavan.hub.tv.data

import android.app.ActivityManager
import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.LazyThreadSafetyMode

class StandalonePlayerRepository(
    context: Context,
    private val authorizationGate: DeviceAuthorizationGate? = null,
    onAuthorizationFailure: (ApiException) -> Unit = {}
) {
    private var latestProvisioningResponse: ProvisioningPackage? = null
    // Only usable in debug builds; release builds fail the check.
    private val endpointStore by lazy(LazyThreadSafetyMode.NONE) {
        check(BuildConfig.DEBUG)
        DevelopmentEndpointStore(context)
    }
    // The endpoint provider reads endpointStore only in debug builds, so its check never runs in
    // release.
    private val api = DeviceApi(
        authorizationGate = authorizationGate,
        onAuthorizationFailure = onAuthorizationFailure,
        endpointProvider = { if (BuildConfig.DEBUG) endpointStore.endpoint else "https://api.vendor.example" }
    )
    private val installationStore = InstallationStore(context)
    private val catalogStore = LocalCatalogStore(context)
        private val watchStateWriter = WatchStateWriteCoordinator(catalogStore)
        private val seriesCursorWriter = SeriesCursorWriteCoordinator(catalogStore)
    private val lowRamDevice = context.getSystemService(ActivityManager::class.java)
        ?.isLowRamDevice == true
    private val sourceClient = DirectSourceClient(installationStore, catalogStore, lowRamDevice)
    private val synchronizationMutex = Mutex()
    private val provisioningRefreshMutex = Mutex()

    fun cachedSnapshot(): LocalPlayerSnapshot? = activeProvisioning()?.let { provisioning ->
        if (provisioning.control.sourceConfigured && !catalogStore.hasCatalog()) {
            null
        } else {
            snapshot(provisioning)
        }
    }

    fun activeProvisioning(): ProvisioningPackage? {
        if (installationStore.authorizationDenied()) return null
        return installationStore.activeProvisioning()?.let { activeRaw ->
            runCatching { api.parseProvisioning(activeRaw) }.getOrNull()
        }
    }

    // Holds provisioningRefreshMutex so concurrent activations cannot interleave fetching and
    // installing.
    suspend fun provisionAfterActivation(
        installationId: String,
        token: String,
        onCatalogSyncStarted: () -> Unit = {},
        onCatalogProgress: (CatalogSyncProgress) -> Unit = {}
    ): LocalPlayerSnapshot = provisioningRefreshMutex.withLock {
        val rawActive = activeProvisioning()
        val provisioning = api.provisioning(
            installationId,
            token,
            rawActive,
            "STARTUP"
        )
        latestProvisioningResponse = provisioning
        installValidated(
            packageValue = provisioning,
            onCatalogSyncStarted = onCatalogSyncStarted,
            onCatalogProgress = onCatalogProgress
        )
        // Re-reads the stored provisioning so the snapshot reflects what installValidated kept,
        // falling back to the fetched package when none is active or authorization is denied.
        snapshot(activeProvisioning() ?: provisioning)
    }

    private companion object {
        const val SAFETY_LOG_TAG = "PlayerStorageSafety"
    }
}
