/*
 * Checks the suspending wrapper that asSuspending puts over lsp4j's IDebugProtocolServer proxy.
 * Calls go from the wrapper through the client launcher's proxy across a Wire to FarEnd. FarEnd
 * answers from the arguments, holds some futures open, and records launch and configurationDone
 * arrivals so their order can be checked. The tests cover returned answers, launch not waiting for
 * its reply, how failures and cancellation surface, the standalone helpers on
 * AbstractSuspendingService, and equality between wrappers; each test cancels the shared scope
 * afterwards.
 */
package dev.j_a.ide.dap.kotlin.services

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.debug.*
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DebugProtocolServerAdapterTest {
    /** The debug adapter end: answers from the arguments, and keeps what it is sent. */
    private class FarEnd : IDebugProtocolServer {
        val launched = CompletableFuture<Map<String, Any>>()
        val launchAnswer = CompletableFuture<Void>()
        val nextThread = CompletableFuture<Int>()
        val traceAsked = CompletableFuture<Void>()
        /**
         * Written on lsp4j's listener thread and read by the test, hence a copy-on-write list.
         */
        val arrivals = CopyOnWriteArrayList<String>()

        override fun setBreakpoints(args: SetBreakpointsArguments) = CompletableFuture.completedFuture(
            SetBreakpointsResponse().apply {
                breakpoints = args.breakpoints.map { Breakpoint().apply { isVerified = true; line = it.line } }.toTypedArray()
            })
        override fun setExceptionBreakpoints(args: SetExceptionBreakpointsArguments) =
            CompletableFuture.completedFuture<SetExceptionBreakpointsResponse>(null)
        override fun next(args: NextArguments) = CompletableFuture<Void>().also { nextThread.complete(args.threadId); it.complete(null) }
        /**
         * launchAnswer is never completed, so the adapter end never sends a launch reply.
         */
        override fun launch(args: Map<String, Any>) = launchAnswer.also { arrivals.add("launch"); launched.complete(args) }
        override fun configurationDone(args: ConfigurationDoneArguments) =
            CompletableFuture.completedFuture<Void>(null).also { arrivals.add("configurationDone") }
        /**
         * Every evaluate fails with response error 1, no such var, which the failure tests check
         * the wrapper's message against.
         */
        override fun evaluate(args: EvaluateArguments) = CompletableFuture<EvaluateResponse>().apply {
            completeExceptionally(ResponseErrorException(ResponseError(1, "no such var", null)))
        }
        /**
         * The returned future never completes; traceAsked only marks that the request got here.
         */
        override fun stackTrace(args: StackTraceArguments) = CompletableFuture<StackTraceResponse>().also { traceAsked.complete(null) }
    }

    private val farEnd = FarEnd()
    private val scope = CoroutineScope(SupervisorJob())
    /**
     * The IDE end is an empty IDebugProtocolClient; only the client launcher's proxy, which sends
     * to FarEnd, is used.
     */
    private val remoteProxy = Wire(object : IDebugProtocolClient {}, farEnd).clientLauncher.remoteProxy
    private val server = remoteProxy.asSuspending(scope)

    @AfterEach
    fun close() = scope.cancel()

    private fun breakpoints(vararg lines: Int) = SetBreakpointsArguments().apply {
        source = Source().apply { path = "/src/main.c" }
        breakpoints = lines.map { l -> SourceBreakpoint().apply { line = l } }.toTypedArray()
    }

    private fun evaluate() = EvaluateArguments().apply { expression = "nope" }

    @Test
    fun `requests return the adapter's answer`() = runBlocking {
        val set = server.setBreakpoints(breakpoints(3, 9))!!
        assertEquals(listOf(3, 9), set.breakpoints.map { it.line })
        assertTrue(set.breakpoints.all { it.isVerified })

        assertNull(server.setExceptionBreakpoints(SetExceptionBreakpointsArguments().apply { filters = arrayOf() }))

        server.next(NextArguments().apply { threadId = 4 })
        assertEquals(4, farEnd.nextThread.get(5, SECONDS))
    }

    @Test
    fun `launch returns before the adapter answers`() = runBlocking {
        // The timeout fails the test if launch waits for the reply that FarEnd never sends.
        withTimeout(5000) { server.launch(mapOf("program" to "/bin/prog")) }
        assertEquals("/bin/prog", farEnd.launched.get(5, SECONDS)["program"])
        assertFalse(farEnd.launchAnswer.isDone)

        // launch reaches the adapter ahead of the request that follows it
        farEnd.arrivals.clear()
        repeat(50) {
            server.launch(mapOf("program" to "/bin/prog"))
            server.configurationDone(ConfigurationDoneArguments())
        }
        // Fifty launch and configurationDone pairs must arrive strictly alternating, so launch is
        // sent before its call returns even though its reply never comes.
        assertEquals(List(50) { listOf("launch", "configurationDone") }.flatten(), farEnd.arrivals)
    }

    @Test
    fun `failures name the request`() = runBlocking {
        val error = assertThrows<DetailedResponseErrorException> { server.evaluate(evaluate()) }
        // The message puts the request name in brackets before the adapter's message, and the
        // response error is the same object as the cause's.
        assertEquals("Error handling [evaluate] no such var", error.message)
        assertSame(error.cause.responseError, error.responseError)

        val failing = object : IDebugProtocolServer {
            override fun threads(): CompletableFuture<ThreadsResponse> = throw IllegalStateException("broken")
            override fun scopes(args: ScopesArguments): CompletableFuture<ScopesResponse> = throw CompletionException("lost", null)
        }.asSuspending(scope)
        // The expected message names the method, not the thrown text, broken.
        assertEquals("Error in threads", assertThrows<RuntimeException> { failing.threads() }.message)
        val completion = assertThrows<CompletionException> { failing.scopes(ScopesArguments()) }
        // A CompletionException keeps its type, with a message naming the request in brackets in
        // place of lost.
        assertEquals("Error handling [scopes]", completion.message)

        val caught = CompletableDeferred<Throwable>()
        val pending = launch { try { server.stackTrace(StackTraceArguments()) } catch (t: Throwable) { caught.complete(t) } }
        withTimeout(5000) { farEnd.traceAsked.await() }
        pending.cancel()
        // Cancelling the caller while the request is pending must surface as
        // CancellationException, not as a named failure.
        assertTrue(withTimeout(5000) { caught.await() } is CancellationException)
    }

    @Test
    fun `standalone helpers await one request and name failures after the coroutine`() = runBlocking {
        // An anonymous subclass gives direct access to the helpers over the same proxy, scope and
        // IO dispatcher.
        val service = object : AbstractSuspendingService<IDebugProtocolServer>(remoteProxy, scope, Dispatchers.IO) {}

        val named = assertThrows<DetailedResponseErrorException> {
            withContext(CoroutineName("x")) { service.evaluateRequest(evaluate()) }
        }
        // Under a CoroutineName the bracket holds the coroutine name, x, rather than the request.
        assertEquals("Error handling [x] no such var", named.message)
        val bare = assertThrows<ResponseErrorException> { service.evaluateRequest(evaluate()) }
        // Without a name, the adapter's ResponseErrorException is expected unwrapped.
        assertFalse(bare is DetailedResponseErrorException)

        // The helper objects are built with the service and arguments, then invoked to send the
        // request.
        assertEquals(listOf(5), SetBreakpointsGet(service, breakpoints(5))()!!.breakpoints.map { it.line })
        assertNull(SetExceptionBreakpointsGet(service, SetExceptionBreakpointsArguments().apply { filters = arrayOf() })())
    }

    @Test
    fun `services over the same delegate, scope and dispatcher are equal`() {
        val same = remoteProxy.asSuspending(scope)
        assertEquals(server, same)
        assertEquals(server.hashCode(), same.hashCode())
        // Wrappers are equal only when delegate, scope and dispatcher all match; changing the
        // dispatcher alone breaks equality.
        assertNotEquals(server, remoteProxy.asSuspending(scope, Dispatchers.Default))
    }
}
