/*
 * Suspending wrapper for the debug server's gotoTargets request. It awaits the delegate's future
 * for the response. On failure it rethrows a wrapper naming the current coroutine, leaving
 * cancellation untouched.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.GotoTargetsArguments
import org.eclipse.lsp4j.debug.GotoTargetsResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

suspend fun AbstractSuspendingService<IDebugProtocolServer>.gotoTargets(arguments: GotoTargetsArguments?): GotoTargetsResponse? {
  // rethrow failures with the name of the current coroutine attached, if there is one
  try {
    return delegate.gotoTargets(arguments).await()
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    val name = coroutineContext[CoroutineName]?.name
    if (name != null) {
      // The checks run in order and the first match wins; each wrapper keeps the original
      // exception as its cause.
      if (e is ResponseErrorException) {
        throw DetailedResponseErrorException("Error handling [$name]", e)
      }
      if (e is CompletionException) {
        throw CompletionException("Error handling [$name]", e)
      }
      // Any other failure, for example an IOException inside a coroutine named "probe", becomes
      // RuntimeException("Error in probe").
      throw RuntimeException("Error in $name", e)
    }
    throw e
  }
}
