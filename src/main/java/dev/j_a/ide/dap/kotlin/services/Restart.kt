/*
 * Sends a restart request to the wrapped debug server and waits for it by suspending rather than
 * blocking a thread. The reply carries no value, so success returns null.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.RestartArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

public suspend fun AbstractSuspendingService<IDebugProtocolServer>.restart(args: RestartArguments): Void? {
    @Suppress("TooGenericExceptionCaught")
    try {
        return delegate.restart(args).await()
    } catch (x: CancellationException) {
        throw x
    } catch (x: Exception) {
        // Name the failed request by the coroutine's name, if it has one.
        val name = kotlin.coroutines.coroutineContext[CoroutineName]?.name

        // For a coroutine named "restart", a ResponseErrorException becomes a
        // DetailedResponseErrorException with the message "Error handling [restart]" and the
        // original as its cause.
        if (name != null) {
            when (x) {
                is ResponseErrorException -> throw DetailedResponseErrorException("Error handling [$name]", x)
                is CompletionException -> throw CompletionException("Error handling [$name]", x)
                else -> throw RuntimeException("Error in $name", x)
            }
        } else {
            // When the coroutine has no name, the error passes through as it is.
            throw x
        }
    }
}
