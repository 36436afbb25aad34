/*
 * Lets coroutine code call a delegate whose methods either return a CompletableFuture or return
 * nothing. get runs a request on the dispatcher and suspends until its future completes. notify
 * starts a call in a coroutine on the shared scope and returns without waiting. Both pass
 * cancellation through unchanged. When the running coroutine has a CoroutineName, both wrap any
 * other exception in one whose message carries that name. Equality and hashing use the delegate,
 * scope and dispatcher together.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.future.await

import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

public abstract class AbstractSuspendingService<S>(
    val delegate: S,
    protected val scope: CoroutineScope,
    protected val dispatcher: CoroutineDispatcher
) {

    /**
     * Runs serverRequest on dispatcher with coroutineContext added on top, suspends until the
     * returned future completes, and returns its value.
     */
    protected suspend inline fun <T> get(
        coroutineContext: CoroutineContext = EmptyCoroutineContext,
        crossinline serverRequest: S.() -> CompletableFuture<T>
    ): T {
        // withContext merges these elements into the caller's context, so a CoroutineName from the
        // caller still applies unless coroutineContext supplies another.
        return withContext(dispatcher + coroutineContext) {
            try {
                delegate.serverRequest().await()
            } catch (ce: CancellationException) {
                // Caught before the generic Exception branch so that cancellation is not wrapped
                // and still cancels the coroutine.
                throw ce
            } catch (e: Exception) {
                // name of the running coroutine, not the context passed in
                val coroutineName = kotlin.coroutines.coroutineContext[CoroutineName]?.name
                if (coroutineName != null) {

                    // The original exception stays as the cause. For example, a
                    // ResponseErrorException in a coroutine named "threads" is rethrown as a
                    // DetailedResponseErrorException given "Error handling [threads]" and the
                    // original.
                    when (e) {
                        is ResponseErrorException -> {
                            throw DetailedResponseErrorException("Error handling [$coroutineName]", e)
                        }
                        is CompletionException -> {
                            throw CompletionException("Error handling [$coroutineName]", e)
                        }
                        else -> {
                            throw RuntimeException("Error in $coroutineName", e)
                        }
                    }
                } else {
                    // With no name there is nothing to add, so the original exception propagates
                    // as is.
                    throw e
                }
            }
        }
    }

    protected inline fun notify(
        coroutineContext: CoroutineContext = EmptyCoroutineContext,
        crossinline serverNotification: S.() -> Unit
    ) {
        // This returns at once; failures go to the scope's exception handling, never to the
        // caller. The coroutine starts undispatched, so the notification is sent before this
        // returns and ahead of any request made after it.
        scope.launch(dispatcher + coroutineContext, CoroutineStart.UNDISPATCHED) {
            try {
                delegate.serverNotification()
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // name of the running coroutine, not the context passed in
                val coroutineName = kotlin.coroutines.coroutineContext[CoroutineName]?.name
                if (coroutineName != null) {

                    when (e) {
                        is ResponseErrorException -> {
                            throw DetailedResponseErrorException("Error handling [$coroutineName]", e)
                        }
                        is CompletionException -> {
                            throw CompletionException("Error handling [$coroutineName]", e)
                        }
                        else -> {
                            throw RuntimeException("Error in $coroutineName", e)
                        }
                    }
                } else {
                    throw e
                }
            }
        }
    }

    /**
     * Equal only when the runtime classes match and the delegate, scope and dispatcher are all
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AbstractSuspendingService<*>

        if (delegate != other.delegate) return false
        if (scope != other.scope) return false
        if (dispatcher != other.dispatcher) return false

        return true
    }

    override fun hashCode(): Int {
        // The safe call allows S to be a nullable type. Each field that equals compares is folded
        // in with the multiplier 31.
        var result = delegate?.hashCode() ?: 0
        result = 31 * result + scope.hashCode()
        result = 31 * result + dispatcher.hashCode()
        return result
    }

}
