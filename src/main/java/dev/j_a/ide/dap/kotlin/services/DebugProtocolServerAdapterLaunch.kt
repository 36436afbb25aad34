package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName

import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

suspend fun AbstractSuspendingService<IDebugProtocolServer>.launch(args: Map<String, Any>?) {
  // sent as a notification: the returned future is not awaited;
  // failures are rethrown with the name of the current coroutine attached, if there is one
  try {
    // Only exceptions thrown synchronously by this call reach the catch blocks; a later failure of
    // the returned future goes unseen here.
    delegate.launch(args)
  } catch (e: CancellationException) {
    // Rethrown as is, so the caller's cancellation is not turned into an error.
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
