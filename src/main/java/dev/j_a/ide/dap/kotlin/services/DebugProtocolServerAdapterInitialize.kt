/*
 * Suspending wrapper for the debug server's initialize request, which returns the server's
 * Capabilities. The delegate's future is awaited, and failures are rethrown with the current
 * coroutine's name attached, while cancellation passes through.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

suspend fun AbstractSuspendingService<IDebugProtocolServer>.initialize(arguments: InitializeRequestArguments?): Capabilities? {
  // rethrow failures with the name of the current coroutine attached, if there is one
  try {
    return delegate.initialize(arguments).await()
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    val name = coroutineContext[CoroutineName]?.name
    if (name != null) {
      if (e is ResponseErrorException) {
        throw DetailedResponseErrorException("Error handling [$name]", e)
      }
      if (e is CompletionException) {
        // A CompletionException is rewrapped in another CompletionException rather than a
        // RuntimeException, so callers matching on that type still catch it; the original stays as
        // its cause.
        throw CompletionException("Error handling [$name]", e)
      }
      throw RuntimeException("Error in $name", e)
    }
    throw e
  }
}
