/*
 * Suspends on the delegate's modules request and returns its ModulesResponse. A failure is
 * rethrown as-is when the coroutine is unnamed or the failure is a cancellation. Otherwise it is
 * wrapped in a type chosen by the original exception, with the coroutine name in the message.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.ModulesArguments
import org.eclipse.lsp4j.debug.ModulesResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

import kotlin.coroutines.coroutineContext

public suspend fun AbstractSuspendingService<*>.modules(args: ModulesArguments): ModulesResponse {
    return try {
        (delegate as IDebugProtocolServer).modules(args).await()
    } catch (e: Exception) {
        // This check must come before any wrapping, or cancellation would reach callers disguised
        // as a RuntimeException.
        when (e) {
            is CancellationException -> throw e
            else -> {
                // Attach the current coroutine's name to the error, if it has one
                val name = coroutineContext[CoroutineName]?.name
                if (name != null) {
                    // The branches run in order: protocol errors and CompletionException keep
                    // their own kind, and anything else becomes a RuntimeException.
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
