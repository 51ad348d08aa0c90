package com.raldeza.rapidrabbitvpn

/**
 * ========================================================================
 * Config ―
 *
 * - Holds the addresses of the VPN API: the MOTD file, the server list config and the base of
 *   the per-location configs.
 * - Every address sits under one base. The JVM property "rapidrabbit.api" replaces it, which
 *   points the app at another server, e.g. a stand-in on this machine.
 * - Holds the device details sent along with each auth request.
 */
object Config {

    // Read on each use, so a changed property takes effect on the next request.
    private val API_BASE: String
        get() = System.getProperty("rapidrabbit.api") ?: "https://vpn-api.example/"

    val DISCORD_MOTD_SIGNED_JSON_URL: String
        get() = "${API_BASE}motd.json"

    val VPN_SERVER_LIST_CONFIG: String
        get() = "${API_BASE}config/servers.json"

    // Followed by "<country>.json", e.g. "sweden.json".
    val VPN_TUNNEL_CONFIG_BASE: String
        get() = "${API_BASE}config/"

    // Android hands apps this fixed address instead of the real MAC.
    const val MAC_ADDRESS = "02:00:00:00:00:00"

    const val PUBLIC_KEY = "rapidrabbit-client"
}
