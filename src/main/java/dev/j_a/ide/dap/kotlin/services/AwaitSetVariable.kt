/*
 * Asks the delegate debug server to set a variable and suspends for its response. Errors are
 * rethrown unchanged or wrapped with the running coroutine's name.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.SetVariableArguments
import org.eclipse.lsp4j.debug.SetVariableResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

public suspend fun AbstractSuspendingService<*>.awaitSetVariable(arguments: SetVariableArguments): SetVariableResponse {
    try {
        return (delegate as IDebugProtocolServer).setVariable(arguments).await()
    } catch (e: CancellationException) {
        // This clause comes before the Exception clause, because the general clause would
        // otherwise wrap cancellation and hide it from the coroutine machinery.
        throw e
    } catch (e: Exception) {
        val name = coroutineContext[CoroutineName]?.name
        if (name != null) {
            if (e is ResponseErrorException) {
                // For a coroutine named setVariable, the message reads "Error handling
                // [setVariable]" and the protocol error is kept as the cause.
                throw DetailedResponseErrorException("Error handling [$name]", e)
            }
            else if (e is CompletionException) {
                throw CompletionException("Error handling [$name]", e)
            } else {
                throw RuntimeException("Error in $name", e)
            }
        } else {
            throw e
        }
    }
}
