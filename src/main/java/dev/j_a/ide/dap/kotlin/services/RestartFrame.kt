/*
 * Forwards a restartFrame request to the wrapped debug server and suspends on its future until the
 * reply arrives. Success yields null because the reply has no body. Any failure except
 * cancellation is relabelled with the coroutine's name when one is set.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.RestartFrameArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

public suspend fun AbstractSuspendingService<IDebugProtocolServer>.restartFrame(args: RestartFrameArguments): Void? {
    @Suppress("TooGenericExceptionCaught")
    try {
        // The await sits inside the try, so an exceptional completion of the future is thrown here
        // and reaches the handlers below.
        return delegate.restartFrame(args).await()
    } catch (x: CancellationException) {
        throw x
    } catch (x: Exception) {
        // Name the failed request by the coroutine's name, if it has one.
        val name = kotlin.coroutines.coroutineContext[CoroutineName]?.name

        if (name != null) {
            // A CompletionException keeps its type, but it is wrapped in a new one whose cause is
            // the original.
            when (x) {
                is ResponseErrorException -> throw DetailedResponseErrorException("Error handling [$name]", x)
                is CompletionException -> throw CompletionException("Error handling [$name]", x)
                else -> throw RuntimeException("Error in $name", x)
            }
        } else {
            throw x
        }
    }
}
