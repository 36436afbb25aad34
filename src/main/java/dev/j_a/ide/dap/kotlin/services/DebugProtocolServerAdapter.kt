/*
 * Turns each Debug Adapter Protocol request of an lsp4j server into a suspend function, so
 * coroutine code can call a debug adapter without handling futures itself. The adapter keeps no
 * state of its own. Its delegate, scope and dispatcher go to AbstractSuspendingService, whose get
 * and notify helpers run each request block. Every method gives its block a CoroutineName equal to
 * the protocol command, so coroutines started for different requests can be told apart. The
 * asSuspending extension builds the adapter and uses the IO dispatcher unless another one is
 * passed.
 */
package dev.j_a.ide.dap.kotlin.services

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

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

/**
 * Adapter implementation of the [SuspendingDebugProtocolServer] interface, which uses the [delegate]
 * instance to perform the functionality of [IDebugProtocolServer]. For each [SuspendingDebugProtocolServer] call
 * a matching [IDebugProtocolServer] call gets invoked. All call arguments are passed without modification, while the
 * result of the delegate's call is returned. [launch] is sent without waiting for its completion.
 */
internal class DebugProtocolServerAdapter<T : IDebugProtocolServer>(
  delegate: T,
  override val serverScope: CoroutineScope,
  dispatcher: CoroutineDispatcher,
) : AbstractSuspendingService<T>(delegate, serverScope, dispatcher), SuspendingDebugProtocolServer<T> {
  /**
   * Calls inside each block resolve against the delegate, not this adapter, so cancel(args) there
   * calls the lsp4j method and does not recurse. The caller waits for the cancel request itself,
   * not for the request it targets to end.
   */
  override suspend fun cancel(args: CancelArguments) {
    get(CoroutineName("cancel")) { cancel(args) }
  }

  /**
   * The capabilities come back nullable because the delegate's future may complete with null, so
   * callers must handle null before reading flags such as supportsStepBack.
   */
  override suspend fun initialize(args: InitializeRequestArguments): Capabilities? =
    get(CoroutineName("initialize")) { initialize(args) }

  /**
   * Requests with no response body use a block body. The function then returns Unit whatever value
   * get yields for the delegate's void future, which an expression body would not allow.
   */
  override suspend fun configurationDone(args: ConfigurationDoneArguments) {
    get(CoroutineName("configurationDone")) { configurationDone(args) }
  }

  /**
   * The function returns once the request is handed off. Code that resumes after it cannot assume
   * the debug target has started or that launch succeeded.
   */
  override suspend fun launch(args: Map<String, Any>) {
    // notify is used here, while every other method in this class goes through get.
    notify(CoroutineName("launch")) { launch(args) }
  }

  /**
   * Unlike launch, attach goes through get, so the caller waits for the adapter's reply.
   */
  override suspend fun attach(args: Map<String, Any>) {
    get(CoroutineName("attach")) { attach(args) }
  }

  override suspend fun restart(args: RestartArguments) {
    get(CoroutineName("restart")) { restart(args) }
  }

  override suspend fun disconnect(args: DisconnectArguments) {
    get(CoroutineName("disconnect")) { disconnect(args) }
  }

  /**
   * The caller resumes only after the delegate answers the terminate request. The process may
   * still exit later and report that through events.
   */
  override suspend fun terminate(args: TerminateArguments) {
    get(CoroutineName("terminate")) {
      terminate(args)
    }
  }

  override suspend fun breakpointLocations(args: BreakpointLocationsArguments): BreakpointLocationsResponse? =
    get(CoroutineName("breakpointLocations")) { breakpointLocations(args) }

  /**
   * Under DAP, each call replaces all breakpoints of the one source named in args. The list must
   * hold every breakpoint wanted for that file, and an empty list clears them all.
   */
  override suspend fun setBreakpoints(args: SetBreakpointsArguments): SetBreakpointsResponse? =
    get(CoroutineName("setBreakpoints")) { setBreakpoints(args) }

  /**
   * Like setBreakpoints, this replaces the whole set of function breakpoints instead of adding to
   * it.
   */
  override suspend fun setFunctionBreakpoints(args: SetFunctionBreakpointsArguments): SetFunctionBreakpointsResponse? =
    get(CoroutineName("setFunctionBreakpoints")) { setFunctionBreakpoints(args) }

  /**
   * The filters in args replace the earlier exception filter selection as a whole.
   */
  override suspend fun setExceptionBreakpoints(args: SetExceptionBreakpointsArguments): SetExceptionBreakpointsResponse? =
    get(CoroutineName("setExceptionBreakpoints")) { setExceptionBreakpoints(args) }

  override suspend fun dataBreakpointInfo(args: DataBreakpointInfoArguments): DataBreakpointInfoResponse? =
    get(CoroutineName("dataBreakpointInfo")) { dataBreakpointInfo(args) }

  /**
   * Data breakpoints are replaced as a whole. Their dataId values come from earlier
   * dataBreakpointInfo responses.
   */
  override suspend fun setDataBreakpoints(args: SetDataBreakpointsArguments): SetDataBreakpointsResponse? =
    get(CoroutineName("setDataBreakpoints")) { setDataBreakpoints(args) }

  /**
   * Instruction breakpoints are replaced as a whole, keyed by memory references from the adapter.
   */
  override suspend fun setInstructionBreakpoints(args: SetInstructionBreakpointsArguments): SetInstructionBreakpointsResponse? =
    get(CoroutineName("setInstructionBreakpoints")) { setInstructionBreakpoints(args) }

  /**
   * lsp4j names this continue_ because continue is reserved in Java. The coroutine name keeps the
   * plain protocol command.
   */
  override suspend fun continue_(args: ContinueArguments): ContinueResponse? =
    get(CoroutineName("continue")) { continue_(args) }

  /**
   * The step requests return no body. Where execution stops again is reported later by a stopped
   * event, not by this call.
   */
  override suspend fun next(args: NextArguments) {
    get(CoroutineName("next")) { next(args) }
  }

  override suspend fun stepIn(args: StepInArguments) {
    get(CoroutineName("stepIn")) { stepIn(args) }
  }

  override suspend fun stepOut(args: StepOutArguments) {
    get(CoroutineName("stepOut")) { stepOut(args) }
  }

  /**
   * stepBack and reverseContinue only apply when the adapter's capabilities report
   * supportsStepBack.
   */
  override suspend fun stepBack(args: StepBackArguments) {
    get(CoroutineName("stepBack")) { stepBack(args) }
  }

  override suspend fun reverseContinue(args: ReverseContinueArguments) {
    get(CoroutineName("reverseContinue")) { reverseContinue(args) }
  }

  override suspend fun restartFrame(args: RestartFrameArguments) {
    get(CoroutineName("restartFrame")) { restartFrame(args) }
  }

  /**
   * goto is reserved in Java, hence goto_. Target ids come from gotoTargets.
   */
  override suspend fun goto_(args: GotoArguments) {
    get(CoroutineName("goto")) { goto_(args) }
  }

  /**
   * The pause reply only acknowledges the request. The actual halt arrives as a stopped event.
   */
  override suspend fun pause(args: PauseArguments) {
    get(CoroutineName("pause")) { pause(args) }
  }

  /**
   * stackTrace, scopes and variables form a chain. A frame id from stackTrace, such as 1000, is
   * passed to scopes, and a variablesReference from a scope, such as 5, is passed to variables.
   */
  override suspend fun stackTrace(args: StackTraceArguments): StackTraceResponse? =
    get(CoroutineName("stackTrace")) { stackTrace(args) }

  override suspend fun scopes(args: ScopesArguments): ScopesResponse? =
    get(CoroutineName("scopes")) { scopes(args) }

  override suspend fun variables(args: VariablesArguments): VariablesResponse? =
    get(CoroutineName("variables")) { variables(args) }

  /**
   * setVariable takes the same variablesReference that variables used, plus the variable's name
   * within that container.
   */
  override suspend fun setVariable(args: SetVariableArguments): SetVariableResponse? =
    get(CoroutineName("setVariable")) { setVariable(args) }

  /**
   * source fetches content for a sourceReference handed out by the adapter, for code with no file
   * on disk.
   */
  override suspend fun source(args: SourceArguments): SourceResponse? =
    get(CoroutineName("source")) { source(args) }

  /**
   * Matching the lsp4j signature, threads takes no arguments, so none are passed to the delegate.
   */
  override suspend fun threads(): ThreadsResponse? =
    get(CoroutineName("threads")) { threads() }

  /**
   * terminateThreads only applies when the adapter reports supportsTerminateThreadsRequest.
   */
  override suspend fun terminateThreads(args: TerminateThreadsArguments) {
    get(CoroutineName("terminateThreads")) { terminateThreads(args) }
  }

  override suspend fun modules(args: ModulesArguments): ModulesResponse? =
    get(CoroutineName("modules")) { modules(args) }

  override suspend fun loadedSources(args: LoadedSourcesArguments): LoadedSourcesResponse? =
    get(CoroutineName("loadedSources")) { loadedSources(args) }

  /**
   * Expressions are evaluated in the frame given by frameId in args, or globally when it is
   * absent.
   */
  override suspend fun evaluate(args: EvaluateArguments): EvaluateResponse? =
    get(CoroutineName("evaluate")) { evaluate(args) }

  override suspend fun setExpression(args: SetExpressionArguments): SetExpressionResponse? =
    get(CoroutineName("setExpression")) { setExpression(args) }

  /**
   * stepInTargets lists candidate calls on the current line. A chosen target id is then passed to
   * stepIn.
   */
  override suspend fun stepInTargets(args: StepInTargetsArguments): StepInTargetsResponse? =
    get(CoroutineName("stepInTargets")) { stepInTargets(args) }

  override suspend fun gotoTargets(args: GotoTargetsArguments): GotoTargetsResponse? =
    get(CoroutineName("gotoTargets")) { gotoTargets(args) }

  override suspend fun completions(args: CompletionsArguments): CompletionsResponse? =
    get(CoroutineName("completions")) { completions(args) }

  override suspend fun exceptionInfo(args: ExceptionInfoArguments): ExceptionInfoResponse? =
    get(CoroutineName("exceptionInfo")) { exceptionInfo(args) }

  /**
   * readMemory and writeMemory exchange data as base64 text, addressed by a memoryReference plus
   * an offset.
   */
  override suspend fun readMemory(args: ReadMemoryArguments): ReadMemoryResponse? =
    get(CoroutineName("readMemory")) { readMemory(args) }

  override suspend fun writeMemory(args: WriteMemoryArguments): WriteMemoryResponse? =
    get(CoroutineName("writeMemory")) { writeMemory(args) }

  /**
   * disassemble is addressed the same way, by memoryReference and instruction offset.
   */
  override suspend fun disassemble(args: DisassembleArguments): DisassembleResponse? =
    get(CoroutineName("disassemble")) { disassemble(args) }

  /**
   * locations resolves a locationReference that an earlier response such as variables or evaluate
   * returned.
   */
  override suspend fun locations(args: LocationsArguments): LocationsResponse? =
    get(CoroutineName("locations")) { locations(args) }
}

/** Wraps this lsp4j server, such as a launcher's remoteProxy, as a [SuspendingDebugProtocolServer]. */
fun <T : IDebugProtocolServer> T.asSuspending(scope: CoroutineScope, dispatcher: CoroutineDispatcher = Dispatchers.IO): SuspendingDebugProtocolServer<T> =
  DebugProtocolServerAdapter(this, scope, dispatcher)
