/*
 * Passes a set-function-breakpoints request to the receiver's delegate as a debug protocol server
 * and awaits the response from its future in a suspending call. Anything but cancellation is
 * rethrown; inside a named coroutine it is rethrown as a wrapper whose message names that
 * coroutine.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.SetFunctionBreakpointsArguments
import org.eclipse.lsp4j.debug.SetFunctionBreakpointsResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

class SetFunctionBreakpointsGet(private val receiver: AbstractSuspendingService<*>, private val args: SetFunctionBreakpointsArguments) {
    suspend operator fun invoke(): SetFunctionBreakpointsResponse {
        return try {
            (receiver.delegate as IDebugProtocolServer).setFunctionBreakpoints(args).await()
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            if (coroutineContext[CoroutineName] != null) {
                // Each wrapper keeps the caught exception as its cause; a CompletionException is
                // wrapped in another CompletionException, so callers that check for that type
                // still match it.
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
