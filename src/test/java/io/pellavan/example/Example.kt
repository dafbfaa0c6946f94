/*
 * Runnable demo that starts a Netty server on a free loopback port with both example services,
 * connects a plaintext channel to it, calls each method once through blocking V2 stubs and prints
 * the replies. Names come from the program arguments, with "world" as the fallback. The channel
 * and the server are shut down even when a call fails.
 */
package io.pellavan.example

import io.grpc.Grpc
import io.grpc.InsecureChannelCredentials
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.BlockingClientCall
import io.pellavan.greeter.GreetReply
import io.pellavan.greeter.GreetRequest
import io.pellavan.greeter.GreeterGrpc
import io.pellavan.greeter.GreeterImplBase
import io.pellavan.kvs.KeyValueStoreGrpc
import io.pellavan.kvs.KeyValueStoreImplBase
import io.pellavan.kvs.Kvs
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.channels.toList

fun reply(message: String): GreetReply = GreetReply.newBuilder().setMessage(message).build()

@OptIn(ExperimentalCoroutinesApi::class)
class ExampleGreeter : GreeterImplBase() {
    override suspend fun greet(request: GreetRequest) = reply("Hello, ${request.name}")

    // The producer sends two replies and returns, which ends the stream for the client.
    override fun greetServerStream(request: GreetRequest) = produce {
        send(reply("Hello, ${request.name}"))
        send(reply("Goodbye, ${request.name}"))
    }

    // Waits for the client's halfClose, then joins all the names: a and b give "Hello, a and b".
    override suspend fun greetClientStream(requests: ReceiveChannel<GreetRequest>) =
        reply("Hello, " + requests.toList().joinToString(" and ") { it.name })

    override fun greetBidirectional(requests: ReceiveChannel<GreetRequest>) = produce {
        for (request in requests) send(reply("Hello, ${request.name}"))
    }
}

class ExampleStore : KeyValueStoreImplBase() {
    override suspend fun getKeyForGreeting(request: GreetRequest) = reply("greeting/${request.name}")

    /**
     * Echoes the message unchanged, so main prints the key and value it sent.
     */
    override suspend fun dummy(request: Kvs.KvsMessage): Kvs.KvsMessage = request
}

fun printAll(method: String, call: BlockingClientCall<*, GreetReply>) {
    // A null read means the stream has ended; the elvis return then leaves the loop.
    while (true) println("$method: ${(call.read() ?: return).message}")
}

fun sendAll(method: String, call: BlockingClientCall<GreetRequest, GreetReply>, requests: List<GreetRequest>) {
    requests.forEach { call.write(it) }
    // Without halfClose, the client stream's toList and the bidirectional for loop would wait for
    // more requests forever. For the bidirectional call, replies wait on the channel until the
    // reads start.
    call.halfClose()
    printAll(method, call)
}

fun main(args: Array<String>) {
    // The fallback keeps names non-empty, so requests[0] and names[0] below always exist.
    val names = args.toList().ifEmpty { listOf("world") }
    val requests = names.map { GreetRequest.newBuilder().setName(it).build() }
    // Port 0 lets the system choose a free port; server.port then reports the port actually bound.
    val server = NettyServerBuilder.forAddress(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        .addService(ExampleGreeter())
        .addService(ExampleStore())
        .build()
        .start()
    val channel = Grpc.newChannelBuilderForAddress("localhost", server.port, InsecureChannelCredentials.create()).build()
    try {
        val greeter = GreeterGrpc.newBlockingV2Stub(channel)
        println("Greet: ${greeter.greet(requests[0]).message}")
        printAll("GreetServerStream", greeter.greetServerStream(requests[0]))
        sendAll("GreetClientStream", greeter.greetClientStream(), requests)
        sendAll("GreetBidirectional", greeter.greetBidirectional(), requests)
        val store = KeyValueStoreGrpc.newBlockingV2Stub(channel)
        println("GetKeyForGreeting: ${store.getKeyForGreeting(requests[0]).message}")
        val message = store.dummy(Kvs.KvsMessage.newBuilder().setKey(names[0]).setValue("value").build())
        println("Dummy: ${message.key} = ${message.value}")
    } finally {
        channel.shutdownNow()
        server.shutdownNow()
    }
}
