// Starts the VPN API stand-in (VpnApiStub.java) in its own process on a free port of this
// machine, once per run, and points the app at it through the "rapidrabbit.api" property.
package stubs

import java.io.File
import java.net.ServerSocket
import java.net.Socket

object StubServer {
    val url: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/VpnApiStub.java", "$port")
            .redirectErrorStream(true).redirectOutput(File("target/vpn-api-stub.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Compiling the source file takes a moment; wait until the port accepts connections.
        repeat(300) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return@lazy "http://127.0.0.1:$port/"
            Thread.sleep(100)
        }
        error("the VPN API stand-in did not start")
    }

    fun start() {
        System.setProperty("rapidrabbit.api", url)
    }
}
