/*
 * Issues a DAP next (step) request via the delegate and suspends until the server acknowledges it.
 * Failures follow the shared rule: cancellation is rethrown unchanged, and other errors are
 * wrapped with the coroutine name if present.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.NextArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

import kotlin.coroutines.coroutineContext

/**
 * Returns Void? because the delegate's future carries no value, so a successful step yields null.
 */
public suspend fun AbstractSuspendingService<*>.next(args: NextArguments): Void? {
    return try {
        (delegate as IDebugProtocolServer).next(args).await()
    } catch (e: Exception) {
        when (e) {
            is CancellationException -> throw e
            else -> {
                // Attach the current coroutine's name to the error, if it has one
                val name = coroutineContext[CoroutineName]?.name
                if (name != null) {
                    // The message for other exceptions reads "Error in name", without the brackets
                    // the first two branches use.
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
