/*
 * Sends a setInstructionBreakpoints request to the service's delegate and suspends until its
 * future completes, returning the response. Failures are rethrown, and they are labelled with the
 * coroutine's name when the context carries one.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.SetInstructionBreakpointsArguments
import org.eclipse.lsp4j.debug.SetInstructionBreakpointsResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

public suspend fun AbstractSuspendingService<*>.awaitSetInstructionBreakpoints(arguments: SetInstructionBreakpointsArguments): SetInstructionBreakpointsResponse {
    try {
        // A delegate that is not an IDebugProtocolServer throws ClassCastException here, and the
        // general handler treats it like any other failure.
        return (delegate as IDebugProtocolServer).setInstructionBreakpoints(arguments).await()
    } catch (e: CancellationException) {
        // Cancellation passes through unwrapped so that coroutine cancellation still works.
        throw e
    } catch (e: Exception) {
        val name = coroutineContext[CoroutineName]?.name
        if (name != null) {
            if (e is ResponseErrorException) {
                throw DetailedResponseErrorException("Error handling [$name]", e)
            }
            else if (e is CompletionException) {
                throw CompletionException("Error handling [$name]", e)
            } else {
                throw RuntimeException("Error in $name", e)
            }
        } else {
            throw e
        }
    }
}
