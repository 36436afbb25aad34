/*
 * Checks DebugProtocolClientAdapter from the adapter's side of a Wire. Events and reverse requests
 * are sent through the adapter end's client proxy, cross the piped JSON-RPC link, and reach a
 * RecordingClient wrapped by the adapter under test. The recording client pushes a name and
 * argument pair into an unbounded channel. Tests drain that channel under a timeout to see what
 * arrived, with which arguments and in what order. Each test cancels the adapter's scope
 * afterwards.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.debug.*
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DebugProtocolClientAdapterTest {
    /** Records each event and reverse request it receives, by name. */
    private class RecordingClient : SuspendingDebugProtocolClient {
        /**
         * Unlimited capacity means trySend never finds the channel full, so recording never
         * suspends and no event is lost for lack of room.
         */
        val received = Channel<Pair<String, Any?>>(Channel.UNLIMITED)
        private fun record(name: String, args: Any?) { received.trySend(name to args) }

        override suspend fun initialized() = record("initialized", null)
        override suspend fun stopped(args: StoppedEventArguments) = record("stopped", args)
        override suspend fun continued(args: ContinuedEventArguments) = record("continued", args)
        override suspend fun exited(args: ExitedEventArguments) = record("exited", args)
        override suspend fun terminated(args: TerminatedEventArguments?) = record("terminated", args)
        override suspend fun thread(args: ThreadEventArguments) = record("thread", args)
        override suspend fun output(args: OutputEventArguments) = record("output", args)
        override suspend fun breakpoint(args: BreakpointEventArguments) = record("breakpoint", args)
        override suspend fun module(args: ModuleEventArguments) = record("module", args)
        override suspend fun loadedSource(args: LoadedSourceEventArguments) = record("loadedSource", args)
        override suspend fun process(args: ProcessEventArguments) = record("process", args)
        override suspend fun capabilities(args: CapabilitiesEventArguments) = record("capabilities", args)
        override suspend fun progressStart(args: ProgressStartEventArguments) = record("progressStart", args)
        override suspend fun progressUpdate(args: ProgressUpdateEventArguments) = record("progressUpdate", args)
        override suspend fun progressEnd(args: ProgressEndEventArguments) = record("progressEnd", args)
        override suspend fun invalidated(args: InvalidatedEventArguments) = record("invalidated", args)
        override suspend fun memory(args: MemoryEventArguments) = record("memory", args)
        /**
         * Answers with the argument count as processId, so a test can tell the reply came from
         * this client: three args give 3.
         */
        override fun runInTerminal(args: RunInTerminalRequestArguments) =
            RunInTerminalResponse().apply { processId = args.args.size }
        override fun startDebugging(args: StartDebuggingRequestArguments) = record("startDebugging", args)
    }

    private val client = RecordingClient()
    private val scope = CoroutineScope(SupervisorJob())
    /**
     * The adapter end is an empty IDebugProtocolServer; only its launcher's remote proxy is used,
     * to call the IDE end.
     */
    private val adapterEnd = Wire(DebugProtocolClientAdapter(client, scope), object : IDebugProtocolServer {})
        .serverLauncher.remoteProxy

    /**
     * Collects count entries keyed by name; two entries with one name collapse to the last, and
     * fewer than count arrivals fail after five seconds.
     */
    private suspend fun receive(count: Int) = withTimeout(5000) { List(count) { client.received.receive() } }.toMap()

    @AfterEach
    fun close() = scope.cancel()

    @Test
    fun `events reach the client with their arguments`() = runBlocking {
        adapterEnd.stopped(StoppedEventArguments().apply { reason = "breakpoint"; threadId = 7 })
        adapterEnd.output(OutputEventArguments().apply { output = "hello\n" })
        // A null argument must still arrive as a terminated event.
        adapterEnd.terminated(null)

        val got = receive(3)
        val stopped = got["stopped"] as StoppedEventArguments
        assertEquals("breakpoint", stopped.reason)
        assertEquals(7, stopped.threadId)
        assertEquals("hello\n", (got["output"] as OutputEventArguments).output)
        assertTrue("terminated" in got)
        // The event is expected with its null argument, not dropped.
        assertNull(got["terminated"])

        // in the order they were sent
        repeat(300) { adapterEnd.output(OutputEventArguments().apply { output = "$it" }) }
        // 300 quick events have to come out as 0 through 299 in turn, so the adapter must keep the
        // order in which it runs the handlers.
        val outputs = withTimeout(5000) { List(300) { (client.received.receive().second as OutputEventArguments).output } }
        assertEquals(List(300) { "$it" }, outputs)
    }

    @Test
    fun `reverse requests are answered by the client`() = runBlocking {
        val run = RunInTerminalRequestArguments().apply { cwd = "/tmp"; args = arrayOf("prog", "a", "b") }
        // get blocks on lsp4j's future for the reply; 3 is prog, a and b counted by
        // RecordingClient.
        assertEquals(3, adapterEnd.runInTerminal(run).get(5, SECONDS).processId)

        val start = StartDebuggingRequestArguments().apply {
            configuration = mapOf("name" to "child")
            request = StartDebuggingRequestArgumentsType.LAUNCH
        }
        // The reply only acknowledges the request; what the client got is read from the channel.
        adapterEnd.startDebugging(start).get(5, SECONDS)
        val got = receive(1)["startDebugging"] as StartDebuggingRequestArguments
        assertEquals("child", got.configuration["name"])
    }
}
