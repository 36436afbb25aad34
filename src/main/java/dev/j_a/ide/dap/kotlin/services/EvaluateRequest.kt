/*
 * Forwards an evaluate request to the wrapped debug server, suspending on its future and returning
 * the response. When the coroutine is named, protocol, completion and other errors are each
 * rewrapped differently.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.EvaluateArguments
import org.eclipse.lsp4j.debug.EvaluateResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

// Failures are rethrown with the current coroutine name attached, if there is one.
public suspend fun AbstractSuspendingService<IDebugProtocolServer>.evaluateRequest(args: EvaluateArguments): EvaluateResponse {
    try {
        return delegate.evaluate(args).await()
    } catch (e: CancellationException) {
        throw e
    } catch (ex: Exception) {
        val name = coroutineContext[CoroutineName]?.name
        if (name != null) {
            // With the name "eval", a CompletionException becomes a new CompletionException
            // reading "Error handling [eval]", so it keeps the same type for callers that catch
            // it.
            when (ex) {
                is ResponseErrorException -> throw DetailedResponseErrorException("Error handling [$name]", ex)
                is CompletionException -> throw CompletionException("Error handling [$name]", ex)
                else -> throw RuntimeException("Error in $name", ex)
            }
        } else {
            // Unnamed callers see the original exception object unchanged.
            throw ex
        }
    }
}
