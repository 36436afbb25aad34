/*
 * Sends a DAP pause request through the delegate and suspends until it completes, yielding null on
 * success. Errors are passed on as they are, except that a named coroutine attaches its name to
 * non-cancellation failures.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.PauseArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

import kotlin.coroutines.coroutineContext

public suspend fun AbstractSuspendingService<*>.pause(args: PauseArguments): Void? {
    return try {
        (delegate as IDebugProtocolServer).pause(args).await()
    } catch (e: Exception) {
        // Only cancellation bypasses the name lookup, so a named coroutine wraps every other
        // failure.
        when (e) {
            is CancellationException -> throw e
            else -> {
                // Attach the current coroutine's name to the error, if it has one
                val name = coroutineContext[CoroutineName]?.name
                if (name != null) {
                    throw when (e) {
                        is ResponseErrorException -> DetailedResponseErrorException("Error handling [$name]", e)
                        is CompletionException -> CompletionException("Error handling [$name]", e)
                        else -> RuntimeException("Error in $name", e)
                    }
                }
                // When no CoroutineName is present, the caller receives the exact exception raised
                // by the delegate call or the await.
                throw e
            }
        }
    }
}
