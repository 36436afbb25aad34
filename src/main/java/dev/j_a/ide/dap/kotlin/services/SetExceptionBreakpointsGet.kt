/*
 * Suspends on a set-exception-breakpoints request sent to the receiver's delegate as a debug
 * protocol server and returns whatever the future completes with. Non-cancellation failures are
 * rethrown, wrapped with the coroutine's name only when the context holds one.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.SetExceptionBreakpointsArguments
import org.eclipse.lsp4j.debug.SetExceptionBreakpointsResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

class SetExceptionBreakpointsGet(private val receiver: AbstractSuspendingService<*>, private val args: SetExceptionBreakpointsArguments) {
    /**
     * The nullable result lets a future that completes with null be returned as null instead of
     * being treated as an error.
     */
    suspend operator fun invoke(): SetExceptionBreakpointsResponse? {
        // A delegate that is not a debug protocol server fails the cast inside this try, so that
        // ClassCastException is handled like any other error.
        return try {
            (receiver.delegate as IDebugProtocolServer).setExceptionBreakpoints(args).await()
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            if (coroutineContext[CoroutineName] != null) {
                when (ex) {
                    is ResponseErrorException -> throw DetailedResponseErrorException(
                        "Error handling [${coroutineContext[CoroutineName]?.name}]", ex
                    )
                    is CompletionException -> throw CompletionException(
                        "Error handling [${coroutineContext[CoroutineName]?.name}]", ex
                    )
                    else -> throw RuntimeException("Error in ${coroutineContext[CoroutineName]?.name}", ex)
                }
            }
            throw ex
        }
    }
}
