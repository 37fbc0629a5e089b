/*
 * Runs typed Request objects and reports results through each request's handler. load first looks
 * for a result stored under the exact URL by mock; otherwise it runs innerLoad on an IO coroutine
 * scope. innerLoad executes an OkHttp call synchronously and gets a progress state from the
 * request's factory. It passes the X-Content-Size total to onHead, then parses the body stream
 * under a file name taken from Content-disposition or a random UUID. Failures go to onError with
 * one of the ERROR_KEY strings.
 */
package dalvitix.skins.mods.api

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import dalvitix.skins.mods.fail

import okhttp3.OkHttpClient
import okhttp3.internal.toLongOrDefault

import timber.log.Timber

object NetworkUtil {
    /**
     * These strings are the first argument of handler.onError, so callers can tell kinds of
     * failure apart.
     */
    const val ERROR_KEY_ERROR_COUROUTINE = "coroutine"
    const val ERROR_KEY_TIMEOUT = "timeout"
    const val ERROR_KEY_NO_INTERNET = "unreachable"
    const val ERROR_KEY_UNKNOWN_ERROR = "unknown"
    const val ERROR_KEY_IO_EXCEPTION = "io"
    const val ERROR_KEY_NULL_BODY = "null_body"
    const val ERROR_KEY_500 = "500"

    private val mockObject = HashMap<String, Any>()
    /**
     * All loads share one client with 60-second timeouts, and an expired timeout ends in
     * ERROR_KEY_TIMEOUT.
     */
    private val client = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

    /**
     * innerLoad runs here, so its handler callbacks come from an IO thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    @Suppress("unused")
    fun mock(url: String, result: Any) {
        // A later call with the same URL replaces the earlier result.
        mockObject[url] = result
    }

    fun <T> load(request: Request<T>) {
        try {
            val result = mockObject[request.url]
            // A mocked result reaches onComplete at once on the caller's thread, with no onHead
            // call.
            if (result != null) {
                @Suppress("UNCHECKED_CAST")
                request.handler.onComplete(result as T)
            } else {
                scope.launch {
                    innerLoad(request)
                }
            }
        } catch (e: Throwable) {
            // Only throws from the mock path or from launching arrive here, since innerLoad
            // catches its own.
            fail(e)
            request.handler.onError(ERROR_KEY_ERROR_COUROUTINE, e)
        }
    }

    private fun <T> innerLoad(request: Request<T>) {
        val okHttpRequest = okhttp3.Request.Builder()
                .url(request.url)
                .method(request.method, null)
                .build()

        try {
            val response = client.newCall(okHttpRequest).execute()
            response.use {
                // The state and onHead come before the body and status checks, so a failed
                // response still gets onHead.
                val state = request.factory.prepare()
                val totalSizeValue = response.headers["X-Content-Size"]
                // A header of "2048" gives 2048, while a missing or non-numeric header gives -1.
                state.setTotal(if (totalSizeValue != null) totalSizeValue.toLongOrDefault(-1L) else -1L)
                request.handler.onHead(state)

                val body = response.body
                val stream = body?.byteStream()
                if (stream == null) {
                    request.handler.onError(ERROR_KEY_NULL_BODY, NullPointerException("null body"))
                    Timber.e("error load $request with null body")
                    return
                }

                if (!response.isSuccessful) {
                    request.handler.onError(ERROR_KEY_500, IllegalStateException("request failed"))
                    Timber.e("error load $request with null body")
                    return
                }

                val header = response.header("Content-disposition")
                // A missing header gives -1, so a UUID becomes the name.
                val filenameStartPosition = header?.indexOf("filename=") ?: -1
                // skips `filename=`, stops at a following parameter and drops the quotes
                val fileName = if (filenameStartPosition > 0) header!!.substring(
                        filenameStartPosition + 9).substringBefore(';').trim().trim('"') else UUID.randomUUID().toString()

                // The factory reads the stream while use still keeps the response open.
                val parseResult = request.factory.parse(stream, state, fileName)
                request.handler.onComplete(parseResult)
            }
        } catch (e: UnknownHostException) {
            Timber.e("error load $request with $e")
            request.handler.onError(ERROR_KEY_NO_INTERNET, e)
        } catch (e: SocketTimeoutException) {
            Timber.e("error load $request with $e")
            request.handler.onError(ERROR_KEY_TIMEOUT, e)
        } catch (e: IOException) {
            Timber.e("error load $request with $e")
            request.handler.onError(ERROR_KEY_IO_EXCEPTION, e)
        } catch (e: Throwable) {
            Timber.e("error load $request with $e")
            request.handler.onError(ERROR_KEY_UNKNOWN_ERROR, e)
        }
    }
}
