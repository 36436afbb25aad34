/*
 * Requests a stack trace from the delegate debug server and suspends for the StackTraceResponse.
 * On failure the error is rethrown, and when the coroutine is named it is wrapped in a type chosen
 * by the original error's class.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.StackTraceArguments
import org.eclipse.lsp4j.debug.StackTraceResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

public suspend fun AbstractSuspendingService<*>.awaitStackTrace(arguments: StackTraceArguments): StackTraceResponse {
    try {
        return (delegate as IDebugProtocolServer).stackTrace(arguments).await()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val name = coroutineContext[CoroutineName]?.name
        if (name != null) {
            if (e is ResponseErrorException) {
                throw DetailedResponseErrorException("Error handling [$name]", e)
            }
            else if (e is CompletionException) {
                throw CompletionException("Error handling [$name]", e)
            } else {
                // Any other failure, including a ClassCastException from the delegate cast,
                // becomes a RuntimeException whose message is "Error in" followed by the name.
                throw RuntimeException("Error in $name", e)
            }
        } else {
            throw e
        }
    }
}
