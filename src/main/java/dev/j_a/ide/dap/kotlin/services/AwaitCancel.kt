/*
 * Awaits a cancel request sent to the debug adapter. Any failure other than cancellation is tagged
 * with the current coroutine's name, and failures stay unchanged when no name is set.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.CancelArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

internal suspend fun AbstractSuspendingService<*>.awaitCancel(arguments: CancelArguments?): Void? {
    try {
        return (delegate as IDebugProtocolServer).cancel(arguments).await()
    } catch (ce: CancellationException) {
        throw ce
    } catch (t: Exception) {
        val name = coroutineContext[CoroutineName]?.name
        if (name != null) {
            // Protocol errors get their own wrapper type. The throw leaves the block, so the
            // checks below only ever see other exception types.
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
