/*
 * Runs a JDK HttpServer on a free loopback port that answers from a queue and records every
 * Authorization header. The tests check that safeNetworkCall maps each kind of failure to a
 * NetworkException subtype and lets cancellation through. They also check when AuthInterceptor
 * adds a bearer header and that RetryInterceptor repeats a failed request. Answers and headers are
 * shared between the server thread and the test, so both are concurrent queues.
 */
package com.obnetor.xfanmanga

import com.obnetor.xfanmanga.data.network.InMemoryTokenProvider
import com.obnetor.xfanmanga.data.network.NetworkException
import com.obnetor.xfanmanga.data.network.NetworkModule
import com.obnetor.xfanmanga.data.network.NetworkResult
import com.obnetor.xfanmanga.data.network.interceptor.AuthInterceptor
import com.obnetor.xfanmanga.data.network.interceptor.RetryInterceptor
import com.obnetor.xfanmanga.data.network.safeNetworkCall
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** safeNetworkCall's error mapping and the interceptors, against a tiny server on 127.0.0.1. */
class NetworkRulesTest {
    /** Answers queued (status, body) pairs in turn, then 200 "{}"; keeps each request's Authorization. */
    private val answers = ConcurrentLinkedQueue<Pair<Int, String>>()
    /**
     * A missing header is stored as "", so requests without Authorization still show up in order.
     */
    private val authHeaders = ConcurrentLinkedQueue<String>()
    /**
     * Port 0 lets the OS choose a free port. A backlog of 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            authHeaders.add(ex.requestHeaders.getFirst("Authorization") ?: "")
            // When the queue is empty, poll returns null and the answer falls back to 200 "{}".
            val (code, body) = answers.poll() ?: (200 to "{}")
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            // The length is taken from the UTF-8 bytes, not from the string's character count.
            // Closing the body ends the exchange.
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * Retrofit needs a base URL that ends in "/".
     */
    private val url = "http://127.0.0.1:${server.address.port}/api/"

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty(NetworkModule.BASE_URL_PROPERTY)
    }

    /** Fetches a manga detail through the app's Retrofit setup from [baseUrl]. */
    private fun detail(baseUrl: String = url): NetworkResult<*> {
        // Each call builds a new Retrofit after setting the property, so one call can use a
        // different base URL, such as a closed port.
        System.setProperty(NetworkModule.BASE_URL_PROPERTY, baseUrl)
        val service = NetworkModule.createMangaService(NetworkModule.provideRetrofit(OkHttpClient()))
        return runBlocking { safeNetworkCall { service.getMangaDetail("m1") } }
    }

    private fun error(result: NetworkResult<*>) = (result as NetworkResult.Error).exception

    @Test
    fun safeNetworkCallMapsFailures() {
        // Maps 404 to ClientError, 500 to ServerError, and a 200 with a non-JSON body to
        // ParseError.
        answers.add(404 to """{"error":{"status":404}}""")
        assertEquals(404, (error(detail()) as NetworkException.ClientError).code)
        answers.add(500 to "{}")
        assertEquals(500, (error(detail()) as NetworkException.ServerError).code)
        answers.add(200 to "<html>not json</html>")
        assertTrue(error(detail()) is NetworkException.ParseError)
        // The socket takes a free port and closes it at once, so nothing listens there and the
        // connection fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertTrue(error(detail("http://127.0.0.1:$closedPort/api/")) is NetworkException.ConnectionError)
        // The queue is now empty, so the default 200 "{}" must parse as a success.
        assertTrue(detail() is NetworkResult.Success)

        // Cancellation must be rethrown, not turned into a NetworkResult.Error.
        assertThrows(CancellationException::class.java) {
            runBlocking { safeNetworkCall { throw CancellationException("cancelled") } }
        }
    }

    private fun get(client: OkHttpClient) =
        client.newCall(Request.Builder().url(url + "mangas").build()).execute().use { it.code }

    @Test
    fun authInterceptorAddsBearerOnlyWithToken() {
        // The token goes from "abc" to " " to null. The expected headers are "Bearer abc", "" and
        // "", so a blank token sends no header.
        val tokens = InMemoryTokenProvider("abc")
        val client = OkHttpClient.Builder().addInterceptor(AuthInterceptor(tokens)).build()
        get(client)
        tokens.updateToken(" ")
        get(client)
        tokens.updateToken(null)
        get(client)
        assertEquals(listOf("Bearer abc", "", ""), authHeaders.toList())
    }

    @Test
    fun retryInterceptorRetriesFailedAttempt() {
        answers.add(503 to "{}")
        // One queued 503 is followed by the default 200. The 1 ms delay keeps the retry quick, and
        // two recorded requests show exactly one retry.
        val client = OkHttpClient.Builder().addInterceptor(RetryInterceptor(delayMillis = 1)).build()
        assertEquals(200, get(client))
        assertEquals(2, authHeaders.size)
    }
}
