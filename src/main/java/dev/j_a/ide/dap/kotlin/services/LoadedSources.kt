/*
 * Forwards a DAP loadedSources request to the service's delegate and suspends until its future
 * completes, returning the response. Errors other than cancellation are rewrapped with the current
 * coroutine's name when one is set.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.LoadedSourcesArguments
import org.eclipse.lsp4j.debug.LoadedSourcesResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

import kotlin.coroutines.coroutineContext

public suspend fun AbstractSuspendingService<*>.loadedSources(args: LoadedSourcesArguments): LoadedSourcesResponse {
    return try {
        (delegate as IDebugProtocolServer).loadedSources(args).await()
    } catch (e: Exception) {
        // Cancellation is rethrown untouched, so cancelling the calling coroutine never turns into
        // an ordinary error.
        when (e) {
            is CancellationException -> throw e
            else -> {
                // Attach the current coroutine's name to the error, if it has one
                val name = coroutineContext[CoroutineName]?.name
                if (name != null) {
                    // For example, in a coroutine named loader, a ResponseErrorException becomes
                    // DetailedResponseErrorException with message "Error handling [loader]", and
                    // the original stays as its cause.
                    throw when (e) {
                        is ResponseErrorException -> DetailedResponseErrorException("Error handling [$name]", e)
                        is CompletionException -> CompletionException("Error handling [$name]", e)
                        else -> RuntimeException("Error in $name", e)
                    }
                }
                throw e
            }
        }
    }
}
