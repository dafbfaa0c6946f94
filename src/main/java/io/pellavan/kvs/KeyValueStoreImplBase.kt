/*
 * Serves the gRPC KeyValueStore service by running each of its two unary calls in a coroutine and
 * reporting the outcome through the call's StreamObserver. bindService registers each method with
 * a MethodHandlers instance that carries a numeric method id. gRPC calls that instance's invoke,
 * which casts the request and observer and dispatches by id to the matching Internal method. That
 * method launches on this scope, awaits the overridable suspend method, sends its reply with
 * onNext and completes the call, or maps a thrown error to a gRPC status. Subclasses override the
 * suspend methods; otherwise these answer UNIMPLEMENTED.
 */
package io.pellavan.kvs

import io.grpc.BindableService
import io.grpc.MethodDescriptor
import io.grpc.ServerServiceDefinition
import io.grpc.Status
import io.grpc.StatusException
import io.grpc.StatusRuntimeException
import io.grpc.stub.ServerCalls
import io.grpc.stub.StreamObserver
import io.pellavan.greeter.GreetReply
import io.pellavan.greeter.GreetRequest
import io.pellavan.grpc.ContextCoroutineContextElement
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class KeyValueStoreImplBase(private val _coroutineContext: CoroutineContext = Dispatchers.Default) : BindableService, CoroutineScope {
  override val coroutineContext: CoroutineContext
    get() {
      // The context is rebuilt on every read, so each launch gets a new
      // ContextCoroutineContextElement; elements of _coroutineContext sit on the right of plus and
      // so win for any key they share with it.
      return ContextCoroutineContextElement() + _coroutineContext
    }

  /**
   * The ids only need to differ from each other, because MethodHandlers compares against them to
   * choose the handler.
   */
  private val METHODID_GET_KEY_FOR_GREETING = 0

  private val METHODID_DUMMY = 1

  open suspend fun getKeyForGreeting(request: GreetRequest): GreetReply = throw unimplemented(KeyValueStoreGrpc.getGetKeyForGreetingMethod()).asRuntimeException()
  internal fun getKeyForGreetingInternal(request: GreetRequest, responseObserver: StreamObserver<GreetReply>) {
    // launch returns at once, so the gRPC calling thread is not held while the reply is produced
    // on this scope's dispatcher.
    launch {
      tryCatchingStatus(responseObserver) { responseObserver ->
        responseObserver.onNext(getKeyForGreeting(request))
      }
    }
  }

  open suspend fun dummy(request: Kvs.KvsMessage): Kvs.KvsMessage = throw unimplemented(KeyValueStoreGrpc.getDummyMethod()).asRuntimeException()
  internal fun dummyInternal(request: Kvs.KvsMessage, responseObserver: StreamObserver<Kvs.KvsMessage>) {
    launch {
      tryCatchingStatus(responseObserver) { responseObserver ->
        responseObserver.onNext(dummy(request))
      }
    }
  }

  override fun bindService(): ServerServiceDefinition {
    return ServerServiceDefinition.builder(KeyValueStoreGrpc.getServiceDescriptor())
        .addMethod(KeyValueStoreGrpc.getGetKeyForGreetingMethod(), ServerCalls.asyncUnaryCall(MethodHandlers<GreetRequest, GreetReply>(this, METHODID_GET_KEY_FOR_GREETING)))
        .addMethod(KeyValueStoreGrpc.getDummyMethod(), ServerCalls.asyncUnaryCall(MethodHandlers<Kvs.KvsMessage, Kvs.KvsMessage>(this, METHODID_DUMMY)))
        .build()
  }

  @Suppress("UNCHECKED_CAST")
  private class MethodHandlers<Req, Resp>(
    private val serviceImpl: KeyValueStoreImplBase,
    private val methodId: Int
  ) : ServerCalls.UnaryMethod<Req, Resp>,
      ServerCalls.ServerStreamingMethod<Req, Resp>,
      ServerCalls.ClientStreamingMethod<Req, Resp>,
      ServerCalls.BidiStreamingMethod<Req, Resp> {
    override fun invoke(request: Req, responseObserver: StreamObserver<Resp>) {
      when (methodId) {
        serviceImpl.METHODID_GET_KEY_FOR_GREETING -> {
          return serviceImpl.getKeyForGreetingInternal(request as GreetRequest, responseObserver as StreamObserver<GreetReply>)
        }
        serviceImpl.METHODID_DUMMY -> {
          return serviceImpl.dummyInternal(request as Kvs.KvsMessage, responseObserver as StreamObserver<Kvs.KvsMessage>)
        }
        else -> throw AssertionError()
      }
    }

    /**
     * No method id matches here, so any call reaching this overload throws AssertionError;
     * bindService registers only unary calls.
     */
    override fun invoke(responseObserver: StreamObserver<Resp>): StreamObserver<Req> {
      when (methodId) {
        else -> throw AssertionError()
      }
    }
  }

  private fun unimplemented(methodDescriptor: MethodDescriptor<*, *>): Status {
    return Status
      .UNIMPLEMENTED
      .withDescription("Method ${methodDescriptor.fullMethodName} is unimplemented")
  }

  // Status errors are passed on as they are; anything else is reported as a generic status and rethrown.
  private fun <E> handleException(t: Throwable?, responseObserver: StreamObserver<E>) {
    when (t) {
      null -> return
      is CancellationException -> handleException(t.cause, responseObserver)
      is StatusException -> responseObserver.onError(t)
      is StatusRuntimeException -> responseObserver.onError(t)
      is RuntimeException -> {
        // The client is told UNKNOWN first, then the error is rethrown so it still propagates out
        // of the launched coroutine.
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
    body: suspend (StreamObserver<E>) -> Unit
  ) {
    try {
      body(responseObserver)
    } catch (t: Throwable) {
      handleException(t, responseObserver)
      // Returning skips onCompleted, so a failed body never marks the call as successfully
      // finished.
      return
    }
    try {
      responseObserver.onCompleted()
    } catch (t: Throwable) {
      handleException(t, responseObserver)
    }
  }

}
