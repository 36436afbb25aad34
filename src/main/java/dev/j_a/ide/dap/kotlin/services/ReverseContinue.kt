/*
 * Sends a reverseContinue request to the wrapped debug server, suspends until it completes, and
 * returns null once it succeeds. Cancellation passes through unchanged. Other failures are wrapped
 * with a message naming the coroutine, or rethrown as they are if the coroutine has no name.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.ReverseContinueArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

public suspend fun AbstractSuspendingService<IDebugProtocolServer>.reverseContinue(args: ReverseContinueArguments): Void? {
    @Suppress("TooGenericExceptionCaught")
    try {
        return delegate.reverseContinue(args).await()
    } catch (x: CancellationException) {
        throw x
    } catch (x: Exception) {
        // Name the failed request by the coroutine's name, if it has one.
        val name = kotlin.coroutines.coroutineContext[CoroutineName]?.name

        if (name != null) {
            // Any exception that is neither a ResponseErrorException nor a CompletionException
            // becomes a RuntimeException reading "Error in <name>".
            when (x) {
                is ResponseErrorException -> throw DetailedResponseErrorException("Error handling [$name]", x)
                is CompletionException -> throw CompletionException("Error handling [$name]", x)
                else -> throw RuntimeException("Error in $name", x)
            }
        } else {
            throw x
        }
    }
}
