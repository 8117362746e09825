package com.ixtavan.hub.tv.data

class StandalonePlayerRepository(
  private val api: DeviceApi,
  private val catalogStore: LocalCatalogStore
) {
  private companion object

  // Recovery flow for a failed source: reports the failure, refreshes authorization when needed,
  // retries, and returns a recovered result when one exists.
  suspend fun recoverSource(
    installationId: String,
    token: String,
    itemId: String,
    errorCode: String
  ): SourceRecoveryResult? {
    val beforeProvisioning = activeProvisioning() ?: return null
    var activeProvisioning = beforeProvisioning
    val identity = catalogStore.contentIdentity(itemId)
    val contentType = identity?.type ?: "UNKNOWN"
    var retriedAuthorization = false
    if (SourceAuthorizationRefreshPolicy.requiresRefresh(activeProvisioning)) {
      activeProvisioning = runCatching {
        refreshProvisioningSingleFlight(
          installationId = installationId,
          bearerToken = token,
          provisioning = activeProvisioning,
          reason = "RECOVERY",
          errorCode = errorCode
        ).provisioning
      }.getOrNull() ?: return null
      retriedAuthorization = true
    }

    var decision = try {
      api.reportSourceFailure(
        installationId = installationId,
        bearerToken = token,
        provisioning = activeProvisioning,
        contentType = contentType,
        contentId = itemId,
        errorCode = errorCode
      )
    } catch (error: Throwable) {
      // At most one authorization refresh per call: give up if one already happened or the failure
      // is not a rejection.
      if (retriedAuthorization || !SourceAuthorizationRefreshPolicy.isRejected(error)) {
        return null
      }
      // Forced because the policy saw no need to refresh, yet the server rejected the report.
      activeProvisioning = runCatching {
        refreshProvisioningSingleFlight(
          installationId = installationId,
          bearerToken = token,
          provisioning = activeProvisioning,
          reason = "RECOVERY",
          errorCode = errorCode,
          force = true
        ).provisioning
      }.getOrNull() ?: return null
      retriedAuthorization = true
      runCatching {
        api.reportSourceFailure(
          installationId = installationId,
          bearerToken = token,
          provisioning = activeProvisioning,
          contentType = contentType,
          contentId = itemId,
          errorCode = errorCode
        )
      }.getOrNull() ?: return null
    }

    // Retries the same item from the cached snapshot, or returns null without one; the delay is
    // clamped, so 0 becomes 1 and 900 becomes 300.
    if (decision.action == "RETRY_CURRENT") {
      return cachedSnapshot()?.let { snapshot ->
        SourceRecoveryResult(
          snapshot = snapshot,
          startContentId = itemId,
          retryDelaySeconds = decision.retryAfterSeconds.coerceIn(1, 300)
        )
      }
    }

    val control = runCatching {
      refreshControl(
        installationId = installationId,
        bearerToken = token,
        allowRefresh = true,
        reason = "RECOVERY",
        errorCode = errorCode
      )
    }.getOrNull() ?: return null
    // Compared with the provisioning from before any refresh, so an unchanged source version means
    // there is no new source to switch to.
    if (control.provisioning.control.sourceVersion == beforeProvisioning.control.sourceVersion) return null
    // Prefers an equivalent item, then the original item if it is still playable.
    val startId = identity?.let(catalogStore::findEquivalent)
      ?: itemId.takeIf { catalogStore.playback(it) != null }
      ?: return null
    return SourceRecoveryResult(snapshot = control, startContentId = startId, retryDelaySeconds = 0)
  }

}
