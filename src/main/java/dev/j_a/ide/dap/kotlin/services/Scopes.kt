/*
 * Asks the wrapped debug server for a frame's scopes and suspends until the response future
 * completes, then returns the response itself. Cancellation passes through. Other errors gain the
 * coroutine's name when it has one.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.ScopesArguments
import org.eclipse.lsp4j.debug.ScopesResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

public suspend fun AbstractSuspendingService<IDebugProtocolServer>.scopes(args: ScopesArguments): ScopesResponse {
    @Suppress("TooGenericExceptionCaught")
    try {
        return delegate.scopes(args).await()
    } catch (x: CancellationException) {
        // This clause comes before the general catch because Kotlin takes the first matching
        // clause, and Exception would also match a cancellation.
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
            throw x
        }
    }
}
