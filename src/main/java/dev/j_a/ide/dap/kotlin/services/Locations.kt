/*
 * Sends a DAP locations request through the delegate and awaits the result without blocking the
 * thread. Non-cancellation failures gain the coroutine's name as context when the coroutine
 * carries a CoroutineName.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.LocationsArguments
import org.eclipse.lsp4j.debug.LocationsResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

import kotlin.coroutines.coroutineContext

public suspend fun AbstractSuspendingService<*>.locations(args: LocationsArguments): LocationsResponse {
    // The cast sits inside the try, so a delegate that does not implement IDebugProtocolServer
    // throws a ClassCastException that goes through the same wrapping below.
    return try {
        (delegate as IDebugProtocolServer).locations(args).await()
    } catch (e: Exception) {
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
                // Reached only when the coroutine has no name, so the original exception
                // propagates unchanged.
                throw e
            }
        }
    }
}
