/*
 * Fetches source content through the delegate's source request and suspends until the future
 * resolves. Exceptions other than cancellation are rethrown with the coroutine's name attached
 * when one is available.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.SourceArguments
import org.eclipse.lsp4j.debug.SourceResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

public suspend fun AbstractSuspendingService<*>.awaitSource(arguments: SourceArguments): SourceResponse {
    try {
        return (delegate as IDebugProtocolServer).source(arguments).await()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A missing CoroutineName leaves name null, which sends control to the plain rethrow at
        // the end.
        val name = coroutineContext[CoroutineName]?.name
        if (name != null) {
            if (e is ResponseErrorException) {
                throw DetailedResponseErrorException("Error handling [$name]", e)
            }
            else if (e is CompletionException) {
                // A CompletionException stays a CompletionException, now with the name in its
                // message and the original exception as its cause.
                throw CompletionException("Error handling [$name]", e)
            } else {
                throw RuntimeException("Error in $name", e)
            }
        } else {
            throw e
        }
    }
}
