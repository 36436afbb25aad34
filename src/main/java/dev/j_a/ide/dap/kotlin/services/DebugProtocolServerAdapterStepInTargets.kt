package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.StepInTargetsArguments
import org.eclipse.lsp4j.debug.StepInTargetsResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

/**
 * Awaits the debug server's stepInTargets reply as a suspending call. Cancellation is rethrown
 * unchanged, and other failures get a message built from the coroutine's name.
 */
suspend fun AbstractSuspendingService<*>.stepInTargets(args: StepInTargetsArguments): StepInTargetsResponse? {
  try {
    return (delegate as IDebugProtocolServer).stepInTargets(args).await()
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    // Name the failing request after the coroutine, if it has a name
    val name = currentCoroutineContext()[CoroutineName]?.name ?: throw e

    // Each branch keeps e as the cause. For example, a coroutine named targets that gets a
    // ResponseErrorException throws a DetailedResponseErrorException with the message Error
    // handling [targets].
    when (e) {
      is ResponseErrorException -> throw DetailedResponseErrorException("Error handling [$name]", e)
      is CompletionException -> throw CompletionException("Error handling [$name]", e)
      else -> throw RuntimeException("Error in $name", e)
    }
  }
}
