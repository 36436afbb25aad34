/*
 * Declares the client side of a debug adapter session as a callback interface. Each adapter event
 * has one suspend method returning Unit, and two further methods handle requests sent from adapter
 * to client. Event handlers may suspend, so an implementation can await other work before
 * returning. The two request methods are ordinary functions and must finish without suspending.
 */
package dev.j_a.ide.dap.kotlin.services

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

interface SuspendingDebugProtocolClient {
  /**
   * The only method here that takes no arguments.
   */
  suspend fun initialized(): Unit

  suspend fun stopped(args: StoppedEventArguments): Unit

  suspend fun continued(args: ContinuedEventArguments): Unit

  suspend fun exited(args: ExitedEventArguments): Unit

  /**
   * The only event whose arguments are nullable, so implementations must handle a terminated event
   * that arrives with null arguments.
   */
  suspend fun terminated(args: TerminatedEventArguments?): Unit

  suspend fun thread(args: ThreadEventArguments): Unit

  suspend fun output(args: OutputEventArguments): Unit

  suspend fun breakpoint(args: BreakpointEventArguments): Unit

  suspend fun module(args: ModuleEventArguments): Unit

  suspend fun loadedSource(args: LoadedSourceEventArguments): Unit

  suspend fun process(args: ProcessEventArguments): Unit

  suspend fun capabilities(args: CapabilitiesEventArguments): Unit

  suspend fun progressStart(args: ProgressStartEventArguments): Unit

  suspend fun progressUpdate(args: ProgressUpdateEventArguments): Unit

  suspend fun progressEnd(args: ProgressEndEventArguments): Unit

  suspend fun invalidated(args: InvalidatedEventArguments): Unit

  suspend fun memory(args: MemoryEventArguments): Unit

  /**
   * Does not suspend, so the response must be built and returned on the calling thread.
   */
  fun runInTerminal(
      args: RunInTerminalRequestArguments
  ): RunInTerminalResponse

  /**
   * Unlike runInTerminal, it declares no return value, and it does not suspend either.
   */
  fun startDebugging(
      args: StartDebuggingRequestArguments
  )
}
