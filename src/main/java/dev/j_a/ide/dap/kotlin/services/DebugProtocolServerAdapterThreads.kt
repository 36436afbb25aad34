/*
 * Sends the threads request to the delegate server, suspends until its future completes, and
 * returns the response. Cancellation is always rethrown unchanged, so the caller's coroutine still
 * cancels. Any other failure is wrapped with the current coroutine's name if one is set, and is
 * rethrown as it is otherwise.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await
import kotlin.coroutines.coroutineContext
import org.eclipse.lsp4j.debug.ThreadsResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

suspend fun AbstractSuspendingService<IDebugProtocolServer>.threadsOrThrow(): ThreadsResponse {
  return try {
    delegate.threads().await()
  } catch (ex: Exception) {
    // Failures are wrapped with the coroutine name, if there is one, to tell which request failed
    throw when (ex) {
      is CancellationException -> ex
      else ->
          coroutineContext[CoroutineName]?.let {
            // Each wrapper keeps the failure's kind. For example, a coroutine named "threads"
            // turns a response error into one whose message starts with "Error handling
            // [threads]".
            when (ex) {
              is ResponseErrorException ->
                  DetailedResponseErrorException("Error handling [${it.name}]", ex)
              is CompletionException -> CompletionException("Error handling [${it.name}]", ex)
              else -> RuntimeException("Error in ${it.name}", ex)
            }
          } ?: ex
    }
  }
}
