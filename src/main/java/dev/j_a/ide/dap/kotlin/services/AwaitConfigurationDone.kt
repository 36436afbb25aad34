/*
 * Awaits the configurationDone request on the debug adapter. Cancellation passes straight through,
 * and other failures are rewrapped with the coroutine name when one is set.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.ConfigurationDoneArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

internal suspend fun AbstractSuspendingService<*>.awaitConfigurationDone(arguments: ConfigurationDoneArguments): Void? {
    try {
        return (delegate as IDebugProtocolServer).configurationDone(arguments).await()
    } catch (ce: CancellationException) {
        throw ce
    } catch (t: Exception) {
        // The name is read from the suspended coroutine's own context at failure time, not passed
        // in by the caller.
        val name = coroutineContext[CoroutineName]?.name
        if (name != null) {
            if (t is ResponseErrorException) {
                throw DetailedResponseErrorException("Error handling [$name]", t)
            }
            if (t is CompletionException) {
                throw CompletionException("Error handling [$name]", t)
            } else {
                // Every remaining exception becomes a RuntimeException whose message is "Error in"
                // plus the name, with the original kept as its cause.
                throw RuntimeException("Error in $name", t)
            }
        }
        throw t
    }
}
