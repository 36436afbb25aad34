/*
 * Suspending form of the writeMemory request. It awaits the delegate's future, lets cancellation
 * through, and tags any other failure with the coroutine name when the context has one.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await
import kotlin.coroutines.coroutineContext
import org.eclipse.lsp4j.debug.WriteMemoryArguments
import org.eclipse.lsp4j.debug.WriteMemoryResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

suspend fun AbstractSuspendingService<IDebugProtocolServer>.writeMemoryOrThrow(
    args: WriteMemoryArguments
): WriteMemoryResponse? {
  return try {
    delegate.writeMemory(args).await()
  } catch (ex: Exception) {
    // Failures are wrapped with the coroutine name, if there is one, to tell which request failed
    throw when (ex) {
      is CancellationException -> ex
      else ->
          coroutineContext[CoroutineName]?.let {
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
