/*
 * Drives one debug session from the IDE side. It starts the adapter process, joins lsp4j's client
 * launcher to the adapter's stdin and stdout, and wraps the remote proxy so each request becomes a
 * suspending call. ExampleClient completes one CompletableDeferred per awaited event, and main
 * awaits these in protocol order: initialize, launch, initialized, breakpoints and
 * configurationDone, stopped, inspection, continue, then exited and terminated. One timeout bounds
 * the whole exchange, and finally tears down the adapter process and the coroutine scope whatever
 * the outcome.
 */
package dev.j_a.ide.dap.kotlin.example

import dev.j_a.ide.dap.kotlin.services.DebugProtocolClientAdapter
import dev.j_a.ide.dap.kotlin.services.DetailedResponseErrorException
import dev.j_a.ide.dap.kotlin.services.SuspendingDebugProtocolClient
import dev.j_a.ide.dap.kotlin.services.asSuspending
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.debug.*
import org.eclipse.lsp4j.debug.launch.DSPLauncher

/**
 * The IDE side of one debug session against a real debug adapter, through the library's public API.
 *
 * Arguments: ADAPTER PROGRAM SOURCE LINE EXPRESSION [--run-in-terminal]
 */
fun main(args: Array<String>): Unit = runBlocking {
    // Destructuring needs at least five arguments, otherwise component5 throws; the flag may stand
    // anywhere, e.g. adapter prog main.c 12 x --run-in-terminal.
    val (adapter, program, source, line, expression) = args
    val inTerminal = "--run-in-terminal" in args

    val client = ExampleClient()
    val scope = CoroutineScope(SupervisorJob())
    val process = ProcessBuilder(adapter).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    // ExampleClient is wrapped in DebugProtocolClientAdapter, given the same scope as the server
    // wrapper, so lsp4j can deliver events to its suspending handlers.
    val launcher = DSPLauncher.createClientLauncher(DebugProtocolClientAdapter(client, scope), process.inputStream, process.outputStream)
    launcher.startListening()
    val server = launcher.remoteProxy.asSuspending(scope)

    try {
        // withTimeout counts milliseconds, so a session still running after 60 seconds is
        // cancelled, and the finally block still stops the adapter.
        withTimeout(60_000) {
            val capabilities = server.initialize(InitializeRequestArguments().apply {
                clientID = "example"
                adapterID = "lldb"
                linesStartAt1 = true
                columnsStartAt1 = true
                supportsRunInTerminalRequest = inTerminal
            })!!
            println("initialize: supportsConfigurationDoneRequest=${capabilities.supportsConfigurationDoneRequest}" +
                " supportsEvaluateForHovers=${capabilities.supportsEvaluateForHovers}")

            // launch is sent before waiting for initialized; the server tests expect launch to
            // return without its reply, so this does not block on an adapter that answers launch
            // only after configurationDone.
            server.launch(mapOf("program" to program, "runInTerminal" to inTerminal))
            client.initialized.await()

            val breakpointArguments = SetBreakpointsArguments().apply {
                // absolutePath resolves a relative SOURCE against this process's working
                // directory.
                this.source = Source().apply { path = File(source).absolutePath }
                breakpoints = arrayOf(SourceBreakpoint().apply { this.line = line.toInt() })
            }
            val set = server.setBreakpoints(breakpointArguments)!!
            set.breakpoints.forEach { println("breakpoint: verified=${it.isVerified} line=${it.line}") }
            println("setExceptionBreakpoints: " + server.setExceptionBreakpoints(SetExceptionBreakpointsArguments().apply { filters = arrayOf() }))
            server.configurationDone(ConfigurationDoneArguments())

            // Only the first stopped event is seen, because ExampleClient keeps only the first.
            val stopped = client.stopped.await()
            println("stopped: ${stopped.reason}")
            // first throws NoSuchElementException if no listed thread has the stopped thread's id.
            val thread = server.threads()!!.threads.first { it.id == stopped.threadId }
            val frames = server.stackTrace(StackTraceArguments().apply { threadId = thread.id })!!.stackFrames
            frames.forEach { println("frame: ${it.name}:${it.line}") }

            val scopes = server.scopes(ScopesArguments().apply { frameId = frames[0].id })!!.scopes
            server.variables(VariablesArguments().apply { variablesReference = scopes[0].variablesReference })!!
                .variables.forEach { println("variable: ${it.name}=${it.value}") }

            // One arguments object serves both evaluations; apply replaces only the expression
            // between them.
            val evaluate = EvaluateArguments().apply { frameId = frames[0].id; context = "watch" }
            println("evaluate $expression: " + server.evaluate(evaluate.apply { this.expression = expression })!!.result)
            try {
                // A name that is not declared is expected to fail, and the wrapper's
                // DetailedResponseErrorException message names the request.
                server.evaluate(evaluate.apply { this.expression = "undeclared_name" })
            } catch (e: DetailedResponseErrorException) {
                println("evaluate undeclared_name: ${e.message}")
            }

            // Clear the breakpoint, so that the continue runs the program to its end.
            server.setBreakpoints(breakpointArguments.apply { breakpoints = arrayOf() })
            server.continue_(ContinueArguments().apply { threadId = thread.id })
            // Each deferred already holds its event if it came early, so awaiting exited before
            // terminated works whatever order they arrive in.
            println("exited: code ${client.exited.await().exitCode}")
            client.terminated.await()
            println("terminated")
            server.disconnect(DisconnectArguments())
        }
    } finally {
        // Runs on success, failure or timeout, so the adapter process is told to end whenever the
        // session stops.
        process.destroy()
        scope.cancel()
    }
    // lsp4j's listener threads idle for a minute before they end; the session is over, so exit now.
    exitProcess(0)
}

