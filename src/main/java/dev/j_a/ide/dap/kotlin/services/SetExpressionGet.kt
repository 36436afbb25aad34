/*
 * Runs a set-expression request against the receiver's delegate, cast to a debug protocol server,
 * and suspends until its future delivers the response. Failures are labelled with the coroutine's
 * name when it has one, keeping the original exception as the cause.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.SetExpressionArguments
import org.eclipse.lsp4j.debug.SetExpressionResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

class SetExpressionGet(private val receiver: AbstractSuspendingService<*>, private val args: SetExpressionArguments) {
    suspend operator fun invoke(): SetExpressionResponse {
        return try {
            (receiver.delegate as IDebugProtocolServer).setExpression(args).await()
        } catch (ex: CancellationException) {
            // Caught before the general Exception branch, since wrapping it would turn a
            // cancellation into an ordinary failure for the calling coroutine.
            throw ex
        } catch (ex: Exception) {
            // An unnamed coroutine skips the wrapping and falls through to rethrow the exception
            // as caught.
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
