/*
 * Tests NetworkManager against a local JDK HttpServer on a free port. Each test sets the status,
 * answer and headers the server returns, runs a request, and checks what the server received and
 * what the callbacks got. Requests go through doRequestOnSameThread, which finishes before
 * returning, or through doRequest, awaited with a latch. The cases cover POST and GET encoding,
 * 429 rate limiting, server errors, retries on a refused connection, and InstabugNetworkJob's
 * retrying job.
 */
package com.instabug.library.networkv2

import com.instabug.library.InstabugNetworkJob
import com.instabug.library.networkv2.request.AppTokenProvider
import com.instabug.library.networkv2.request.Request
import com.instabug.library.networkv2.request.RequestParameter
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {

    private lateinit var server: HttpServer
    /**
     * Written on the server's thread and read by the test; the handler adds to it while holding a
     * lock on the list.
     */
    private val received = mutableListOf<String>()
    /**
     * Status, answer body and extra response headers; a test sets them before sending its request.
     */
    private var status = 200
    private var answer = """{"id":"token-1"}"""
    private val headers = mutableMapOf<String, String>()

    @Before
    fun startServer() {
        // Port 0 lets the OS pick a free port, which is read back from server.address to build the
        // base URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(received) {
                // Each request is recorded as one string of method, URI, IBG-APP-TOKEN header
                // (null when absent) and body, and is compared whole.
                received += "${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestHeaders.getFirst("IBG-APP-TOKEN")} $body"
            }
            headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            val bytes = answer.toByteArray()
            // The content length is the answer's byte count, and closing the body stream ends the
            // exchange.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        NetworkManager.setBaseUrl("http://127.0.0.1:${server.address.port}/")
    }

    @After
    fun stopServer() {
        server.stop(0)
        // Moves the base URL off the stopped server's port.
        NetworkManager.setBaseUrl("http://127.0.0.1:1")
    }

    /**
     * Keeps whatever the callbacks pass. done counts down on success or failure but not on a
     * retry, so waiting on it waits for the final outcome.
     */
    private class Recorder : Request.Callbacks<RequestResponse, Throwable> {
        val done = CountDownLatch(1)
        var response: RequestResponse? = null
        var error: Throwable? = null
        val retries = mutableListOf<Throwable>()
        override fun onSucceeded(response: RequestResponse?) { this.response = response; done.countDown() }
        override fun onFailed(error: Throwable?) { this.error = error; done.countDown() }
        override fun onRetrying(throwable: Throwable) { retries += throwable }
    }

    @Test
    fun postSendsJsonBodyAndTokenAndHandsBackTheAnswer() {
        val request = Request.Builder()
            .method("POST")
            .endpoint("/crashes")
            .tokenProvider(object : AppTokenProvider { override fun getAppToken() = "app-token" })
            .setRequestBodyJsonObject(JSONObject().put("title", "boom"))
            .addParameter(RequestParameter("push_token", "p1"))
            .build()
        val recorder = Recorder()
        NetworkManager().doRequestOnSameThread(1, request, recorder)

        // A POST's parameters are merged into the JSON body after the body's own fields.
        assertEquals(listOf("""POST /crashes app-token {"title":"boom","push_token":"p1"}"""), received)
        assertEquals(200, recorder.response!!.responseCode)
        assertEquals("""{"id":"token-1"}""", recorder.response!!.responseBody)
    }

    @Test
    fun getRunsOnTheFeatureThreadWithParametersInTheQuery() {
        val request = Request.Builder().method("GET").endpoint("/application_categories")
            .addParameter(RequestParameter("locale", "en US")).build()
        val recorder = Recorder()
        // doRequest runs on another thread, so the test waits up to 10 s for a callback.
        NetworkManager().doRequest("CORE", 1, request, recorder)

        assertTrue(recorder.done.await(10, TimeUnit.SECONDS))
        // For a GET the parameter goes into the query with its space encoded as +; there is no
        // token header and no body.
        assertEquals(listOf("GET /application_categories?locale=en+US null "), received)
        assertEquals(200, recorder.response!!.responseCode)
    }

    @Test
    fun tooManyRequestsFailsAsRateLimitedWithTheServersPeriod() {
        status = 429
        answer = """{"period":60}"""
        val recorder = Recorder()
        NetworkManager().doRequestOnSameThread(1, Request.Builder().method("POST").endpoint("/bugs").build(), recorder)
        // With a 429, the period comes from the answer's JSON period field.
        assertEquals(60, (recorder.error as RateLimitedException).period)

        answer = ""
        // With an empty body, the Retry-After header supplies the period instead.
        headers["Retry-After"] = "30"
        val second = Recorder()
        NetworkManager().doRequestOnSameThread(1, Request.Builder().method("POST").endpoint("/bugs").build(), second)
        assertEquals(30, (second.error as RateLimitedException).period)
    }

    @Test
    fun serverErrorFailsWithTheCode() {
        status = 500
        val recorder = Recorder()
        NetworkManager().doRequestOnSameThread(1, Request.Builder().endpoint("/features").build(), recorder)
        // A 500 fails with an error that is not a RateLimitedException, and its message holds the
        // code.
        assertTrue(recorder.error !is RateLimitedException && recorder.error!!.message!!.contains("500"))
    }

    @Test
    fun refusedConnectionFailsAfterRetries() {
        // Stopping the server before the request makes every attempt fail to connect.
        server.stop(0)
        val recorder = Recorder()
        // This overload takes an extra boolean; with true, two retries are reported before the
        // IOException.
        NetworkManager().doRequestOnSameThread(1, Request.Builder().method("POST").endpoint("/crashes").build(), true, recorder)
        assertTrue(recorder.error is IOException)
        assertEquals(2, recorder.retries.size)
    }

    @Test
    fun retryingJobHandsTheErrorOverAfterItsLastAttempt() {
        val failed = CountDownLatch(1)
        var runs = 0
        var error: Throwable? = null
        // An anonymous job whose work throws on every run.
        object : InstabugNetworkJob() {
            override fun start() = enqueueRetryingJob("test-job", { runs++; throw IllegalStateException("down") }) {
                error = it
                failed.countDown()
            }
        }.start()
        assertTrue(failed.await(10, TimeUnit.SECONDS))
        // Three runs in all, after which the error handler receives the last exception.
        assertEquals(3, runs)
        assertEquals("down", error!!.message)
    }
}
