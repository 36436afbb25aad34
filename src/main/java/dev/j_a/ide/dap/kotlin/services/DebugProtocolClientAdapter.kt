/*
 * Bridges lsp4j's callback-style IDebugProtocolClient to a SuspendingDebugProtocolClient delegate
 * by starting a coroutine in the supplied scope for each incoming call. Events go through notify,
 * which launches on a one-at-a-time view of the dispatcher, so the delegate sees them in arrival
 * order while the lsp4j caller returns before the handler runs. The two reverse requests go
 * through get or execute, which run on the full dispatcher and return a CompletableFuture built
 * from the coroutine's Deferred. Every coroutine is a child of cs, so cancelling that scope
 * cancels pending handlers and requests.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CompletableFuture
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.debug.BreakpointEventArguments
import org.eclipse.lsp4j.debug.CapabilitiesEventArguments
import org.eclipse.lsp4j.debug.ContinuedEventArguments
import org.eclipse.lsp4j.debug.ExitedEventArguments
import org.eclipse.lsp4j.debug.InvalidatedEventArguments
import org.eclipse.lsp4j.debug.LoadedSourceEventArguments
import org.eclipse.lsp4j.debug.MemoryEventArguments
import org.eclipse.lsp4j.debug.ModuleEventArguments
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.ProcessEventArguments
import org.eclipse.lsp4j.debug.ProgressEndEventArguments
import org.eclipse.lsp4j.debug.ProgressStartEventArguments
import org.eclipse.lsp4j.debug.ProgressUpdateEventArguments
import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments
import org.eclipse.lsp4j.debug.RunInTerminalResponse
import org.eclipse.lsp4j.debug.StartDebuggingRequestArguments
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.TerminatedEventArguments
import org.eclipse.lsp4j.debug.ThreadEventArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient

/**
 * Adapter that allows converting a [SuspendingDebugProtocolClient] into an [IDebugProtocolClient].
 */
class DebugProtocolClientAdapter<T : SuspendingDebugProtocolClient>(
    val delegate: T,
    private val cs: CoroutineScope,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : IDebugProtocolClient {
    /**
     * Runs block with delegate as its receiver inside cs.async, on dispatcher plus the given
     * context such as a CoroutineName. The Deferred becomes a CompletableFuture that completes
     * with the block's result, or exceptionally if the block throws. Requests started here are not
     * serialized with events, so they may run alongside an event handler or another request.
     */
    private fun <R> get(
        coroutineContext: CoroutineContext = EmptyCoroutineContext,
        block: suspend SuspendingDebugProtocolClient.() -> R
    ): CompletableFuture<R> = cs.async(dispatcher + coroutineContext) { block(delegate) }.asCompletableFuture()

    /**
     * Same path as get, for blocks that return Unit; the unchecked cast only relabels the future's
     * type to the Void that IDebugProtocolClient requires. The future reports just completion or
     * failure of the block.
     */
    @Suppress("UNCHECKED_CAST")
    private fun execute(
        coroutineContext: CoroutineContext = EmptyCoroutineContext,
        block: suspend SuspendingDebugProtocolClient.() -> Unit
    ): CompletableFuture<Void> = cs.async(dispatcher + coroutineContext) { block(delegate) }.asCompletableFuture() as CompletableFuture<Void>

    /** Runs one event at a time, in arrival order, on the threads of dispatcher. */
    private val eventDispatcher = dispatcher.limitedParallelism(1)

    /**
     * Fire-and-forget for events. Each call launches its own coroutine on eventDispatcher, so
     * events reach the delegate in arrival order, even on a multi-threaded dispatcher such as
     * Dispatchers.IO; an event whose handler suspends lets the next one start.
     */
    private fun notify(
        coroutineContext: CoroutineContext = EmptyCoroutineContext,
        block: suspend SuspendingDebugProtocolClient.() -> Unit
    ) {
        // In the `+`, the right side wins, so a dispatcher in coroutineContext would replace
        // eventDispatcher. Callers here pass only a CoroutineName.
        cs.launch(eventDispatcher + coroutineContext) { block(delegate) }
    }

    /**
     * Every event override follows this pattern: it names the coroutine after the event for
     * debugging and returns as soon as the coroutine is queued, so a slow handler does not block
     * the thread that delivered the event.
     */
    override fun initialized() = notify(CoroutineName("initialized")) {
        initialized()
    }

    override fun stopped(args: StoppedEventArguments) = notify(CoroutineName("stopped")) {
        stopped(args)
    }

    override fun continued(args: ContinuedEventArguments) = notify(CoroutineName("continued")) {
        continued(args)
    }

    override fun exited(args: ExitedEventArguments) = notify(CoroutineName("exited")) {
        exited(args)
    }

    /**
     * The arguments are nullable here, unlike the other events, and are passed to the delegate
     * unchanged, null included.
     */
    override fun terminated(args: TerminatedEventArguments?) = notify(CoroutineName("terminated")) {
        terminated(args)
    }

    override fun thread(args: ThreadEventArguments) = notify(CoroutineName("thread")) {
        thread(args)
    }

    override fun output(args: OutputEventArguments) = notify(CoroutineName("output")) {
        output(args)
    }

    override fun breakpoint(args: BreakpointEventArguments) = notify(CoroutineName("breakpoint")) {
        breakpoint(args)
    }

    override fun module(args: ModuleEventArguments) = notify(CoroutineName("module")) {
        module(args)
    }

    override fun loadedSource(args: LoadedSourceEventArguments) = notify(CoroutineName("loadedSource")) {
        loadedSource(args)
    }

    override fun process(args: ProcessEventArguments) = notify(CoroutineName("process")) {
        process(args)
    }

    override fun capabilities(args: CapabilitiesEventArguments) = notify(CoroutineName("capabilities")) {
        capabilities(args)
    }

    override fun progressStart(args: ProgressStartEventArguments) = notify(CoroutineName("progressStart")) {
        progressStart(args)
    }

    override fun progressUpdate(args: ProgressUpdateEventArguments) = notify(CoroutineName("progressUpdate")) {
        progressUpdate(args)
    }

    override fun progressEnd(args: ProgressEndEventArguments) = notify(CoroutineName("progressEnd")) {
        progressEnd(args)
    }

    override fun invalidated(args: InvalidatedEventArguments) = notify(CoroutineName("invalidated")) {
        invalidated(args)
    }

    override fun memory(args: MemoryEventArguments) = notify(CoroutineName("memory")) {
        memory(args)
    }

    /**
     * Runs on the full dispatcher through get rather than on eventDispatcher, so it is not queued
     * behind events that arrived earlier; the delegate's RunInTerminalResponse becomes the
     * future's value.
     */
    override fun runInTerminal(args: RunInTerminalRequestArguments): CompletableFuture<RunInTerminalResponse> = get(CoroutineName("runInTerminal")) {
        runInTerminal(args)
    }

    /**
     * Goes through execute because the delegate returns nothing and the interface expects a
     * CompletableFuture of Void; a throw from the delegate fails the returned future.
     */
    override fun startDebugging(args: StartDebuggingRequestArguments): CompletableFuture<Void> = execute(CoroutineName("startDebugging")) {
        startDebugging(args)
    }
}
