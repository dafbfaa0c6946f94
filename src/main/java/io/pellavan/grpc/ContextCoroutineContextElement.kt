package io.pellavan.grpc

import io.grpc.Context
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/**
 * Captures the gRPC Context current on the thread that builds it, and makes it the current
 * Context on whatever thread the coroutine runs: attached on resume, the previous one restored on
 * suspend.
 */
class ContextCoroutineContextElement : ThreadContextElement<Context> {
    companion object Key : CoroutineContext.Key<ContextCoroutineContextElement>

    private val grpcContext: Context = Context.current()

    override val key: CoroutineContext.Key<ContextCoroutineContextElement>
        get() = Key

    override fun updateThreadContext(context: CoroutineContext): Context = grpcContext.attach()

    override fun restoreThreadContext(context: CoroutineContext, oldState: Context) {
        grpcContext.detach(oldState)
    }
}
