/*
 * Sends a readMemory request to the wrapped debug server and suspends until its future completes.
 * Failures other than cancellation are rewrapped, with the calling coroutine's name in the message
 * and the original exception as the cause.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.ReadMemoryArguments
import org.eclipse.lsp4j.debug.ReadMemoryResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

public suspend fun AbstractSuspendingService<IDebugProtocolServer>.readMemory(args: ReadMemoryArguments): ReadMemoryResponse? {
    @Suppress("TooGenericExceptionCaught")
    try {
        return delegate.readMemory(args).await()
    } catch (x: CancellationException) {
        // Rethrown untouched so that cancellation still ends the coroutine instead of being
        // wrapped as an error below.
        throw x
    } catch (x: Exception) {
        // Name the failed request by the coroutine's name, if it has one.
        val name = kotlin.coroutines.coroutineContext[CoroutineName]?.name

        if (name != null) {
            when (x) {
                is ResponseErrorException -> throw DetailedResponseErrorException("Error handling [$name]", x)
                is CompletionException -> throw CompletionException("Error handling [$name]", x)
                else -> throw RuntimeException("Error in $name", x)
            }
        } else {
            // With no coroutine name, the caller gets the original exception unchanged.
            throw x
        }
    }
}
