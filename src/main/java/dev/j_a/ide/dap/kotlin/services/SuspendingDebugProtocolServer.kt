/*
 * Declares each Debug Adapter Protocol request as a Kotlin suspend function, tied to a delegate
 * whose type must implement the lsp4j IDebugProtocolServer and to a coroutine scope. Requests
 * whose protocol response carries a body return the matching lsp4j response type as nullable,
 * while requests that only acknowledge return Unit. The protocol expects a call order: initialize
 * first, then launch or attach, then breakpoint setup and configurationDone, and finally
 * disconnect or terminate.
 */
package dev.j_a.ide.dap.kotlin.services

import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.debug.BreakpointLocationsArguments
import org.eclipse.lsp4j.debug.BreakpointLocationsResponse
import org.eclipse.lsp4j.debug.CancelArguments
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.CompletionsArguments
import org.eclipse.lsp4j.debug.CompletionsResponse
import org.eclipse.lsp4j.debug.ConfigurationDoneArguments
import org.eclipse.lsp4j.debug.ContinueArguments
import org.eclipse.lsp4j.debug.ContinueResponse
import org.eclipse.lsp4j.debug.DataBreakpointInfoArguments
import org.eclipse.lsp4j.debug.DataBreakpointInfoResponse
import org.eclipse.lsp4j.debug.DisassembleArguments
import org.eclipse.lsp4j.debug.DisassembleResponse
import org.eclipse.lsp4j.debug.DisconnectArguments
import org.eclipse.lsp4j.debug.EvaluateArguments
import org.eclipse.lsp4j.debug.EvaluateResponse
import org.eclipse.lsp4j.debug.ExceptionInfoArguments
import org.eclipse.lsp4j.debug.ExceptionInfoResponse
import org.eclipse.lsp4j.debug.GotoArguments
import org.eclipse.lsp4j.debug.GotoTargetsArguments
import org.eclipse.lsp4j.debug.GotoTargetsResponse
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import org.eclipse.lsp4j.debug.LoadedSourcesArguments
import org.eclipse.lsp4j.debug.LoadedSourcesResponse
import org.eclipse.lsp4j.debug.LocationsArguments
import org.eclipse.lsp4j.debug.LocationsResponse
import org.eclipse.lsp4j.debug.ModulesArguments
import org.eclipse.lsp4j.debug.ModulesResponse
import org.eclipse.lsp4j.debug.NextArguments
import org.eclipse.lsp4j.debug.PauseArguments
import org.eclipse.lsp4j.debug.ReadMemoryArguments
import org.eclipse.lsp4j.debug.ReadMemoryResponse
import org.eclipse.lsp4j.debug.RestartArguments
import org.eclipse.lsp4j.debug.RestartFrameArguments
import org.eclipse.lsp4j.debug.ReverseContinueArguments
import org.eclipse.lsp4j.debug.ScopesArguments
import org.eclipse.lsp4j.debug.ScopesResponse
import org.eclipse.lsp4j.debug.SetBreakpointsArguments
import org.eclipse.lsp4j.debug.SetBreakpointsResponse
import org.eclipse.lsp4j.debug.SetDataBreakpointsArguments
import org.eclipse.lsp4j.debug.SetDataBreakpointsResponse
import org.eclipse.lsp4j.debug.SetExceptionBreakpointsArguments
import org.eclipse.lsp4j.debug.SetExceptionBreakpointsResponse
import org.eclipse.lsp4j.debug.SetExpressionArguments
import org.eclipse.lsp4j.debug.SetExpressionResponse
import org.eclipse.lsp4j.debug.SetFunctionBreakpointsArguments
import org.eclipse.lsp4j.debug.SetFunctionBreakpointsResponse
import org.eclipse.lsp4j.debug.SetInstructionBreakpointsArguments
import org.eclipse.lsp4j.debug.SetInstructionBreakpointsResponse
import org.eclipse.lsp4j.debug.SetVariableArguments
import org.eclipse.lsp4j.debug.SetVariableResponse
import org.eclipse.lsp4j.debug.SourceArguments
import org.eclipse.lsp4j.debug.SourceResponse
import org.eclipse.lsp4j.debug.StackTraceArguments
import org.eclipse.lsp4j.debug.StackTraceResponse
import org.eclipse.lsp4j.debug.StepBackArguments
import org.eclipse.lsp4j.debug.StepInArguments
import org.eclipse.lsp4j.debug.StepInTargetsArguments
import org.eclipse.lsp4j.debug.StepInTargetsResponse
import org.eclipse.lsp4j.debug.StepOutArguments
import org.eclipse.lsp4j.debug.TerminateArguments
import org.eclipse.lsp4j.debug.TerminateThreadsArguments
import org.eclipse.lsp4j.debug.ThreadsResponse
import org.eclipse.lsp4j.debug.VariablesArguments
import org.eclipse.lsp4j.debug.VariablesResponse
import org.eclipse.lsp4j.debug.WriteMemoryArguments
import org.eclipse.lsp4j.debug.WriteMemoryResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest

/**
 * No member has a default body, so each request added here must also be added to every
 * implementing class before it compiles again.
 */
interface SuspendingDebugProtocolServer<T : IDebugProtocolServer> {

