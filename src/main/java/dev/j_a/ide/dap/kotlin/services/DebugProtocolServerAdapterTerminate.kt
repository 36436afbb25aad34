/*
 * Suspends on the debug server's terminate request and returns its result. Cancellation passes
 * through, and other exceptions are wrapped with the coroutine's name when one is set.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.TerminateArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

suspend fun AbstractSuspendingService<*>.terminate(args: TerminateArguments): Void? {
  try {
    return (delegate as IDebugProtocolServer).terminate(args).await()
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    // Name the failing request after the coroutine, if it has a name
    val name = currentCoroutineContext()[CoroutineName]?.name ?: throw e

    // Response errors and CompletionException are wrapped in their own kind, and every other
    // exception becomes a RuntimeException. Only that last case uses the Error in wording instead
    // of Error handling [...].
    when (e) {
      is ResponseErrorException -> throw DetailedResponseErrorException("Error handling [$name]", e)
      is CompletionException -> throw CompletionException("Error handling [$name]", e)
      else -> throw RuntimeException("Error in $name", e)
    }
  }
}
