/*
 * Asks the debug server, through the wrapped delegate, about data breakpoints for the given
 * arguments. It awaits the future and wraps failures the same way as the other request helpers.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.DataBreakpointInfoArguments
import org.eclipse.lsp4j.debug.DataBreakpointInfoResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

// Failures are rethrown with the current coroutine name attached, if there is one.
public suspend fun AbstractSuspendingService<IDebugProtocolServer>.dataBreakpointInfoRequest(args: DataBreakpointInfoArguments): DataBreakpointInfoResponse {
    try {
        // The await call suspends until the future completes, and an exceptional completion is
        // thrown from here into the catch blocks below.
        return delegate.dataBreakpointInfo(args).await()
    } catch (e: CancellationException) {
        throw e
    } catch (ex: Exception) {
        // A missing CoroutineName gives null, which sends the original exception out unchanged.
        val name = coroutineContext[CoroutineName]?.name
        if (name != null) {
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
