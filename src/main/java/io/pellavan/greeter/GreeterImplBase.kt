/*
 * Adapts a coroutine-based Greeter service to gRPC's callback server API. bindService registers
 * four handler objects, each tagged with a method id, and gRPC calls their invoke overloads, which
 * route to the matching internal method. Each internal method launches a coroutine in this scope
 * that calls the overridable method and forwards its replies to the response observer. For client
 * and bidirectional streaming, the same StreamObserverChannel is returned to gRPC to receive
 * incoming messages and handed to the user method as its request channel. tryCatchingStatus
 * completes the observer on success and turns any thrown failure into a gRPC error status.
 */
package io.pellavan.greeter

import io.grpc.BindableService
import io.grpc.MethodDescriptor
import io.grpc.ServerServiceDefinition
import io.grpc.Status
import io.grpc.StatusException
import io.grpc.StatusRuntimeException
import io.grpc.stub.ServerCalls
import io.grpc.stub.StreamObserver
import io.pellavan.grpc.ContextCoroutineContextElement
import io.pellavan.grpc.StreamObserverChannel
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Subclasses override the open methods they serve; any method left alone answers with an
 * UNIMPLEMENTED status.
 */
abstract class GreeterImplBase(
    coroutineContext: CoroutineContext = Dispatchers.Default
) : BindableService, CoroutineScope {

    private val _coroutineContext: CoroutineContext = coroutineContext

    /**
     * These ids only select a branch in MethodHandlers.invoke, so they must stay distinct and
     * agree with the adapter each one is paired with in bindService.
     */
    private val METHODID_GREET = 0
    private val METHODID_GREET_SERVER_STREAM = 1
    private val METHODID_GREET_CLIENT_STREAM = 2
    private val METHODID_GREET_BIDIRECTIONAL = 3

    /**
     * A new ContextCoroutineContextElement is built on every read, so each launch gets its own;
     * any same-key element in the constructor context overrides it, because the right side of plus
     * wins.
     */
    override val coroutineContext: CoroutineContext
        get() = ContextCoroutineContextElement() + _coroutineContext

    /**
     * The default throws a StatusRuntimeException, which handleException passes to onError
     * unchanged.
     */
    open suspend fun greet(request: GreetRequest): GreetReply =
        throw unimplemented(GreeterGrpc.getGreetMethod()).asRuntimeException()

    /**
     * Returns at once; the launched coroutine sends exactly one reply and then completes the call.
     */
    internal fun greetInternal(request: GreetRequest, responseObserver: StreamObserver<GreetReply>) {
        launch {
            tryCatchingStatus(responseObserver) {
                val response = greet(request)
                onNext(response)
            }
        }
    }

    open fun greetServerStream(request: GreetRequest): ReceiveChannel<GreetReply> =
        throw unimplemented(GreeterGrpc.getGreetServerStreamMethod()).asRuntimeException()

    internal fun greetServerStreamInternal(request: GreetRequest, responseObserver: StreamObserver<GreetReply>) {
        launch {
            tryCatchingStatus(responseObserver) {
                val responses = greetServerStream(request)
                // Replies go out in channel order until the channel closes; if onNext fails, the
                // channel is cancelled so its producer stops, and the error is rethrown for status
                // handling.
                for (response in responses) {
                    try {
                        onNext(response)
                    } catch (e: Throwable) {
                        responses.cancel()
                        throw e
                    }
                }
            }
        }
    }

    open suspend fun greetClientStream(requests: ReceiveChannel<GreetRequest>): GreetReply =
        throw unimplemented(GreeterGrpc.getGreetClientStreamMethod()).asRuntimeException()

    internal fun greetClientStreamInternal(responseObserver: StreamObserver<GreetReply>):
        StreamObserver<GreetRequest> {
        // This object is both the StreamObserver that gRPC feeds and the ReceiveChannel the user
        // method reads.
        val requests = StreamObserverChannel<GreetRequest>()
        launch {
            tryCatchingStatus(responseObserver) {
                val response = greetClientStream(requests)
                onNext(response)
            }
        }
        // Returned to gRPC without waiting for the coroutine, so incoming requests can arrive
        // while greetClientStream is still running.
        return requests
    }

    open fun greetBidirectional(requests: ReceiveChannel<GreetRequest>): ReceiveChannel<GreetReply> =
        throw unimplemented(GreeterGrpc.getGreetBidirectionalMethod()).asRuntimeException()

    internal fun greetBidirectionalInternal(responseObserver: StreamObserver<GreetReply>):
        StreamObserver<GreetRequest> {
        val requests = StreamObserverChannel<GreetRequest>()
        launch {
            tryCatchingStatus(responseObserver) {
                // Replies can be produced while requests are still arriving, since both ends use
                // channels.
                val responses = greetBidirectional(requests)
                for (response in responses) {
                    try {
                        onNext(response)
                    } catch (e: Throwable) {
                        responses.cancel()
                        throw e
                    }
                }
            }
        }
        return requests
    }

    /**
     * Each adapter kind must match the invoke overload that its id reaches; for example, a unary
     * id wrapped with asyncClientStreamingCall would hit the AssertionError branch.
     */
    override fun bindService(): ServerServiceDefinition {
        return ServerServiceDefinition.builder(GreeterGrpc.getServiceDescriptor())
            .addMethod(
                GreeterGrpc.getGreetMethod(),
                ServerCalls.asyncUnaryCall(MethodHandlers<GreetRequest, GreetReply>(METHODID_GREET))
            )
            .addMethod(
                GreeterGrpc.getGreetServerStreamMethod(),
                ServerCalls.asyncServerStreamingCall(MethodHandlers<GreetRequest, GreetReply>(METHODID_GREET_SERVER_STREAM))
            )
            .addMethod(
                GreeterGrpc.getGreetClientStreamMethod(),
                ServerCalls.asyncClientStreamingCall(MethodHandlers<GreetRequest, GreetReply>(METHODID_GREET_CLIENT_STREAM))
            )
            .addMethod(
                GreeterGrpc.getGreetBidirectionalMethod(),
                ServerCalls.asyncBidiStreamingCall(MethodHandlers<GreetRequest, GreetReply>(METHODID_GREET_BIDIRECTIONAL))
            )
            .build()
    }

    /**
     * For example, a method named "pkg.Greeter/Greet" gets the description "Method
     * pkg.Greeter/Greet is unimplemented".
     */
    private fun unimplemented(methodDescriptor: MethodDescriptor<*, *>): Status {
        return Status.UNIMPLEMENTED
            .withDescription("Method ${methodDescriptor.fullMethodName} is unimplemented")
    }

    // Reports the failure to the caller; anything that is not a gRPC status is rethrown after reporting.
    private fun <E> handleException(t: Throwable?, responseObserver: StreamObserver<E>) {
        // A CancellationException is unwrapped through its cause, so one wrapping a
        // StatusException still reports that status, while one with a null cause returns without
        // calling onError. Other RuntimeExceptions and Exceptions map to UNKNOWN, and
        // non-Exception throwables such as Errors map to INTERNAL.
        when (t) {
            null -> return
            is CancellationException -> handleException(t.cause, responseObserver)
            is StatusException, is StatusRuntimeException -> responseObserver.onError(t)
            is RuntimeException -> {
                responseObserver.onError(Status.UNKNOWN.asRuntimeException())
                throw t
            }
            is Exception -> {
                responseObserver.onError(Status.UNKNOWN.asException())
                throw t
            }
            else -> {
                responseObserver.onError(Status.INTERNAL.asException())
                throw t
            }
        }
    }

    private suspend fun <E> tryCatchingStatus(
        responseObserver: StreamObserver<E>,
        body: suspend StreamObserver<E>.() -> Unit
    ) {
        // onCompleted runs only after body returns normally; an exception thrown by onCompleted
        // itself is also routed to handleException.
        try {
            responseObserver.body()
            responseObserver.onCompleted()
        } catch (t: Throwable) {
            handleException(t, responseObserver)
        }
    }

    /**
     * One class implements all four ServerCalls interfaces; the adapter chosen in bindService
     * decides which invoke overload gRPC calls.
     */
    private inner class MethodHandlers<Req, Resp>(
        private val methodId: Int
    ) : ServerCalls.UnaryMethod<Req, Resp>,
        ServerCalls.ServerStreamingMethod<Req, Resp>,
        ServerCalls.ClientStreamingMethod<Req, Resp>,
        ServerCalls.BidiStreamingMethod<Req, Resp> {
        @Suppress("UNCHECKED_CAST")
        override fun invoke(request: Req, responseObserver: StreamObserver<Resp>) {
            // Only the two single-request ids are valid here; any other id means the registration
            // and the ids disagree.
            when (methodId) {
                METHODID_GREET -> greetInternal(request as GreetRequest, responseObserver as StreamObserver<GreetReply>)
                METHODID_GREET_SERVER_STREAM -> greetServerStreamInternal(request as GreetRequest, responseObserver as StreamObserver<GreetReply>)
                else -> throw AssertionError()
            }
        }

        /**
         * The returned observer receives the client's messages for the streaming-request methods.
         */
        override fun invoke(responseObserver: StreamObserver<Resp>): StreamObserver<Req> {
            return when (methodId) {
                METHODID_GREET_CLIENT_STREAM ->
                    @Suppress("UNCHECKED_CAST")
                    greetClientStreamInternal(responseObserver as StreamObserver<GreetReply>) as StreamObserver<Req>
                METHODID_GREET_BIDIRECTIONAL ->
                    @Suppress("UNCHECKED_CAST")
                    greetBidirectionalInternal(responseObserver as StreamObserver<GreetReply>) as StreamObserver<Req>
                else -> throw AssertionError()
            }
        }
    }
}
