/*
 * Sends a set-breakpoints request through the receiver's delegate, treated as a debug protocol
 * server, and suspends until the returned future completes, handing back its response.
 * Cancellation is rethrown untouched. Any other failure is rethrown inside a new exception whose
 * type follows the failure's type and whose message carries the current coroutine's name, or
 * rethrown as is when the coroutine is unnamed.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.SetBreakpointsArguments
import org.eclipse.lsp4j.debug.SetBreakpointsResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

class SetBreakpointsGet(private val receiver: AbstractSuspendingService<*>, private val args: SetBreakpointsArguments) {
    suspend operator fun invoke(): SetBreakpointsResponse {
        return try {
            (receiver.delegate as IDebugProtocolServer).setBreakpoints(args).await()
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
            // Reached only when the context has no CoroutineName, since every branch of the when
            // above throws.
            throw ex
        }
    }
}
