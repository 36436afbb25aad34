/*
 * Sends a DAP continue request through the wrapped debug server and suspends until its future
 * settles. It returns the response or rethrows any failure, relabelled only when the calling
 * coroutine is named.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.ContinueArguments
import org.eclipse.lsp4j.debug.ContinueResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

// Failures are rethrown with the current coroutine name attached, if there is one.
public suspend fun AbstractSuspendingService<IDebugProtocolServer>.continueRequest(args: ContinueArguments): ContinueResponse {
    try {
        return delegate.continue_(args).await()
    } catch (e: CancellationException) {
        // Cancellation is rethrown as is, so it is never wrapped and the coroutine still stops
        // normally.
        throw e
    } catch (ex: Exception) {
        val name = coroutineContext[CoroutineName]?.name
        if (name != null) {
            // For a coroutine named "resume", a protocol error reads "Error handling [resume]" and
            // any other non-completion error reads "Error in resume".
            when (ex) {
                is ResponseErrorException -> throw DetailedResponseErrorException("Error handling [$name]", ex)
                is CompletionException -> throw CompletionException("Error handling [$name]", ex)
                else -> throw RuntimeException("Error in $name", ex)
            }
        } else {
            throw ex
        }
    }
}
