/*
 * Issues a set-data-breakpoints request on the receiver's delegate cast to a debug protocol server
 * and awaits the future without blocking a thread. Inside a named coroutine, errors are wrapped so
 * the message tells which coroutine failed, with the original kept as the cause; cancellation
 * bypasses that.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.SetDataBreakpointsArguments
import org.eclipse.lsp4j.debug.SetDataBreakpointsResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

class SetDataBreakpointsGet(private val receiver: AbstractSuspendingService<*>, private val args: SetDataBreakpointsArguments) {
    suspend operator fun invoke(): SetDataBreakpointsResponse {
        return try {
            (receiver.delegate as IDebugProtocolServer).setDataBreakpoints(args).await()
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            if (coroutineContext[CoroutineName] != null) {
                // Example: in a coroutine named dap-1, a ResponseErrorException becomes a
                // DetailedResponseErrorException reading Error handling [dap-1], and an
                // IllegalStateException becomes a RuntimeException reading Error in dap-1.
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
