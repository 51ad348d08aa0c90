package com.raldeza.rapidrabbitvpn

import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log
import java.net.URLEncoder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

/**
 * ========================================================================
 * App ―
 *
 * - The application class. Keeps the application context for the rest of the app.
 * - Writes log lines and hands each one to the debug log callback.
 * - Loads a VPN config (auth endpoint and server clusters) and authenticates a login ID.
 * - Brings the tunnel up through WireGuardVpnService and takes it down again.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    // One VPN server of a cluster.
    class Server(val location: String, val endpoint: String, val publicKey: String)

    // A group of servers.
    class Cluster(val servers: List<Server>)

    companion object {
        lateinit var context: Context
            private set

        // The clusters of the last config loaded, null until one loads.
        var clusterInfo: List<Cluster>? = null
            private set

        private var authUrl: String? = null
        // The answer of the last successful auth: the client address and private key.
        private var authAnswer: JSONObject? = null
        private var connection: VpnBindConnection? = null
        private var debugLogCallback: ((String) -> Unit)? = null

        fun setDebugLogCallback(callback: (String) -> Unit) {
            debugLogCallback = callback
        }

        fun log(tag: String, msg: String) {
            Log.d(tag, msg)
            debugLogCallback?.invoke("$tag: $msg")
        }

        /**
         * Fetches the config at [url] and keeps its auth endpoint and clusters. An HTTP error,
         * a timeout or a malformed body throws, and clusterInfo is then null.
         */
        fun setConfig(url: String) {
            clusterInfo = null
            val conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5000
                readTimeout = 5000
            }
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            authUrl = json.getString("auth")
            val clusters = json.getJSONArray("clusters")
            clusterInfo = List(clusters.length()) { i ->
                val cluster = clusters.getJSONObject(i)
                val servers = cluster.getJSONArray("servers")
                Cluster(List(servers.length()) { j ->
                    val server = servers.getJSONObject(j)
                    Server(server.getString("location"), server.getString("endpoint"), server.getString("publicKey"))
                })
            }
            log("RR", "Config loaded: ${clusters.length()} cluster(s)")
        }

        /**
         * Sends the login [code], [mac] and [key] to the config's auth endpoint. Returns true and
         * keeps the peer details when the server accepts the code; a refused code gives false.
         */
        fun auth(code: String, mac: String, key: String): Boolean {
            authAnswer = null
            val conn = (java.net.URL(authUrl).openConnection() as java.net.HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5000
                readTimeout = 5000
                doOutput = true
            }
            val form = listOf("code" to code, "mac" to mac, "key" to key)
                .joinToString("&") { (name, value) -> "$name=${URLEncoder.encode(value, "UTF-8")}" }
            conn.outputStream.use { it.write(form.toByteArray()) }
            // A refused code comes back with an error status or with success=false.
            if (conn.responseCode != 200) return false
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            if (!json.optBoolean("success", false)) return false
            authAnswer = json
            log("RR", "Authenticated")
            return true
        }

        /**
         * Starts and binds WireGuardVpnService, which brings the tunnel up to the first server of
         * the config with the details of the last auth. Throws when there are none, or when the
         * interface did not come up.
         */
        suspend fun connectAndWaitForTunnel(context: Context) {
            val answer = authAnswer ?: throw IllegalStateException("Not authenticated")
            val server = clusterInfo?.firstOrNull()?.servers?.firstOrNull()
                ?: throw IllegalStateException("No server in the config")
            val appContext = context.applicationContext
            val intent = Intent(appContext, WireGuardVpnService::class.java)
            appContext.startService(intent)

            val isConnected = Ref.BooleanRef()
            val gate = CompletableDeferred<Unit>()
            val bound = VpnBindConnection(isConnected, server.endpoint,
                answer.getString("clientIp").removeSuffix("/32"),
                server.publicKey, answer.getString("privateKey"), gate)
            connection = bound
            appContext.bindService(intent, bound, Context.BIND_AUTO_CREATE)
            gate.await()
            if (!isConnected.element) {
                disconnectTunnel()
                throw IllegalStateException("Tunnel interface did not come up")
            }
        }

        // Closes the tunnel interface and lets the service go.
        fun disconnectTunnel() {
            val bound = connection ?: return
            connection = null
            bound.service?.closeTunnel()
            context.unbindService(bound)
            context.stopService(Intent(context, WireGuardVpnService::class.java))
        }
    }
}
