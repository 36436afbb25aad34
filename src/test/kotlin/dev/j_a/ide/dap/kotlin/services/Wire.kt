package dev.j_a.ide.dap.kotlin.services

import java.io.PipedInputStream
import java.io.PipedOutputStream
import org.eclipse.lsp4j.debug.launch.DSPLauncher
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer

/**
 * An lsp4j JSON-RPC pair over piped streams: [client] is the IDE end, [server] the debug adapter end.
 */
class Wire(client: IDebugProtocolClient, server: IDebugProtocolServer) {
    private val toClient = PipedInputStream()
    private val toServer = PipedInputStream()
    val clientLauncher = DSPLauncher.createClientLauncher(client, toClient, PipedOutputStream(toServer))
    val serverLauncher = DSPLauncher.createServerLauncher(server, toServer, PipedOutputStream(toClient))

    init {
        clientLauncher.startListening()
        serverLauncher.startListening()
    }
}
