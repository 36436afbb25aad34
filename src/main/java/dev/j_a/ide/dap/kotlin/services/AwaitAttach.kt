/*
 * Suspends on the debug adapter's attach request and returns its result as is. Failures are
 * rewrapped so that their message carries the calling coroutine's name. Cancellation passes
 * through untouched, and other exceptions are wrapped only when a CoroutineName is present.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

internal suspend fun AbstractSuspendingService<*>.awaitAttach(args: MutableMap<String, Any?>?): Void? {
    try {
        return (delegate as IDebugProtocolServer).attach(args).await()
    } catch (ce: CancellationException) {
        throw ce
    } catch (t: Exception) {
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
