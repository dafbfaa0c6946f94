/*
 * Drives the coroutine service bases end to end through an in-process gRPC server and channel,
 * calling them with blocking V2 stubs. Each test subclasses GreeterImplBase or
 * KeyValueStoreImplBase anonymously and overrides only the methods it needs. serve starts the
 * server and channel and queues their shutdown in cleanup, which runs after each test.
 * Observations made inside handler coroutines run on server threads, so they reach the test thread
 * through futures and blocking queues that are read with a 5-second timeout.
 */
package io.pellavan

import io.grpc.BindableService
import io.grpc.Context
import io.grpc.Contexts
import io.grpc.ManagedChannel
import io.grpc.Metadata
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.Status
import io.grpc.StatusException
import io.grpc.StatusRuntimeException
import io.grpc.inprocess.InProcessChannelBuilder
import io.grpc.inprocess.InProcessServerBuilder
import io.pellavan.greeter.GreetReply
import io.pellavan.greeter.GreetRequest
import io.pellavan.greeter.GreeterGrpc
import io.pellavan.greeter.GreeterImplBase
import io.pellavan.kvs.KeyValueStoreGrpc
import io.pellavan.kvs.KeyValueStoreImplBase
import io.pellavan.kvs.Kvs
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

@OptIn(ExperimentalCoroutinesApi::class)
class JobsTest {
    /**
     * Every serve call appends one shutdown closure. JUnit's default per-method lifecycle gives
     * each test a fresh instance, so the list starts empty for each test.
     */
    private val cleanup = mutableListOf<() -> Unit>()

    @AfterEach
    fun shutDown() = cleanup.forEach { it() }

    /**
     * A generated unique name keeps servers from different tests apart. All given services share
     * one server, and the optional interceptor wraps every one of them. The caller does not shut
     * down the returned channel; cleanup does that.
     */
    private fun serve(vararg services: BindableService, interceptor: ServerInterceptor? = null): ManagedChannel {
        val name = InProcessServerBuilder.generateName()
        val builder = InProcessServerBuilder.forName(name)
        services.forEach { builder.addService(it) }
        interceptor?.let { builder.intercept(it) }
        val server = builder.build().start()
        val channel = InProcessChannelBuilder.forName(name).build()
        // shutdownNow does not wait for calls in flight, so a test that leaves a stream open
        // cannot hang the teardown.
        cleanup += { channel.shutdownNow(); server.shutdownNow() }
        return channel
    }

    private fun request(name: String) = GreetRequest.newBuilder().setName(name).build()

    private fun reply(message: String) = GreetReply.newBuilder().setMessage(message).build()

    /**
     * Only a StatusException passes, so a StatusRuntimeException or any other throwable fails the
     * assertion. A null description means no description may be set.
     */
    private fun assertStatus(code: Status.Code, description: String?, call: () -> Unit) {
        val status = assertThrows<StatusException>(call).status
        assertEquals(code, status.code)
        assertEquals(description, status.description)
    }

    @Test
    fun greetRepliesToClient() {
        val greeter = object : GreeterImplBase() {
            override suspend fun greet(request: GreetRequest) = reply("Hello, ${request.name}")
        }
        assertEquals("Hello, Ada", GreeterGrpc.newBlockingV2Stub(serve(greeter)).greet(request("Ada")).message)
    }

    @Test
    fun greetServerStreamSendsInOrderAndStopsProducerOnCancel() {
        val producerCancelled = CompletableFuture<Boolean>()
        val greeter = object : GreeterImplBase() {
            override fun greetServerStream(request: GreetRequest) = produce {
                if (request.name == "three") {
                    for (i in 1..3) send(reply("$i"))
                    return@produce
                }
                try {
                    while (true) {
                        send(reply("more"))
                        delay(5)
                    }
                } catch (e: CancellationException) {
                    producerCancelled.complete(true)
                    throw e
                }
            }
        }
        val stub = GreeterGrpc.newBlockingV2Stub(serve(greeter))
        val three = stub.greetServerStream(request("three"))
        assertEquals(listOf("1", "2", "3"), List(3) { three.read().message })
        assertNull(three.read())

        val endless = stub.greetServerStream(request("endless"))
        // Two reads show the producer is already inside its loop before cancel is called.
        endless.read()
        endless.read()
        endless.cancel("enough", null)
        assertTrue(producerCancelled.get(5, SECONDS))
    }

