package com.raldeza.rapidrabbitvpn

import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.IBinder
import android.os.ParcelFileDescriptor

/**
 * ========================================================================
 * WireGuardVpnService ―
 *
 * - The app's VpnService. Hands a LocalBinder to the app, and the system's binder to the
 *   system when it binds with the VpnService action.
 * - Brings the tunnel interface up for a peer and closes it again.
 */
class WireGuardVpnService : VpnService() {

    // Gives a caller in this process the service itself.
    inner class LocalBinder : Binder() {
        val service: WireGuardVpnService
            get() = this@WireGuardVpnService
    }

    private val binder = LocalBinder()

    // The tunnel interface, held while the tunnel is up.
    private var tunnel: ParcelFileDescriptor? = null

    // The peer's endpoint and public key, and this side's private key.
    private var peer: Triple<String, String, String>? = null

    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == VpnService.SERVICE_INTERFACE) super.onBind(intent) else binder

    /**
     * Configures the interface with the client address (/32) and a default route and keeps the
     * peer. Returns false when the system gives no interface, e.g. without VPN consent.
     */
    fun startTunnel(endpoint: String, clientIp: String, serverPublicKey: String, privateKey: String): Boolean {
        tunnel = Builder()
            .setSession("Rapid Rabbit VPN")
            .addAddress(clientIp, 32)
            .addRoute("0.0.0.0", 0)
            .establish()
        peer = Triple(endpoint, serverPublicKey, privateKey)
        App.log("RR", if (tunnel != null) "Tunnel up: $clientIp to $endpoint" else "Tunnel interface not established")
        return tunnel != null
    }

    fun closeTunnel() {
        tunnel?.close()
        tunnel = null
        peer = null
        App.log("RR", "Tunnel closed")
    }
}
