package com.ixtavan.hub.tv

import com.ixtavan.hub.tv.data.DeviceApi
import com.ixtavan.hub.tv.data.InstallationStore
import com.ixtavan.hub.tv.data.ProvisioningPackage
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Test data for a device provisioned against the source stand-in (host.SourceStandIn): a small
 * Xtream catalog, an M3U playlist over the same channels, and the provisioning package as the
 * control plane hands it over and the device keeps it.
 */
object TestSource {
    const val USERNAME = "viewer"
    const val PASSWORD = "s3cret"

    /**
     * Live channels 101.. (categories 1 "Notícias" and 2 "Esportes", alternating; EPG now/next on
     * 101), movie 201 (category 10), series 301 (category 20) with season 1 episodes 3011 and 3012.
     */
    fun xtreamCatalog(liveChannels: Int = 2, username: String = USERNAME, password: String = PASSWORD): String {
        val now = Instant.now().epochSecond
        fun category(id: String, name: String) = JSONObject().put("category_id", id).put("category_name", name)
        fun program(title: String, start: Long, stop: Long) = JSONObject().put("title", title)
            .put("description", "Sobre $title").put("start_timestamp", "$start").put("stop_timestamp", "$stop")
        fun episode(id: String, number: Int) = JSONObject().put("id", id).put("episode_num", number)
            .put("title", "Episódio $number").put("container_extension", "mp4")
            .put("info", JSONObject().put("plot", "Enredo $number").put("duration_secs", 1500))
        return JSONObject()
            .put("username", username).put("password", password).put("exp_date", "${now + 30L * 24 * 3600}")
            .put("live_categories", JSONArray().put(category("1", "Notícias")).put(category("2", "Esportes")))
            .put("vod_categories", JSONArray().put(category("10", "Filmes de Ação")))
            .put("series_categories", JSONArray().put(category("20", "Séries de Drama")))
            .put("live_streams", JSONArray((1..liveChannels).map { i ->
                JSONObject().put("stream_id", 100 + i).put("name", "Canal $i").put("category_id", "${2 - i % 2}")
                    .put("stream_icon", "http://127.0.0.1/logo/$i.png").put("epg_channel_id", "canal$i")
            }))
            .put("vod_streams", JSONArray().put(JSONObject().put("stream_id", 201).put("name", "Filme Um")
                .put("category_id", "10").put("rating", "7.5").put("container_extension", "mp4")))
            .put("series", JSONArray().put(JSONObject().put("series_id", 301).put("name", "Série Um")
                .put("category_id", "20").put("plot", "Uma série.").put("releaseDate", "2021-03-01")))
            .put("series_episodes", JSONObject().put("301", JSONObject().put("1", JSONArray().put(episode("3011", 1)).put(episode("3012", 2)))))
            .put("epg", JSONObject().put("101", JSONArray()
                .put(program("Jornal", now - 600, now + 1200))
                .put(program("Debate", now + 1200, now + 3000))))
            .toString()
    }

    /** The same live channels as an M3U playlist, stream URLs on the stand-in at [baseUrl]. */
    fun playlist(baseUrl: String, channels: Int = 2, username: String = USERNAME, password: String = PASSWORD): String =
        "#EXTM3U\n" + (1..channels).joinToString("") { i ->
            "#EXTINF:-1 tvg-logo=\"http://127.0.0.1/logo/$i.png\" group-title=\"${if (i % 2 == 1) "Notícias" else "Esportes"}\",Canal $i\n" +
                "$baseUrl/live/$username/$password/${100 + i}.ts\n"
        }

    /** The provisioning answer of the control plane for an active licence with an XTREAM or M3U source. */
    fun provisioningJson(
        type: String,
        url: String,
        username: String = USERNAME,
        password: String = PASSWORD,
        sourceVersion: Int = 1,
    ): String {
        val later = Instant.now().plusSeconds(30L * 24 * 3600).toString()
        val source = JSONObject().put("type", type).put("connectionPolicy", "AUTO")
        if (type == "M3U") source.put("playlistUrl", url) else source.put("baseUrl", url).put("username", username).put("password", password)
        return JSONObject()
            .put("status", "ACTIVE").put("licenseActive", true).put("sourceConfigured", true)
            .put("deviceReference", "DEV-TEST").put("configurationVersion", 1).put("sourceVersion", sourceVersion)
            .put("brandingVersion", 1).put("requiresProvisioning", false).put("offlineValidUntil", later)
            .put("license", JSONObject().put("status", "ACTIVE").put("plan", "TEST").put("startsAt", "2026-01-01T00:00:00Z").put("expiresAt", later))
            .put("player", JSONObject().put("maxCatalogBytes", 16 * 1024 * 1024))
            .put("branding", JSONObject().put("name", "IxtaVan").put("primaryColor", "#10B981")
                .put("secondaryColor", "#050B14").put("supportContact", "suporte"))
            .put("effectiveSource", source)
            .put("sourceToken", "source-token").put("sourceValidUntil", later)
            .toString()
    }

    /**
     * Leaves the device as activation and provisioning would: a device session and the package
     * as the active provisioning, read back the way the app reads it.
     */
    fun provision(store: InstallationStore, json: String): ProvisioningPackage {
        store.saveDeviceSession("test-device-token", Instant.now().plusSeconds(90L * 24 * 3600).toString())
        store.updateActiveProvisioning(json)
        return DeviceApi().parseProvisioning(requireNotNull(store.activeProvisioning()))
    }
}
