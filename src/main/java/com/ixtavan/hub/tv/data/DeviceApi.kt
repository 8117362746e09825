/*
 * Wraps the TV device HTTP JSON API. Each public suspend method builds a JSON body or query string
 * and sends it through get or post into request, then maps the returned JSONObject into a data
 * class with the private parse helpers. request runs on the IO dispatcher and attaches the
 * optional bearer token. It turns non-2xx replies, and control replies that report an inactive
 * license, into ApiException, and it reports timing to the diagnostics objects. The optional
 * authorization gate is snapshotted before each call and checked after it, and authorization
 * failures go to onAuthorizationFailure before they are thrown. Provisioning and home responses
 * keep their JSON as rawJson, so parseProvisioning and parseHome can rebuild them without a
 * request, and mergeControl patches that stored JSON.
 */
package com.ixtavan.hub.tv.data

import android.os.Build
import android.os.SystemClock
import com.ixtavan.hub.tv.diagnostics.DebugLocalPerformance
import com.ixtavan.hub.tv.diagnostics.DeviceApiDiagnostics
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * All three constructor values are optional. Without a gate, no generation check happens, and the
 * default callback ignores authorization failures. endpointProvider is called again on every
 * request, so a changed endpoint takes effect without building a new client.
 */
class DeviceApi(
    private val authorizationGate: DeviceAuthorizationGate? = null,
    private val onAuthorizationFailure: (ApiException) -> Unit = {},
    private val endpointProvider: () -> String = { "https://api.media-service.example" },
) {
    private val baseUrl: String
        get() = endpointProvider().trimEnd('/')

    // Registration is sent without a bearer token, so an error here never reaches
    // onAuthorizationFailure. The four required fields are read with getString, and a missing one
    // throws JSONException, while pollingIntervalSeconds falls back to 10.
    suspend fun register(installationId: String): Registration {
        val body = JSONObject()
            .put("installationId", installationId)
            .put("platform", "ANDROID_TV")
            .put("model", Build.MODEL ?: "Android TV")
            .put("appVersion", "1.0.2-staging")
            .put("androidVersion", Build.VERSION.RELEASE ?: "desconhecida")
        val json = post("/api/device/register", body)
        return Registration(
            activationCode = json.getString("activationCode"),
            activationUrl = json.getString("activationUrl"),
            deviceReference = json.getString("deviceReference"),
            expiresAt = json.getString("expiresAt"),
            pollingIntervalSeconds = json.optInt("pollingIntervalSeconds", 10),
        )
    }

    // Polled without a token. Fields that only some replies carry (token, license, branding,
    // message) are read leniently and become null when they are absent or blank.
    suspend fun status(installationId: String, activationCode: String): DeviceStatus {
        val body = JSONObject()
            .put("installationId", installationId)
            .put("activationCode", activationCode)
            .put("appVersion", "1.0.2-staging")
        val json = post("/api/device/activation/status", body)
        return DeviceStatus(
            status = json.getString("status"),
            licenseActive = json.optBoolean("licenseActive", json.optString("status") == "ACTIVE"),
            sourceConfigured = json.optBoolean("sourceConfigured", false),
            deviceReference = json.optString("deviceReference"),
            token = json.optString("deviceToken").takeIf { it.isNotBlank() },
            tokenExpiresAt = json.optString("deviceTokenExpiresAt").takeIf { it.isNotBlank() },
            license = json.optJSONObject("license")?.let(::parseLicense),
            branding = json.optJSONObject("branding")?.let(::parseBranding),
            message = json.optString("message").takeIf { it.isNotBlank() },
            pollingIntervalSeconds = json.optInt("pollingIntervalSeconds", 10),
            configurationVersion = if (json.has("configurationVersion")) json.optInt("configurationVersion") else null,
        )
    }

    // When the cached configuration is passed, its three version numbers are sent with
    // installationId; without it, only installationId is sent.
    suspend fun configuration(
        installationId: String,
        token: String,
        current: DeviceConfiguration? = null,
    ): DeviceConfiguration {
        val body = JSONObject().put("installationId", installationId)
        if (current != null) {
            body
                .put("configurationVersion", current.configurationVersion)
                .put("catalogVersion", current.catalogVersion)
                .put("brandingVersion", current.brandingVersion)
        }
        val json = post("/api/device/configuration", body, bearerToken = token)
        // Here player, license and branding are required objects, unlike in status, so a reply
        // missing any of them throws JSONException before a DeviceConfiguration is built.
        val player = json.getJSONObject("player")
        return DeviceConfiguration(
            licenseActive = json.optBoolean("licenseActive", true),
            sourceConfigured = json.optBoolean("sourceConfigured", false),
            deviceReference = json.getString("deviceReference"),
            configurationVersion = json.getInt("configurationVersion"),
            catalogVersion = json.getInt("catalogVersion"),
            brandingVersion = json.getInt("brandingVersion"),
            lastUpdatedAt = json.getString("lastUpdatedAt"),
            providerAccountExpiresAt = json.optNullableString("providerAccountExpiresAt"),
            license = parseLicense(json.getJSONObject("license")),
            branding = parseBranding(json.getJSONObject("branding")),
            player = PlayerSettings(
                completedThresholdPercent = player.getInt("completedThresholdPercent"),
                cacheTtlSeconds = player.getInt("cacheTtlSeconds"),
                maxCacheBytes = player.getInt("maxCacheBytes"),
                easyModeEnabled = player.optBoolean("easyModeEnabled", false),
            ),
        )
    }

    // The new token is only returned to the caller; nothing in this class stores it.
    suspend fun refreshSession(installationId: String, token: String): DeviceSession {
        val response = post(
            path = "/api/device/session/refresh",
            body = JSONObject().put("installationId", installationId),
            bearerToken = token,
        )
        // deviceTokenExpiresAt wins when it is non-blank; otherwise expiresAt is required, and
        // with neither present getString throws JSONException.
        return DeviceSession(
            token = response.getString("deviceToken"),
            expiresAt = response.optString("deviceTokenExpiresAt").takeIf { it.isNotBlank() }
                ?: response.getString("expiresAt"),
        )
    }

    // The parsed response is discarded, but a non-2xx reply still throws ApiException.
    suspend fun logout(installationId: String, token: String) {
        post(
            path = "/api/device/session/logout",
            body = JSONObject().put("installationId", installationId),
            bearerToken = token,
        )
    }

    // Sends the same body as provisioning but parses only the control fields; the result can be
    // folded into a stored package with mergeControl.
    suspend fun controlStatus(
        installationId: String,
        token: String,
        current: ProvisioningPackage?,
        reason: String = "PERIODIC",
        lastErrorCode: String? = null,
    ): DeviceControlStatus {
        val body = controlRequest(installationId, current, reason, lastErrorCode)
        return parseControl(post("/api/device/control/status", body, bearerToken = token))
    }

    suspend fun provisioning(
        installationId: String,
        token: String,
        current: ProvisioningPackage?,
        reason: String = "PERIODIC",
        lastErrorCode: String? = null,
    ): ProvisioningPackage {
        val body = controlRequest(installationId, current, reason, lastErrorCode)
        val json = post("/api/device/provisioning", body, bearerToken = token)
        // effectiveSource is optional, so source is null when the reply has none, and parseControl
        // then falls back to sourceConfigured = false unless the flag is given.
        val source = json.optJSONObject("effectiveSource")?.let(::parseSource)
        val player = json.getJSONObject("player")
        // Missing player fields get defaults: 86400 seconds (24*60*60) between control checks,
        // 604800 seconds (7 days) between catalog refreshes, 67108864 bytes (64 MiB) of catalog
        // and 20971520 bytes (20 MiB) of image cache. Recommended ids lose blanks and duplicates
        // and are capped at 50. rawJson is the response re-serialized, so parseProvisioning can
        // turn it back into an equal package.
        return ProvisioningPackage(
            control = parseControl(json),
            source = source,
            sourceToken = json.optNullableString("sourceToken"),
            sourceValidUntil = json.optNullableString("sourceValidUntil"),
            branding = parseBranding(json.getJSONObject("branding")),
            player = StandalonePlayerSettings(
                completedThresholdPercent = player.optInt("completedThresholdPercent", 90),
                controlCheckSeconds = player.optInt("controlCheckSeconds", 24 * 60 * 60),
                catalogRefreshSeconds = player.optInt("catalogRefreshSeconds", 7 * 24 * 60 * 60),
                maxCatalogBytes = player.optInt("maxCatalogBytes", 64 * 1024 * 1024),
                maxImageCacheBytes = player.optInt("maxImageCacheBytes", 20 * 1024 * 1024),
                easyModeEnabled = player.optBoolean("easyModeEnabled", false),
                recommendedItemIds = player.optJSONArray("recommendedItemIds")
                    ?.strings()
                    .orEmpty()
                    .distinct()
                    .take(50),
            ),
            rawJson = json.toString(),
        )
    }

    // Rebuilds a package from stored JSON with the same rules as provisioning, including the
    // defaults and the 50-id cap, and keeps the given string unchanged as rawJson. Malformed text
    // or a missing required key throws JSONException.
    fun parseProvisioning(rawJson: String): ProvisioningPackage {
        val json = JSONObject(rawJson)
        val source = json.optJSONObject("effectiveSource")?.let(::parseSource)
        val player = json.getJSONObject("player")
        return ProvisioningPackage(
            control = parseControl(json),
            source = source,
            sourceToken = json.optNullableString("sourceToken"),
            sourceValidUntil = json.optNullableString("sourceValidUntil"),
            branding = parseBranding(json.getJSONObject("branding")),
            player = StandalonePlayerSettings(
                completedThresholdPercent = player.optInt("completedThresholdPercent", 90),
                controlCheckSeconds = player.optInt("controlCheckSeconds", 24 * 60 * 60),
                catalogRefreshSeconds = player.optInt("catalogRefreshSeconds", 7 * 24 * 60 * 60),
                maxCatalogBytes = player.optInt("maxCatalogBytes", 64 * 1024 * 1024),
                maxImageCacheBytes = player.optInt("maxImageCacheBytes", 20 * 1024 * 1024),
                easyModeEnabled = player.optBoolean("easyModeEnabled", false),
                recommendedItemIds = player.optJSONArray("recommendedItemIds")
                    ?.strings()
                    .orEmpty()
                    .distinct()
                    .take(50),
            ),
            rawJson = rawJson,
        )
    }

    // Throws SourceException before any network call when the package carries no sourceToken.
    suspend fun reportSourceFailure(
        installationId: String,
        token: String,
        provisioning: ProvisioningPackage,
        contentType: String,
        contentIdentifier: String,
        errorType: String,
    ): SourceFailureDecision {
        val sourceToken = provisioning.sourceToken
            ?: throw SourceException("Fonte indisponível para diagnóstico.")
        // contentIdentifier is cut to 180 characters and errorType to 80. occurredAt is the
        // current instant as ISO-8601 UTC text from Instant.toString.
        val body = JSONObject()
            .put("installationId", installationId)
            .put("sourceToken", sourceToken)
            .put("contentType", contentType)
            .put("contentIdentifier", contentIdentifier.take(180))
            .put("errorType", errorType.take(80))
            .put("occurredAt", Instant.now().toString())
        val json = post("/api/device/source/failure", body, bearerToken = token)
        // Versions that are missing, zero or negative become null, while retryAfterSeconds keeps 0
        // as its default.
        return SourceFailureDecision(
            action = json.getString("action"),
            retryAfterSeconds = json.optInt("retryAfterSeconds", 0),
            configurationVersion = json.optInt("configurationVersion").takeIf { it > 0 },
            sourceVersion = json.optInt("sourceVersion").takeIf { it > 0 },
        )
    }

    // Credentials and URLs are optional, and blank values become null. The type picks which
    // fallback list is read: "M3U" reads fallbackPlaylistUrls, any other type reads
    // fallbackBaseUrls, and a missing array gives an empty list.
    private fun parseSource(json: JSONObject): ProvisionedSource {
        val type = json.getString("type")
        val username = json.optNullableString("username")
        val password = json.optNullableString("password")
        val baseUrl = json.optNullableString("baseUrl")
        // categoryPlaybackProfiles keeps only entries with non-blank values and is empty when the
        // object is absent; connectionPolicy and catalogPath fall back to "AUTO" and "catalog".
        return ProvisionedSource(
            type = type,
            baseUrl = baseUrl,
            playlistUrl = json.optNullableString("playlistUrl"),
            username = username,
            password = password,
            connectionPolicy = json.optString("connectionPolicy", "AUTO"),
            catalogPath = json.optString("catalogPath", "catalog"),
            fallbackUrls = (json.optJSONArray(if (type == "M3U") "fallbackPlaylistUrls" else "fallbackBaseUrls")
                ?: JSONArray()).strings(),
            categoryPlaybackProfiles = json.optJSONObject("categoryPlaybackProfiles")
                ?.stringMap()
                .orEmpty(),
            sourceIdentityFingerprint = json.optNullableString("sourceIdentityFingerprint"),
        )
    }

    // Patches the stored provisioning JSON with a fresh control status instead of using a full
    // package. Source, branding and player are kept from current, and requiresProvisioning is
    // forced to false both in the JSON and in the copied control.
    fun mergeControl(current: ProvisioningPackage, control: DeviceControlStatus): ProvisioningPackage {
        // An org.json put with a null value removes the key, so a null providerAccountExpiresAt
        // drops it. license.expiresAt is written as JSONObject.NULL so parseLicense reads it back
        // as null. message is only written when present, so any stored message stays in place
        // otherwise.
        val json = JSONObject(current.rawJson)
            .put("status", control.status)
            .put("licenseActive", control.licenseActive)
            .put("sourceConfigured", control.sourceConfigured)
            .put("deviceReference", control.deviceReference)
            .put("configurationVersion", control.configurationVersion)
            .put("sourceVersion", control.sourceVersion)
            .put("brandingVersion", control.brandingVersion)
            .put("requiresProvisioning", false)
            .put("offlineValidUntil", control.offlineValidUntil)
            .put("providerAccountExpiresAt", control.providerAccountExpiresAt)
            .put(
                "license",
                JSONObject()
                    .put("status", control.license.status)
                    .put("plan", control.license.plan)
                    .put("startsAt", control.license.startsAt)
                    .put("expiresAt", control.license.expiresAt ?: JSONObject.NULL),
            )
            .apply { control.message?.let { put("message", it) } }
        // Because rawJson now holds the merged values, calling parseProvisioning on it reproduces
        // this control state, including requiresProvisioning = false.
        return current.copy(control = control.copy(requiresProvisioning = false), rawJson = json.toString())
    }

    // Shared by controlStatus and provisioning. Version numbers are sent only when a current
    // package exists, so a first request carries just installationId and reason.
    private fun controlRequest(
        installationId: String,
        current: ProvisioningPackage?,
        reason: String,
        lastErrorCode: String?,
    ): JSONObject = JSONObject()
        .put("installationId", installationId)
        .put("reason", reason)
        .apply {
            if (current != null) {
                put("configurationVersion", current.control.configurationVersion)
                put("sourceVersion", current.control.sourceVersion)
                put("brandingVersion", current.control.brandingVersion)
            }
            // lastErrorCode is truncated to 80 characters and left out entirely when null.
            lastErrorCode?.let { put("lastErrorCode", it.take(80)) }
        }

    // licenseActive falls back to true only for status ACTIVE or EXPIRING, and sourceConfigured
    // falls back to whether effectiveSource is present. requiresProvisioning defaults to true, so
    // a reply that omits it is read as needing a full package. offlineValidUntil, deviceReference
    // and the three version numbers are mandatory.
    private fun parseControl(json: JSONObject): DeviceControlStatus = DeviceControlStatus(
        status = json.getString("status"),
        licenseActive = json.optBoolean(
            "licenseActive",
            json.optString("status") == "ACTIVE" || json.optString("status") == "EXPIRING",
        ),
        sourceConfigured = json.optBoolean("sourceConfigured", json.has("effectiveSource")),
        deviceReference = json.getString("deviceReference"),
        configurationVersion = json.getInt("configurationVersion"),
        sourceVersion = json.getInt("sourceVersion"),
        brandingVersion = json.getInt("brandingVersion"),
        requiresProvisioning = json.optBoolean("requiresProvisioning", true),
        offlineValidUntil = json.getString("offlineValidUntil"),
        providerAccountExpiresAt = json.optNullableString("providerAccountExpiresAt"),
        license = parseLicense(json.getJSONObject("license")),
        message = json.optNullableString("message"),
    )

    // parseHome is public, so a stored home JSONObject can be parsed without this request.
    suspend fun home(token: String): CatalogHome = parseHome(get("/api/device/home", token))

    fun parseHome(json: JSONObject): CatalogHome {
        // availableSections and its live, movies and series booleans are required; a missing one
        // throws JSONException.
        val sections = json.getJSONObject("availableSections")
        // highlight is optional. Its imageUrl goes through resolveAsset, while qrCodeUrl is kept
        // as given.
        val highlight = json.optJSONObject("highlight")?.let { source ->
            HomeHighlight(
                type = source.getString("type"),
                catalogItemId = source.optNullableString("catalogItemId"),
                contentType = source.optNullableString("contentType"),
                title = source.getString("title"),
                text = source.optNullableString("text"),
                imageUrl = resolveAsset(source.optNullableString("imageUrl")),
                phone = source.optNullableString("phone"),
                qrCodeUrl = source.optNullableString("qrCodeUrl"),
            )
        }
        // rawJson is the object re-serialized, so it can be stored and handed back to parseHome
        // later.
        return CatalogHome(
            configurationVersion = json.getInt("configurationVersion"),
            catalogVersion = json.getInt("catalogVersion"),
            brandingVersion = json.getInt("brandingVersion"),
            highlight = highlight,
            hasLive = sections.getBoolean("live"),
            hasMovies = sections.getBoolean("movies"),
            hasSeries = sections.getBoolean("series"),
            rawJson = json.toString(),
        )
    }

    suspend fun categories(token: String, type: String, page: Int = 1): CategoryPage {
        // Page size is fixed at 30 and the order at sortOrder; only type and page vary between
        // calls.
        val json = get("/api/device/catalog/categories?type=$type&page=$page&pageSize=30&orderBy=sortOrder", token)
        return CategoryPage(
            items = json.getJSONArray("items").objects().map { item ->
                CatalogCategory(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    type = item.getString("type"),
                    isAdult = item.optBoolean("isAdult", false),
                )
            },
            page = json.getInt("page"),
            hasNextPage = json.getBoolean("hasNextPage"),
        )
    }

    suspend fun items(
        token: String,
        type: String? = null,
        categoryId: String? = null,
        search: String? = null,
        page: Int = 1,
    ): CatalogPage {
        // Filters are appended only when given. categoryId and search are URL-encoded with UTF-8,
        // so a search for "a b&c" is sent as "a+b%26c", and a blank search is left out.
        val query = buildString {
            append("/api/device/catalog/items?page=$page&pageSize=24")
            if (type != null) append("&type=$type")
            if (categoryId != null) append("&categoryId=${encode(categoryId)}")
            if (!search.isNullOrBlank()) append("&search=${encode(search)}")
        }
        return parsePage(get(query, token))
    }

    // Uses the same rules as items with a fixed page size of 24; a blank search adds no parameter.
    suspend fun favorites(token: String, search: String? = null, page: Int = 1): CatalogPage {
        val suffix = if (search.isNullOrBlank()) "" else "&search=${encode(search)}"
        return parsePage(get("/api/device/favorites?page=$page&pageSize=24$suffix", token))
    }

    suspend fun continueWatching(token: String, search: String? = null, page: Int = 1): CatalogPage {
        val suffix = if (search.isNullOrBlank()) "" else "&search=${encode(search)}"
        return parsePage(get("/api/device/continue-watching?page=$page&pageSize=24$suffix", token))
    }

    // Returns the favorite state the server reports after the toggle, not a locally flipped value.
    suspend fun toggleFavorite(token: String, itemId: String): Boolean {
        val response = post(
            "/api/device/favorites/toggle",
            JSONObject().put("catalogItemId", itemId),
            token,
        )
        return response.getBoolean("isFavorite")
    }

    // Position and duration are sent as given, with no range check in this method.
    suspend fun saveProgress(token: String, itemId: String, positionSeconds: Int, durationSeconds: Int) {
        post(
            "/api/device/progress",
            JSONObject()
                .put("catalogItemId", itemId)
                .put("positionSeconds", positionSeconds)
                .put("durationSeconds", durationSeconds),
            token,
        )
    }

    // Makes up to two sequential requests: the first page of seasons, then the first page of
    // episodes for the first season only. When there are no seasons, no episode request is made.
    suspend fun series(token: String, item: CatalogItem): SeriesDetails {
        val seasonsPage = seasons(token, item.id, page = 1)
        val firstSeason = seasonsPage.items.firstOrNull()
        val firstEpisodes = firstSeason?.let { episodes(token, it.id, page = 1) }
        // Every season except the first keeps the empty episode list, episodePage 0 and
        // hasNextEpisodePage false set by seasons.
        val loadedSeasons = seasonsPage.items.mapIndexed { index, season ->
            if (index == 0 && firstEpisodes != null) {
                season.copy(episodes = firstEpisodes.items, episodePage = firstEpisodes.page, hasNextEpisodePage = firstEpisodes.hasNextPage)
            } else {
                season
            }
        }
        return SeriesDetails(item, loadedSeasons, seasonsPage.page, seasonsPage.hasNextPage)
    }

    suspend fun seasons(token: String, seriesId: String, page: Int = 1): SeriesSeasonPage {
        // Seasons come four per page and are built without episodes.
        val json = get("/api/device/series/$seriesId/seasons?page=$page&pageSize=4", token)
        return SeriesSeasonPage(
            items = json.getJSONArray("items").objects().map { source ->
                SeriesSeason(
                    id = source.getString("id"),
                    number = source.getInt("seasonNumber"),
                    name = source.getString("name"),
                    episodes = emptyList(),
                    episodePage = 0,
                    hasNextEpisodePage = false,
                )
            },
            page = json.getInt("page"),
            hasNextPage = json.getBoolean("hasNextPage"),
        )
    }

    suspend fun episodes(token: String, seasonId: String, page: Int = 1): SeriesEpisodePage {
        // Twenty episodes come per page. Each one wraps a catalog item parsed by parseItem, so its
        // asset URLs and playback profile are resolved as on catalog pages.
        val json = get("/api/device/seasons/$seasonId/episodes?page=$page&pageSize=20", token)
        return SeriesEpisodePage(
            items = json.getJSONArray("items").objects().map { source ->
                SeriesEpisode(source.getInt("episodeNumber"), parseItem(source.getJSONObject("catalogItem")))
            },
            page = json.getInt("page"),
            hasNextPage = json.getBoolean("hasNextPage"),
        )
    }

    suspend fun resolvePlayback(token: String, itemId: String): PlaybackResolution {
        val json = post("/api/device/playback/resolve", JSONObject().put("catalogItemId", itemId), token)
        // A missing or empty candidates array leads to a single SOURCE candidate built from the
        // top-level playbackUrl.
        val candidates = json.optJSONArray("candidates")
            ?.objects()
            ?.map { candidate ->
                PlaybackCandidate(
                    format = candidate.getString("format"),
                    playbackUrl = candidate.getString("playbackUrl"),
                )
            }
            .orEmpty()
        val isLive = json.getBoolean("isLive")
        val effectiveCandidates = candidates.ifEmpty {
            listOf(PlaybackCandidate("SOURCE", json.getString("playbackUrl")))
        }
        // Live streams pass LIVE_CHANNEL and all other items pass MOVIE as the item type, with the
        // server's playbackProfile, when present, as the explicit value.
        val profile = CatalogPlaybackProfile.resolve(
            itemType = if (isLive) "LIVE_CHANNEL" else "MOVIE",
            explicit = json.optNullableString("playbackProfile"),
        )
        return PlaybackResolution(
            playbackUrl = json.getString("playbackUrl"),
            title = json.getString("title"),
            isLive = isLive,
            candidates = effectiveCandidates,
            playbackProfile = profile,
        )
    }

    // An empty batch sends nothing; otherwise all events go in one request under the events key.
    suspend fun events(token: String, events: JSONArray) {
        if (events.length() > 0) post("/api/device/events", JSONObject().put("events", events), token)
    }

    suspend fun appUpdate(token: String): AppUpdateRelease {
        val json = get("/api/device/app-update", token)
        // sha256 is lowercased, so the returned digest has one casing whatever the server sends.
        return AppUpdateRelease(
            versionCode = json.getInt("versionCode"),
            versionName = json.getString("versionName"),
            apkUrl = json.getString("apkUrl"),
            sha256 = json.getString("sha256").lowercase(),
        )
    }

    // total and catalogVersion are required along with the paging fields, so a reply without them
    // throws JSONException.
    private fun parsePage(json: JSONObject): CatalogPage = CatalogPage(
        items = json.getJSONArray("items").objects().map(::parseItem),
        page = json.getInt("page"),
        hasNextPage = json.getBoolean("hasNextPage"),
        total = json.getInt("total"),
        catalogVersion = json.getInt("catalogVersion"),
    )

    // All progress fields are null when the item has no progress object, and inside that object a
    // missing field becomes 0 through optInt. The three image URLs go through resolveAsset, and
    // releaseYear and durationSeconds stay null when absent.
    private fun parseItem(json: JSONObject): CatalogItem {
        val progress = json.optJSONObject("progress")
        return CatalogItem(
            id = json.getString("id"),
            type = json.getString("type"),
            name = json.getString("name"),
            description = json.optNullableString("description"),
            posterUrl = resolveAsset(json.optNullableString("posterUrl")),
            backdropUrl = resolveAsset(json.optNullableString("backdropUrl")),
            logoUrl = resolveAsset(json.optNullableString("logoUrl")),
            releaseYear = json.optNullableInt("releaseYear"),
            rating = json.optNullableString("rating"),
            durationSeconds = json.optNullableInt("durationSeconds"),
            progressPositionSeconds = progress?.optInt("positionSeconds"),
            progressDurationSeconds = progress?.optInt("durationSeconds"),
            progressPercent = progress?.optInt("percent"),
            isAdult = json.optBoolean("isAdult", false),
            playbackProfile = CatalogPlaybackProfile.resolve(
                itemType = json.getString("type"),
                explicit = json.optNullableString("playbackProfile"),
            ),
        )
    }

    // logoUrl is optional and resolved against the API host; name, both colors and supportContact
    // are required.
    private fun parseBranding(json: JSONObject) = Branding(
        name = json.getString("name"),
        logoUrl = resolveAsset(json.optNullableString("logoUrl")),
        primaryColor = json.getString("primaryColor"),
        secondaryColor = json.getString("secondaryColor"),
        supportContact = json.getString("supportContact"),
    )

    // expiresAt becomes null when it is missing, blank or JSON null, while status, plan and
    // startsAt are required.
    private fun parseLicense(json: JSONObject) = PlayerLicense(
        status = json.getString("status"),
        plan = json.getString("plan"),
        startsAt = json.getString("startsAt"),
        expiresAt = json.optNullableString("expiresAt"),
    )

    // Relative asset paths are served from the API host.
    private fun resolveAsset(value: String?): String? = value?.let { asset ->
        if (asset.startsWith("/")) "$baseUrl$asset" else asset
    }

    // Uses form encoding, so a space becomes + rather than %20.
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    // GET calls always carry a bearer token; only post can be sent without one.
    private suspend fun get(path: String, token: String): JSONObject = request("GET", path, null, token)

    // bearerToken defaults to null, which register and status rely on.
    private suspend fun post(path: String, body: JSONObject, bearerToken: String? = null): JSONObject =
        request("POST", path, body, bearerToken)

    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject?,
        bearerToken: String?,
    ): JSONObject = withContext(Dispatchers.IO) {
        // The gate generation is captured before any network work, so requireCurrent can compare
        // it with the gate once the reply has arrived, on both the error path and the success
        // path.
        val generation = authorizationGate?.snapshot()
        // elapsedRealtime is monotonic, so the measured durations are not affected by wall-clock
        // changes.
        val startedAt = SystemClock.elapsedRealtime()
        var responseCode: Int? = null
        var requestUrl: URL? = null
        // Declared outside the try so that finally can disconnect it even when the request fails
        // partway.
        var connection: HttpURLConnection? = null
        try {
            val url = buildDeviceApiUrl(baseUrl, path)
            requestUrl = url
            DeviceApiDiagnostics.requestStarted(method, url)
            val activeConnection = url.openConnection() as HttpURLConnection
            connection = activeConnection
            activeConnection.apply {
                // Redirects are not followed, so a 3xx reply lands in the non-2xx branch and
                // becomes an ApiException.
                instanceFollowRedirects = false
                requestMethod = method
                // Connect timeout is 8 seconds and read timeout is 12 seconds; a timeout throws
                // and is reported through requestFailed.
                connectTimeout = 8_000
                readTimeout = 12_000
                setRequestProperty("Accept", "application/json")
                if (bearerToken != null) setRequestProperty("Authorization", "Bearer $bearerToken")
                // Only requests with a body write one. use closes the writer, which finishes the
                // body before responseCode is read.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
                }
            }
            // Reading responseCode sends the request and waits for the status line.
            val status = activeConnection.responseCode
            responseCode = status
            DeviceApiDiagnostics.responseReceived(
                method = method,
                url = url,
                status = status,
                elapsedMs = SystemClock.elapsedRealtime() - startedAt,
            )
            // For non-2xx replies the body comes from errorStream, which can be null; text is then
            // empty.
            val stream = if (status in 200..299) activeConnection.inputStream else activeConnection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { reader -> reader.readText() }.orEmpty()
            // An unparsable body is fatal only for 2xx replies. For an error status it is replaced
            // by a generic message, so the status still becomes an ApiException.
            val json = try {
                JSONObject(text)
            } catch (cause: Throwable) {
                if (status in 200..299) throw ApiResponseParsingException(cause)
                JSONObject().put("message", "Falha na comunicação com a API.")
            }
            if (status !in 200..299) {
                // The gate check runs before the ApiException is built, so anything requireCurrent
                // throws takes the place of that exception and the failure callback.
                generation?.let { authorizationGate?.requireCurrent(it) }
                val exception = ApiException(
                    statusCode = status,
                    message = json.optString("message", "Falha na comunicação com a API."),
                    errorCode = json.optString("error").takeIf { it.isNotBlank() },
                )
                // Only authenticated calls that get 401 or 403 notify onAuthorizationFailure; the
                // exception is thrown afterwards in every case.
                if (bearerToken != null && status in setOf(401, 403)) {
                    onAuthorizationFailure(exception)
                }
                throw exception
            }
            // On success the gate is checked again before the body is inspected or returned.
            generation?.let { authorizationGate?.requireCurrent(it) }
            // Control endpoints reporting an inactive license are treated as an authorization failure.
            if (
                bearerToken != null &&
                path in setOf("/api/device/control/status", "/api/device/provisioning", "/api/device/configuration", "/api/device/config") &&
                (
                    !json.optBoolean("licenseActive", true) ||
                        json.optString("status") in setOf("REMOVED", "BLOCKED", "EXPIRED", "CANCELLED", "TRANSFERRED")
                    )
            ) {
                // A 2xx reply on a control path still fails when licenseActive is explicitly false
                // or the status is one of the listed values. For example, {"status":"EXPIRED"}
                // with no licenseActive key is turned into a 403 ApiException.
                val exception = ApiException(
                    statusCode = 403,
                    message = "A autorização deste aparelho não está ativa.",
                    errorCode = "DEVICE_AUTHORIZATION_INACTIVE",
                )
                // The callback fires before the throw, just as for a real 401 or 403.
                onAuthorizationFailure(exception)
                throw exception
            }
            json
        } catch (cause: Throwable) {
            // Every failure, including the ApiExceptions thrown above and parse errors, is logged
            // with the URL when one was built and then rethrown unchanged.
            DeviceApiDiagnostics.requestFailed(
                method = method,
                url = requestUrl,
                error = cause,
                elapsedMs = SystemClock.elapsedRealtime() - startedAt,
            )
            throw cause
        } finally {
            // success looks only at the HTTP status. A 200 turned into an inactive-authorization
            // error still counts as success here, and a request that never got a status counts as
            // failed.
            DebugLocalPerformance.networkRequest(
                elapsedMs = SystemClock.elapsedRealtime() - startedAt,
                success = responseCode in 200..299,
            )
            // Runs on every path; connection is still null when opening the connection failed.
            connection?.disconnect()
        }
    }
}

/**
 * getJSONObject throws when an element is not an object, so one bad entry fails the whole list.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { index ->
    getJSONObject(index)
}

/**
 * Blank entries are skipped, so ["a","","b"] gives ["a","b"].
 */
private fun JSONArray.strings(): List<String> = (0 until length()).mapNotNull { index ->
    optString(index).takeIf { it.isNotBlank() }
}

/**
 * Missing keys, JSON null and blank strings all become null.
 */
private fun JSONObject.optNullableString(name: String): String? {
    return if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }
}

/**
 * Missing or null keys give null; a present value that is not numeric gives 0 through optInt.
 */
private fun JSONObject.optNullableInt(name: String): Int? {
    return if (isNull(name) || !has(name)) null else optInt(name)
}

/**
 * Entries with blank values are dropped, and non-string values are kept in the string form
 * optString gives them.
 */
private fun JSONObject.stringMap(): Map<String, String> = keys().asSequence().mapNotNull { key ->
    optString(key).takeIf { it.isNotBlank() }?.let { value -> key to value }
}.toMap()
