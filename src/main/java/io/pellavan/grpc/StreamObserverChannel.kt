package io.pellavan.grpc

import io.grpc.stub.StreamObserver
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * The StreamObserver that gRPC feeds a client's requests into, read as a ReceiveChannel. onNext
 * buffers without blocking; onCompleted ends the channel and onError closes it with that error.
 */
class StreamObserverChannel<T> private constructor(private val channel: Channel<T>) :
    ReceiveChannel<T> by channel, StreamObserver<T> {

    constructor() : this(Channel(Channel.UNLIMITED))

    override fun onNext(value: T) {
        channel.trySend(value)
    }

    override fun onCompleted() {
        channel.close()
    }

    override fun onError(t: Throwable) {
        channel.close(t)
    }
}
