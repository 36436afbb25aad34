/*
 * Sends a stepBack request to the delegate and suspends until it completes. The future carries no
 * payload, so success returns null.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.StepBackArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

public suspend fun AbstractSuspendingService<*>.awaitStepBack(arguments: StepBackArguments): Void? {
    try {
        // A failure of the request is thrown from await and then handled by the clauses below.
        return (delegate as IDebugProtocolServer).stepBack(arguments).await()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val name = coroutineContext[CoroutineName]?.name
        if (name != null) {
            if (e is ResponseErrorException) {
                throw DetailedResponseErrorException("Error handling [$name]", e)
            }
            else if (e is CompletionException) {
                throw CompletionException("Error handling [$name]", e)
            } else {
                throw RuntimeException("Error in $name", e)
            }
        } else {
            // Without a coroutine name the exception propagates exactly as caught, so callers see
            // its original type.
            throw e
        }
    }
}
