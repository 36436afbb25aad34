/*
 * Sends a stepOut request to the debug server and suspends until its future completes.
 * Non-cancellation failures are rewrapped with the coroutine's name, or rethrown unchanged if the
 * coroutine has no name.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.StepOutArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

suspend fun AbstractSuspendingService<*>.stepOut(args: StepOutArguments): Void? {
  try {
    return (delegate as IDebugProtocolServer).stepOut(args).await()
  } catch (e: CancellationException) {
    // Cancellation is rethrown before the generic catch, so it still ends the coroutine instead of
    // being wrapped as an ordinary failure.
    throw e
  } catch (e: Exception) {
    // Name the failing request after the coroutine, if it has a name
    val name = currentCoroutineContext()[CoroutineName]?.name ?: throw e

    when (e) {
      is ResponseErrorException -> throw DetailedResponseErrorException("Error handling [$name]", e)
      is CompletionException -> throw CompletionException("Error handling [$name]", e)
      else -> throw RuntimeException("Error in $name", e)
    }
  }
}
