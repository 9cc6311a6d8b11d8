/*
 * Sends JSON requests to the cloud service over HTTPS, with limits on time, size and concurrency.
 * request hands each call to a shared two-thread pool and waits one second past the route's time
 * budget, turning timeouts, interruption and worker errors into CloudFailure codes. networkRequest
 * checks the route, method, credential and body against allowlists. It then opens the connection
 * and schedules a watchdog that disconnects it when the budget runs out, writes the body, and
 * reads a JSON reply under a shrinking read timeout. Failures leave as CloudFailure with a code
 * and, where known, the HTTP status.
 */
package bg.childcare.billing.cloud

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * The open function decides how a URL becomes a connection; the default casts openConnection, so a
 * non-HTTPS URL fails and is reported as NETWORK_UNAVAILABLE.
 */
class HttpsCloudTransport(
    private val config: CloudConfig,
    private val open: (URL) -> HttpsURLConnection = { it.openConnection() as HttpsURLConnection }
) : CloudTransport {
    override fun request(
        method: String,
        path: String,
        credential: String,
        body: JSONObject?
    ): JSONObject {
        // Drops cancelled tasks still in the queue so they do not hold any of its four slots.
        workers.purge()
        val future = try {
            workers.submit(Callable { networkRequest(method, path, credential, body) })
        } catch (_: RejectedExecutionException) {
            // The pool has two threads and a queue of four, so a seventh concurrent call is
            // rejected here.
            throw CloudFailure("NETWORK_BUSY")
        }
        return try {
            // Waits one second past the worker's own budget, for example 46 s for
            // /v1/auth/email/request, so the watchdog and deadline checks inside usually report
            // first.
            future.get(requestSeconds(path) + 1, TimeUnit.SECONDS)
        } catch (_: TimeoutException) {
            future.cancel(true)
            throw CloudFailure("NETWORK_TIMEOUT")
        } catch (_: InterruptedException) {
            future.cancel(true)
            // Restores the interrupt flag that InterruptedException cleared, so callers can still
            // see it.
            Thread.currentThread().interrupt()
            throw CloudFailure("NETWORK_CANCELLED")
        } catch (e: ExecutionException) {
            // Unwraps a CloudFailure thrown by the worker; any other cause becomes
            // NETWORK_UNAVAILABLE.
            throw e.cause as? CloudFailure ?: CloudFailure("NETWORK_UNAVAILABLE")
        }
    }

    private fun networkRequest(
        method: String,
        route: String,
        credential: String,
        body: JSONObject?
    ): JSONObject {
        if (!config.configured) throw CloudFailure("NOT_CONFIGURED")
        val anonymous = route in anonymousRoutes
        // Every route must be in the allowlist, and anonymous routes are accepted only as POST
        // with an empty credential and a body.
        if (route !in routes || method !in setOf("GET", "POST", "DELETE") ||
            (
                anonymous && !(
                    method == "POST" && credential.isEmpty() &&
                        body != null
                    )
                )
        ) {
            throw CloudFailure("INVALID_REQUEST")
        }
        // The credential goes into the Authorization header, so it must be 1 to 16384 characters
        // with no whitespace or control characters.
        if (!anonymous &&
            (credential.length !in 1..16384 || credential.any { it.isWhitespace() || it.isISOControl() })
        ) {
            throw CloudFailure("INVALID_REQUEST")
        }
        if (method == "GET" && body != null) throw CloudFailure("INVALID_REQUEST")
        val encoded = body?.toString()?.toByteArray(Charsets.UTF_8)
        // The limit is 32 KiB of UTF-8 bytes and is checked before any connection is opened.
        if (encoded != null && encoded.size > 32 * 1024) throw CloudFailure("REQUEST_TOO_LARGE")

        val start = System.nanoTime()
        val seconds = requestSeconds(route)
        val deadline = start + TimeUnit.SECONDS.toNanos(seconds)
        val connection = try {
            // trimEnd prevents a doubled slash when the base URL ends in / and the route starts
            // with /.
            open(URL(config.baseUrl.trimEnd('/') + route))
        } catch (_: Exception) {
            throw CloudFailure("NETWORK_UNAVAILABLE")
        }
        // Force-closes the connection once the overall request deadline has passed.
        val watchdogHandle = watchdog.schedule({ connection.disconnect() }, seconds, TimeUnit.SECONDS)
        return try {
            // Redirects are not followed, so a 3xx reaches the status check below and is rejected.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 8_000
            // This is the starting read timeout for the route; the read loop later lowers it to
            // the time left.
            connection.readTimeout = responseTimeoutMillis(route)
            connection.requestMethod = method
            if (!anonymous) connection.setRequestProperty("Authorization", "Bearer $credential")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            if (encoded != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setFixedLengthStreamingMode(encoded.size)
                connection.outputStream.use { it.write(encoded) }
            }
            // Reading the status sends the request and waits for the reply headers.
            val status = connection.responseCode
            if (status in 300..399) throw CloudFailure("REDIRECT_REJECTED", status)
            // responseCode is -1 when the reply is not valid HTTP, and that case ends here.
            if (status !in 200..599) throw CloudFailure("INVALID_RESPONSE")
            if (System.nanoTime() >= deadline) {
                throw CloudFailure("NETWORK_TIMEOUT")
            }
            val contentType = connection.contentType?.substringBefore(';')
                ?.trim()
                ?.lowercase(Locale.ROOT)
            // Parameters and letter case are ignored, so "Application/JSON; charset=utf-8" passes.
            if (contentType != "application/json") throw CloudFailure("INVALID_RESPONSE", status)
            // contentLengthLong is -1 when the length is unknown, so this rejects only a declared
            // oversize; the loop enforces the cap on bytes actually read.
            if (connection.contentLengthLong > 256 * 1024) {
                throw CloudFailure("RESPONSE_TOO_LARGE", status)
            }
            val output = ByteArrayOutputStream()
            (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { input ->
                    val buffer = ByteArray(4_096)
                    while (true) {
                        val remaining = TimeUnit.NANOSECONDS.toMillis(
                            deadline - System.nanoTime()
                        )
                        // Each pass recomputes the time left; with 3000 ms remaining, the next
                        // read waits at most 3000 ms, and never more than 8000.
                        if (remaining <= 0) throw CloudFailure("NETWORK_TIMEOUT")
                        connection.readTimeout = minOf(8_000, remaining.toInt().coerceAtLeast(1))
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Checked before writing, so output never holds more than 256 KiB.
                        if (output.size() + read > 256 * 1024) {
                            throw CloudFailure("RESPONSE_TOO_LARGE", status)
                        }
                        output.write(buffer, 0, read)
                    }
                }
            // The last read may finish after the deadline, so the deadline is checked once more.
            if (System.nanoTime() >= deadline) {
                throw CloudFailure("NETWORK_TIMEOUT")
            }
            val json = try {
                JSONObject(String(output.toByteArray(), Charsets.UTF_8))
            } catch (_: Exception) {
                throw CloudFailure("INVALID_RESPONSE", status)
            }
            if (status !in 200..299) {
                val error = json.optString("error")
                // Only codes shaped like upper-case identifiers of up to 64 characters are passed
                // on; anything else becomes SERVER_ERROR.
                val code = if (error.matches(Regex("[A-Z][A-Z0-9_]{0,63}"))) error else "SERVER_ERROR"
                throw CloudFailure(code, status)
            }
            json
        } catch (e: CloudFailure) {
            throw e
        } catch (_: SocketTimeoutException) {
            throw CloudFailure("NETWORK_TIMEOUT")
        } catch (_: IOException) {
            throw CloudFailure("NETWORK_UNAVAILABLE")
        } catch (_: Exception) {
            throw CloudFailure("INVALID_RESPONSE")
        } finally {
            // Cancels the watchdog and releases the connection on every exit path.
            watchdogHandle.cancel(false)
            connection.disconnect()
        }
    }

    companion object {
        /**
         * Only these paths may be requested.
         */
        private val routes = setOf(
            "/v1/account", "/v1/account/export",
            "/v1/device", "/v1/device/challenge", "/v1/device/activate",
            "/v1/device/runtime/challenge",
            "/v1/device/runtime/entitlement", "/v1/billing/google-play/verify",
            "/v1/billing/google-play/restore", "/v1/auth/email/request",
            "/v1/auth/email/verify", "/v1/auth/reviewer/login",
            "/v1/auth/logout"
        )
        /**
         * These routes are sent without an Authorization header.
         */
        private val anonymousRoutes = setOf(
            "/v1/auth/email/request", "/v1/auth/email/verify",
            "/v1/auth/reviewer/login"
        )
        /**
         * Total budget for each route in seconds, used by the worker deadline and the watchdog,
         * and plus one by the caller's wait.
         */
        private fun requestSeconds(route: String): Long = when (route) {
            "/v1/device/activate", "/v1/device/runtime/entitlement" -> 30
            "/v1/auth/email/request" -> 45
            "/v1/auth/reviewer/login" -> 30
            else -> 15
        }
        /**
         * Starting read timeout, a few seconds under each route's total budget, for example 24 s
         * of 30.
         */
        private fun responseTimeoutMillis(route: String): Int = when (route) {
            "/v1/device/activate", "/v1/device/runtime/entitlement" -> 24_000
            "/v1/auth/email/request" -> 40_000
            "/v1/auth/reviewer/login" -> 25_000
            else -> 8_000
        }
        /**
         * A single daemon thread, shared by all instances, runs the disconnect tasks.
         */
        private val watchdog = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "Childcare HTTPS timeout").apply { isDaemon = true }
        }
        /**
         * Shared by all instances: two daemon threads, a bounded queue of four, and AbortPolicy,
         * which throws RejectedExecutionException when the queue is full.
         */
        private val workers = ThreadPoolExecutor(
            2,
            2,
            0L,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(4),
            { runnable ->
                Thread(runnable, "Childcare HTTPS request")
                    .apply { isDaemon = true }
            },
            ThreadPoolExecutor.AbortPolicy()
        )
    }
}
