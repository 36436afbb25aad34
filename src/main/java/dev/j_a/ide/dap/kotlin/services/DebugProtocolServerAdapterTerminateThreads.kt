/*
 * Awaits the debug server's terminateThreads request from a coroutine and returns its result.
 * Cancellation is rethrown directly, and other failures gain the coroutine's name as context when
 * it has one.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.TerminateThreadsArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

suspend fun AbstractSuspendingService<*>.terminateThreads(args: TerminateThreadsArguments): Void? {
  try {
    return (delegate as IDebugProtocolServer).terminateThreads(args).await()
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    // Name the failing request after the coroutine, if it has a name
    val name = currentCoroutineContext()[CoroutineName]?.name ?: throw e

    // This is reached only when the coroutine is named, because an unnamed one has already
    // rethrown the original exception. In every branch the original exception is kept as the
    // cause.
    when (e) {
      is ResponseErrorException -> throw DetailedResponseErrorException("Error handling [$name]", e)
      is CompletionException -> throw CompletionException("Error handling [$name]", e)
      else -> throw RuntimeException("Error in $name", e)
    }
  }
}
