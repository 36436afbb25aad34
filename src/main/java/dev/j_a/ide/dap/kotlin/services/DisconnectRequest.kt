/*
 * Sends a disconnect request to the wrapped debug server and suspends until it is acknowledged.
 * Success yields null because Void has no instances.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.DisconnectArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

// Failures are rethrown with the current coroutine name attached, if there is one.
public suspend fun AbstractSuspendingService<IDebugProtocolServer>.disconnectRequest(args: DisconnectArguments): Void? {
    try {
        return delegate.disconnect(args).await()
    } catch (e: CancellationException) {
        // Rethrowing cancellation keeps structured cancellation intact when a caller abandons the
        // disconnect.
        throw e
    } catch (ex: Exception) {
        val name = coroutineContext[CoroutineName]?.name
        if (name != null) {
            when (ex) {
                is ResponseErrorException -> throw DetailedResponseErrorException("Error handling [$name]", ex)
                is CompletionException -> throw CompletionException("Error handling [$name]", ex)
                else -> throw RuntimeException("Error in $name", ex)
            }
        } else {
            // Without a coroutine name there is nothing to attach, so the failure leaves exactly
            // as thrown.
            throw ex
        }
    }
}
