/*
 * Bridges the debug adapter's breakpointLocations request into a suspend call. The returned future
 * is awaited, and failures are relabelled with the coroutine's name before they reach the caller.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.BreakpointLocationsArguments
import org.eclipse.lsp4j.debug.BreakpointLocationsResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

internal suspend fun AbstractSuspendingService<*>.awaitBreakpointLocations(arguments: BreakpointLocationsArguments?): BreakpointLocationsResponse? {
    try {
        // The cast sits inside the try, so a delegate of another type fails with a
        // ClassCastException and is wrapped like any other error.
        return (delegate as IDebugProtocolServer).breakpointLocations(arguments).await()
    } catch (ce: CancellationException) {
        throw ce
    } catch (t: Exception) {
        // Null when the caller set no CoroutineName, in which case the original exception is
        // rethrown unchanged.
        val name = coroutineContext[CoroutineName]?.name
        if (name != null) {
            if (t is ResponseErrorException) {
                throw DetailedResponseErrorException("Error handling [$name]", t)
            }
            if (t is CompletionException) {
                throw CompletionException("Error handling [$name]", t)
            } else {
                throw RuntimeException("Error in $name", t)
            }
        }
        throw t
    }
}
