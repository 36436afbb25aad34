/*
 * Turns the debug adapter's completions request into a suspend call that returns its response.
 * Errors get a message naming the coroutine that made the request.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.CompletionsArguments
import org.eclipse.lsp4j.debug.CompletionsResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

internal suspend fun AbstractSuspendingService<*>.awaitCompletions(arguments: CompletionsArguments?): CompletionsResponse? {
    try {
        return (delegate as IDebugProtocolServer).completions(arguments).await()
    } catch (ce: CancellationException) {
        throw ce
    } catch (t: Exception) {
        val name = coroutineContext[CoroutineName]?.name
        if (name != null) {
            if (t is ResponseErrorException) {
                throw DetailedResponseErrorException("Error handling [$name]", t)
            }
            // A CompletionException stays a CompletionException, so callers that match on its type
            // still do. For example, in a coroutine named "completions" the new message reads
            // "Error handling [completions]".
            if (t is CompletionException) {
                throw CompletionException("Error handling [$name]", t)
            } else {
                throw RuntimeException("Error in $name", t)
            }
        }
        throw t
    }
}