    /**
     * Typed as T rather than IDebugProtocolServer, so callers keep access to any extra members of
     * the concrete server type without a cast.
     */
    val delegate: T
    /**
     * Cancelling this scope cancels every coroutine launched in it, so work started there ends
     * with the scope.
     */
    val serverScope: CoroutineScope

    /**
     * The response carries no result, so returning normally shows only that the cancel request was
     * received, not that the targeted request actually stopped.
     */
    suspend fun cancel(args: CancelArguments)

    /**
     * The returned Capabilities state which optional requests below the adapter supports; for
     * example, stepBack and reverseContinue apply only when supportsStepBack is true.
     */
    suspend fun initialize(args: InitializeRequestArguments): Capabilities?

    suspend fun configurationDone(args: ConfigurationDoneArguments)

    /**
     * Takes an untyped map because the protocol leaves launch arguments for each adapter to
     * define.
     */
    suspend fun launch(args: Map<String, Any>)

    /**
     * Uses the same kind of adapter-defined map as launch, but connects to a debuggee that is
     * already running.
     */
    suspend fun attach(args: Map<String, Any>)

    suspend fun restart(args: RestartArguments)

    suspend fun disconnect(args: DisconnectArguments)

    /**
     * Asks the debuggee to end itself, whereas disconnect closes the session and, depending on its
     * arguments, may also end the debuggee.
     */
    suspend fun terminate(args: TerminateArguments)

    /**
     * Returns the positions within the given source range where a breakpoint could be set, before
     * setBreakpoints is called.
     */
    suspend fun breakpointLocations(
        args: BreakpointLocationsArguments
    ): BreakpointLocationsResponse?

    suspend fun setBreakpoints(
        args: SetBreakpointsArguments
    ): SetBreakpointsResponse?

    suspend fun setFunctionBreakpoints(
        args: SetFunctionBreakpointsArguments
    ): SetFunctionBreakpointsResponse?

    suspend fun setExceptionBreakpoints(
        args: SetExceptionBreakpointsArguments
    ): SetExceptionBreakpointsResponse?

    suspend fun dataBreakpointInfo(
        args: DataBreakpointInfoArguments
    ): DataBreakpointInfoResponse?

    suspend fun setDataBreakpoints(
        args: SetDataBreakpointsArguments
    ): SetDataBreakpointsResponse?

    suspend fun setInstructionBreakpoints(
        args: SetInstructionBreakpointsArguments
    ): SetInstructionBreakpointsResponse?

    // "continue" is a keyword, so the request name is given explicitly
    @JsonRequest("continue")
    suspend fun continue_(args: ContinueArguments): ContinueResponse?

    suspend fun next(args: NextArguments)

    /**
     * Like the other stepping and resuming requests, this returns Unit because the protocol
     * reports where execution stops through a later stopped event, not through the response.
     */
    suspend fun stepIn(args: StepInArguments)

    suspend fun stepOut(args: StepOutArguments)

    suspend fun stepBack(args: StepBackArguments)

    suspend fun reverseContinue(args: ReverseContinueArguments)

    /**
     * Rewinds the given stack frame so that execution starts again from the beginning of that
     * frame.
     */
    suspend fun restartFrame(args: RestartFrameArguments)

    suspend fun goto_(args: GotoArguments)

    suspend fun pause(args: PauseArguments)

    /**
     * Frame ids returned here feed scopes, whose variablesReference values feed variables and
     * setVariable; the protocol keeps these references valid only while execution stays suspended.
     */
    suspend fun stackTrace(args: StackTraceArguments): StackTraceResponse?

    suspend fun scopes(args: ScopesArguments): ScopesResponse?

    suspend fun variables(args: VariablesArguments): VariablesResponse?

    suspend fun setVariable(args: SetVariableArguments): SetVariableResponse?

    suspend fun source(args: SourceArguments): SourceResponse?

    suspend fun threads(): ThreadsResponse?

    suspend fun terminateThreads(args: TerminateThreadsArguments)

    /**
     * The arguments can request a slice of the module list (startModule and moduleCount), so a
     * caller can fetch a large list in pages.
     */
    suspend fun modules(args: ModulesArguments): ModulesResponse?

    suspend fun loadedSources(args: LoadedSourcesArguments): LoadedSourcesResponse?

    suspend fun evaluate(args: EvaluateArguments): EvaluateResponse?

    suspend fun setExpression(args: SetExpressionArguments): SetExpressionResponse?

    suspend fun stepInTargets(args: StepInTargetsArguments): StepInTargetsResponse?

    suspend fun gotoTargets(args: GotoTargetsArguments): GotoTargetsResponse?

    suspend fun completions(args: CompletionsArguments): CompletionsResponse?

    suspend fun exceptionInfo(args: ExceptionInfoArguments): ExceptionInfoResponse?

    suspend fun readMemory(args: ReadMemoryArguments): ReadMemoryResponse?

    suspend fun writeMemory(args: WriteMemoryArguments): WriteMemoryResponse?

    suspend fun disassemble(args: DisassembleArguments): DisassembleResponse?

    suspend fun locations(args: LocationsArguments): LocationsResponse?
}