/** Prints output events and hands the events the session waits for on to it. */
class ExampleClient : SuspendingDebugProtocolClient {
    /**
     * Each deferred completes on the first matching event; a later complete returns false and
     * changes nothing, so a second stopped or exited event is dropped.
     */
    val initialized = CompletableDeferred<Unit>()
    val stopped = CompletableDeferred<StoppedEventArguments>()
    val exited = CompletableDeferred<ExitedEventArguments>()
    val terminated = CompletableDeferred<Unit>()

    override suspend fun initialized() { initialized.complete(Unit) }
    override suspend fun stopped(args: StoppedEventArguments) { stopped.complete(args) }
    override suspend fun exited(args: ExitedEventArguments) { exited.complete(args) }
    override suspend fun terminated(args: TerminatedEventArguments?) { terminated.complete(Unit) }
    /**
     * print adds no line break, so the event text's own breaks stand.
     */
    override suspend fun output(args: OutputEventArguments) = print("output: ${args.output}")

    override suspend fun continued(args: ContinuedEventArguments) {}
    override suspend fun thread(args: ThreadEventArguments) {}
    override suspend fun breakpoint(args: BreakpointEventArguments) {}
    override suspend fun module(args: ModuleEventArguments) {}
    override suspend fun loadedSource(args: LoadedSourceEventArguments) {}
    override suspend fun process(args: ProcessEventArguments) {}
    override suspend fun capabilities(args: CapabilitiesEventArguments) {}
    override suspend fun progressStart(args: ProgressStartEventArguments) {}
    override suspend fun progressUpdate(args: ProgressUpdateEventArguments) {}
    override suspend fun progressEnd(args: ProgressEndEventArguments) {}
    override suspend fun invalidated(args: InvalidatedEventArguments) {}
    override suspend fun memory(args: MemoryEventArguments) {}

    /** Starts the given command, as a terminal would, and answers its pid. */
    override fun runInTerminal(args: RunInTerminalRequestArguments): RunInTerminalResponse {
        // The command shares this process's console via inheritIO; a null or empty cwd leaves the
        // working directory as this process's.
        val started = ProcessBuilder(*args.args).directory(args.cwd?.takeIf { it.isNotEmpty() }?.let(::File)).inheritIO().start()
        // pid is a Long and is narrowed to the Int the response holds.
        return RunInTerminalResponse().apply { processId = started.pid().toInt() }
    }

    override fun startDebugging(args: StartDebuggingRequestArguments) {}
}