    @Test
    fun greetClientStreamReadsRequestsInOrderUntilClientEnds() {
        val failure = CompletableFuture<Status.Code>()
        val greeter = object : GreeterImplBase() {
            // toList only returns once the client half-closes. A cancelled call instead makes it
            // throw StatusRuntimeException, which the catch records and rethrows.
            override suspend fun greetClientStream(requests: ReceiveChannel<GreetRequest>) =
                try {
                    reply(requests.toList().joinToString(",") { it.name })
                } catch (e: StatusRuntimeException) {
                    failure.complete(e.status.code)
                    throw e
                }
        }
        val stub = GreeterGrpc.newBlockingV2Stub(serve(greeter))
        val call = stub.greetClientStream()
        listOf("a", "b", "c").forEach { call.write(request(it)) }
        call.halfClose()
        assertEquals("a,b,c", call.read().message)

        // This call writes one request and cancels without halfClose, so the server cannot end
        // with a reply and must see CANCELLED.
        val cancelled = stub.greetClientStream()
        cancelled.write(request("a"))
        cancelled.cancel("gone", null)
        assertEquals(Status.Code.CANCELLED, failure.get(5, SECONDS))
    }

    @Test
    fun greetBidirectionalRepliesToEachRequestInOrder() {
        val greeter = object : GreeterImplBase() {
            override fun greetBidirectional(requests: ReceiveChannel<GreetRequest>) = produce {
                for (request in requests) send(reply("Hello, ${request.name}"))
            }
        }
        val call = GreeterGrpc.newBlockingV2Stub(serve(greeter)).greetBidirectional()
        // Each write waits for its own reply before the next write. This shows that replies are
        // streamed per request rather than held until the input ends.
        for (name in listOf("a", "b")) {
            call.write(request(name))
            assertEquals("Hello, $name", call.read().message)
        }
        // halfClose ends the for loop over requests, so produce completes and read returns null.
        call.halfClose()
        assertNull(call.read())
    }

    @Test
    fun keyValueStoreRepliesToClient() {
        val store = object : KeyValueStoreImplBase() {
            override suspend fun getKeyForGreeting(request: GreetRequest) = reply("key:${request.name}")
            // toBuilder keeps the key, so key "k" comes back with value "value of k".
            override suspend fun dummy(request: Kvs.KvsMessage): Kvs.KvsMessage =
                request.toBuilder().setValue("value of ${request.key}").build()
        }
        val stub = KeyValueStoreGrpc.newBlockingV2Stub(serve(store))
        assertEquals("key:Ada", stub.getKeyForGreeting(request("Ada")).message)
        val message = stub.dummy(Kvs.KvsMessage.newBuilder().setKey("k").build())
        assertEquals("value of k", message.value)
    }

    @Test
    fun methodsLeftAloneAreUnimplemented() {
        // Neither subclass overrides anything. The expected description names the full
        // service/method path.
        val channel = serve(object : GreeterImplBase() {}, object : KeyValueStoreImplBase() {})
        val greeter = GreeterGrpc.newBlockingV2Stub(channel)
        assertStatus(Status.Code.UNIMPLEMENTED, "Method io.pellavan.greeter.Greeter/Greet is unimplemented") {
            greeter.greet(request("a"))
        }
        assertStatus(Status.Code.UNIMPLEMENTED, "Method io.pellavan.greeter.Greeter/GreetBidirectional is unimplemented") {
            // A streaming call reports the failure only when it is read, not when the call is
            // created.
            greeter.greetBidirectional().read()
        }
        assertStatus(Status.Code.UNIMPLEMENTED, "Method io.pellavan.kvs.KeyValueStore/Dummy is unimplemented") {
            KeyValueStoreGrpc.newBlockingV2Stub(channel).dummy(Kvs.KvsMessage.getDefaultInstance())
        }
    }

