/*
 * Suspending wrapper for the debug server's exceptionInfo request. It forwards the arguments to
 * the delegate and awaits the returned future. On failure it rethrows a wrapper whose message
 * names the current coroutine, and it lets cancellation pass through unchanged.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.ExceptionInfoArguments
import org.eclipse.lsp4j.debug.ExceptionInfoResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

suspend fun AbstractSuspendingService<IDebugProtocolServer>.exceptionInfo(arguments: ExceptionInfoArguments?): ExceptionInfoResponse? {
  // rethrow failures with the name of the current coroutine attached, if there is one
  try {
    // Suspends until the delegate's future completes, so the response or the failure surfaces at
    // this line.
    return delegate.exceptionInfo(arguments).await()
  } catch (e: CancellationException) {
    // Cancellation is rethrown as is so the coroutine still stops; wrapping it would turn it into
    // an ordinary failure.
    throw e
  } catch (e: Exception) {
    val name = coroutineContext[CoroutineName]?.name
    if (name != null) {
      if (e is ResponseErrorException) {
        throw DetailedResponseErrorException("Error handling [$name]", e)
      }
      if (e is CompletionException) {
        throw CompletionException("Error handling [$name]", e)
      }
      throw RuntimeException("Error in $name", e)
    }
    throw e
  }
}
