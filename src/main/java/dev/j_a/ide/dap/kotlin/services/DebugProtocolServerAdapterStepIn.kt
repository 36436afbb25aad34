/*
 * Suspends until the debug server answers a stepIn request and returns its result. Cancellation is
 * rethrown as is, and other failures are wrapped with a message naming the coroutine when it has a
 * CoroutineName.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.StepInArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

suspend fun AbstractSuspendingService<*>.stepIn(args: StepInArguments): Void? {
  try {
    // The cast is inside the try, so a delegate that is not an IDebugProtocolServer fails with a
    // ClassCastException, which the generic catch then wraps.
    return (delegate as IDebugProtocolServer).stepIn(args).await()
  } catch (e: CancellationException) {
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
