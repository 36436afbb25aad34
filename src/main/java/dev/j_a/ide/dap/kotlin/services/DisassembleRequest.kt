/*
 * Requests disassembly from the wrapped debug server and suspends for the result, which the return
 * type allows to be null. Errors go through the shared cancel-then-relabel handling.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.debug.DisassembleArguments
import org.eclipse.lsp4j.debug.DisassembleResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

// Failures are rethrown with the current coroutine name attached, if there is one.
public suspend fun AbstractSuspendingService<IDebugProtocolServer>.disassembleRequest(args: DisassembleArguments): DisassembleResponse? {
    try {
        return delegate.disassemble(args).await()
    } catch (e: CancellationException) {
        // This catch comes before the general Exception branch because cancellation is itself an
        // Exception and would otherwise be wrapped.
        throw e
    } catch (ex: Exception) {
        val name = coroutineContext[CoroutineName]?.name
        if (name != null) {
            // Each wrapper keeps the caught exception as its cause, so the server's error stays
            // reachable.
            when (ex) {
                is ResponseErrorException -> throw DetailedResponseErrorException("Error handling [$name]", ex)
                is CompletionException -> throw CompletionException("Error handling [$name]", ex)
                else -> throw RuntimeException("Error in $name", ex)
            }
        } else {
            throw ex
        }
    }
}
