package com.raldeza.rapidrabbitvpn

import android.content.Context
import android.content.Intent
import java.net.URLEncoder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred

/**
 * ========================================================================
 * connectToVpn ―
 *
 * - Constructs a URL for the VPN connection.
 * - Uses HttpURLConnection to send a GET request to the server.
 * - Parses the response and extracts necessary information.
 * - Sets up the VPN tunnel using the extracted information.
 * - Binds to the VPN service and updates the isConnected state.
 *
 * @param country The country code for the VPN connection.
 * @param code The gateway code for the VPN connection.
 * @return A Pair containing a message and a Boolean indicating success.
 */
internal suspend fun connectToVpnBody(country: String,
                                      code: String): Pair<String, Boolean> {
    // Every failure in the body, including a JSONException from getString when a key is missing,
    // ends in the catch and returns false rather than throwing. A cancellation is passed on.
    return try {

    // constructs a URL for the VPN connection
    // sends a GET request to the server
    // with the specified country and gateway code
    val urlStr  = "https://vpn-api.example/get_server.php?country=${URLEncoder.encode(country, "UTF-8")}&code=${URLEncoder.encode(code, "UTF-8")}"
    // Each timeout is 5000 ms, so a stalled server fails after about 5 s to connect or 5 s without
    // data on a read.
    val conn    = (java.net.URL(urlStr).openConnection() as java.net.HttpURLConnection).apply {
        requestMethod  = "GET"
        connectTimeout = 5000
        readTimeout    = 5000
    }

    // logs that the peer details are being requested
    App.log("RR", "Retrieving peer details")

    // checks if the response code is 200
    if (conn.responseCode != 200) return "Error: HTTP ${conn.responseCode}" to false
    val json = org.json.JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
    // A response without a "success" field counts as failure.
    if (!json.optBoolean("success", false)) return "Error: success=false in response" to false

    // extracts the private key, server IP, client IP, and server public key
    // from the JSON response
    val privKey  = json.getString("privateKey")
    val endpoint = json.getString("serverIp")
    val clientIp = json.getString("clientIp").removeSuffix("/32")
    val srvPub   = json.getString("serverPublicKey")
    // This is null when "debug" is absent, and the result message then ends with an empty string.
    val debug    = json.optJSONArray("debug")?.let { arr -> StringBuilder().apply { for (i in 0 until arr.length()) appendLine(arr.getString(i)) } }

    // starts the VPN service
    // using the WireGuardVpnService service
    val intent = Intent(App.context, WireGuardVpnService::class.java)
    // The service is started as well as bound, so it keeps running after the binding goes away.
    App.context.startService(intent)

    // initializes the isConnected state
    // to false
    val isConnected = Ref.BooleanRef()

    // binds to the VPN service
    // using the VpnBindConnection class,
    // which sets the isConnected state
    // and completes the gate
    val gate = CompletableDeferred<Unit>()
    App.context.bindService(
        intent,
        VpnBindConnection(isConnected, endpoint, clientIp,
            srvPub, privKey, gate),
        Context.BIND_AUTO_CREATE
    )
    // Suspends until VpnBindConnection completes the gate, so isConnected.element is read only
    // after the connection has set it.
    gate.await()

    // logs that the peer details were retrieved
    App.log("RR", "Retrieved peer details")

    // returns the message and isConnected state
    "[+] Tunnel setup triggered for $endpoint\n${debug ?: ""}" to isConnected.element
    } catch (e: CancellationException) {
    throw e
    } catch (e: Exception) {

    // returns the error message and false for isConnected
    "Connection error: ${e.message}" to false
    }
}