    /**
     * Status exceptions keep their code and description. Any other Throwable reaches the client
     * with no description and is also passed, as the same instance, to the
     * CoroutineExceptionHandler given to the constructor.
     */
    @Test
    fun errorsReachClientAsStatusAndOthersAreRethrown() {
        // The handler runs on a server thread, so a blocking queue hands the throwables to the
        // test. poll with a timeout keeps a missing handler call from blocking forever.
        val rethrown = LinkedBlockingQueue<Throwable>()
        val handler = CoroutineExceptionHandler { _, t -> rethrown += t }
        val illegal = IllegalStateException("secret")
        val error = Error("secret")
        val greeter = object : GreeterImplBase(handler) {
            override suspend fun greet(request: GreetRequest): GreetReply = throw when (request.name) {
                "status" -> StatusException(Status.NOT_FOUND.withDescription("no Ada"))
                "runtime" -> StatusRuntimeException(Status.ALREADY_EXISTS.withDescription("Ada again"))
                "illegal" -> illegal
                else -> error
            }
        }
        val store = object : KeyValueStoreImplBase(handler) {
            override suspend fun dummy(request: Kvs.KvsMessage): Kvs.KvsMessage = throw when (request.key) {
                "status" -> StatusException(Status.NOT_FOUND.withDescription("no key"))
                else -> illegal
            }
        }
        val channel = serve(greeter, store)
        val stub = GreeterGrpc.newBlockingV2Stub(channel)
        assertStatus(Status.Code.NOT_FOUND, "no Ada") { stub.greet(request("status")) }
        assertStatus(Status.Code.ALREADY_EXISTS, "Ada again") { stub.greet(request("runtime")) }
        // IllegalStateException maps to UNKNOWN and Error to INTERNAL. In both cases the "secret"
        // message stays out of the status.
        assertStatus(Status.Code.UNKNOWN, null) { stub.greet(request("illegal")) }
        assertSame(illegal, rethrown.poll(5, SECONDS))
        assertStatus(Status.Code.INTERNAL, null) { stub.greet(request("error")) }
        assertSame(error, rethrown.poll(5, SECONDS))

        val kvs = KeyValueStoreGrpc.newBlockingV2Stub(channel)
        assertStatus(Status.Code.NOT_FOUND, "no key") { kvs.dummy(Kvs.KvsMessage.newBuilder().setKey("status").build()) }
        // The default message's key is not "status", so dummy takes the else branch and throws
        // illegal.
        assertStatus(Status.Code.UNKNOWN, null) { kvs.dummy(Kvs.KvsMessage.getDefaultInstance()) }
        assertSame(illegal, rethrown.poll(5, SECONDS))
    }

    @Test
    fun handlersSeeCallContextAndConstructorContext() {
        // The interceptor attaches tenant only to the call's gRPC Context. Neither handler
        // receives it as a parameter.
        val tenant = Context.key<String>("tenant")
        val interceptor = object : ServerInterceptor {
            override fun <ReqT, RespT> interceptCall(
                call: ServerCall<ReqT, RespT>,
                headers: Metadata,
                next: ServerCallHandler<ReqT, RespT>
            ) = Contexts.interceptCall(Context.current().withValue(tenant, "tenant-7"), call, headers, next)
        }
        // The single thread is named "handlers" so the reply can show where greet ran. use closes
        // the dispatcher and its executor at the end.
        Executors.newSingleThreadExecutor { Thread(it, "handlers") }.asCoroutineDispatcher().use { dispatcher ->
            val greeter = object : GreeterImplBase(dispatcher + CoroutineName("greeter")) {
                override suspend fun greet(request: GreetRequest): GreetReply {
                    // delay makes the handler suspend and resume, so tenant.get() reads the
                    // Context after a resume rather than only on the first thread.
                    delay(10)
                    val name = currentCoroutineContext()[CoroutineName]?.name
                    return reply("${tenant.get()} $name ${Thread.currentThread().name}")
                }
            }
            val store = object : KeyValueStoreImplBase(dispatcher) {
                override suspend fun getKeyForGreeting(request: GreetRequest): GreetReply {
                    delay(10)
                    return reply("${tenant.get()}")
                }
            }
            val channel = serve(greeter, store, interceptor = interceptor)
            val message = GreeterGrpc.newBlockingV2Stub(channel).greet(request("a")).message
            // startsWith allows a suffix on the thread name, such as the coroutine name that
            // kotlinx.coroutines debug mode appends.
            assertTrue(message.startsWith("tenant-7 greeter handlers"), message)
            // The store gets only the dispatcher, with no CoroutineName, and must still see the
            // interceptor's tenant.
            assertEquals("tenant-7", KeyValueStoreGrpc.newBlockingV2Stub(channel).getKeyForGreeting(request("a")).message)
        }
    }
}
