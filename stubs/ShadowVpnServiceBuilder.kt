// Stand-in for the VPN device. Robolectric has no working VpnService.Builder: its String
// addAddress/addRoute need Android's own address parser, and establish() gives null. This
// Robolectric shadow records the settings and hands out a descriptor of a temporary file as the
// interface. Registered in src/test/resources/robolectric.properties.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {

    // The settings and the descriptor of one established interface.
    class Interface(val addresses: List<String>, val routes: List<String>, val descriptor: ParcelFileDescriptor)

    @RealObject
    private lateinit var builder: VpnService.Builder
    private val addresses = mutableListOf<String>()
    private val routes = mutableListOf<String>()

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"
        return builder
    }

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return builder
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val file = File.createTempFile("tun", null).apply { deleteOnExit() }
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        established = Interface(addresses.toList(), routes.toList(), descriptor)
        return descriptor
    }

    companion object {
        // The interface established last.
        var established: Interface? = null
    }
}
