package com.raldeza.rapidrabbitvpn

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

/**
 * ========================================================================
 * VpnServiceConnection ―
 *
 * - Implements ServiceConnection to handle the connection to the VPN service.
 * - Logs the connection status when the service is connected or disconnected.
 * - Overrides onServiceConnected and onServiceDisconnected methods.
 */
class VpnServiceConnection : ServiceConnection {

    // Overrides onServiceConnected to log the connection status.
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {

        // Logs that the service is bound. No reference to the service is held.
        App.log("RR", "VPN service bound")
    }

    // Overrides onServiceDisconnected to log the disconnection status.
    override fun onServiceDisconnected(name: ComponentName?) {

        // Logs the disconnection status when the service is disconnected.
        App.log("RR", "VPN service disconnected")
    }
}
