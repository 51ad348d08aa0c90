package com.raldeza.rapidrabbitvpn

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred

/**
 * ========================================================================
 * VpnBindConnection ―
 *
 * - Once WireGuardVpnService is bound, has it bring the tunnel up to the given peer.
 * - Sets isConnected to whether the interface came up, then completes the gate.
 * - Keeps the service, so the tunnel can be closed later.
 */
class VpnBindConnection(
    private val isConnected: Ref.BooleanRef,
    private val endpoint: String,
    private val clientIp: String,
    private val serverPublicKey: String,
    private val privateKey: String,
    private val gate: CompletableDeferred<Unit>
) : ServiceConnection {

    // Logs the binding and its loss.
    private val logging = VpnServiceConnection()

    var service: WireGuardVpnService? = null
        private set

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        logging.onServiceConnected(name, binder)
        try {
            service = (binder as? WireGuardVpnService.LocalBinder)?.service
            isConnected.element = service?.startTunnel(endpoint, clientIp, serverPublicKey, privateKey) ?: false
        } finally {
            // The waiting caller goes on even when bringing the tunnel up threw.
            gate.complete(Unit)
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        logging.onServiceDisconnected(name)
        service = null
        isConnected.element = false
    }
}
