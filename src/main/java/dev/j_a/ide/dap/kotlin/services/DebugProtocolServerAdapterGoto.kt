/*
 * Suspending wrapper for the debug server's goto request. The delegate's future is awaited, and
 * failures are rethrown with the coroutine's name in the message, except cancellation.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.GotoArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

suspend fun AbstractSuspendingService<IDebugProtocolServer>.goto_(arguments: GotoArguments?): Void? {
  // rethrow failures with the name of the current coroutine attached, if there is one
  try {
    // The result type is Void, which has no instances, so a successful call can only yield null.
    return delegate.goto_(arguments).await()
  } catch (e: CancellationException) {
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
    // Without a named coroutine the original exception is rethrown untouched.
    throw e
  }
}
