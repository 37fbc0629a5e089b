/*
 * Wraps ExchangeApi calls on the IO dispatcher and turns every failure into null or false instead
 * of throwing. The Retrofit proxy is built once, when the object is first used, with Gson decoding
 * and the client from httpClient.
 */
package dalvitix.skins.mods.api

import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

object ApiService {
    private val url = address("https://m.skins-backend.example/")
    private val gson = GsonBuilder()
        .create()

    internal val retrofit = Retrofit.Builder()
        .baseUrl(url)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .client(httpClient())
        .build()
        .create(ExchangeApi::class.java)

    /**
     * Returns null on a non-2xx status or on any exception; a 2xx response with no body also
     * yields null.
     */
    suspend fun getAdsConfig(): AdsResponse? = withContext(Dispatchers.IO) {
        try {
            val response = retrofit.getAdsConfig(
                bundle = "dalvitix.skins.mods"
            )

            if (response.isSuccessful) {
                val body = response.body()
                Timber.d("request success; needShowAds: $body")
                body
            } else {
                Timber.d("request not success; needShowAds: true")
                null
            }

        } catch (e: Throwable) {
            Timber.d("request not success; exception; needShowAds: true")
            null
        }
    }

    /**
     * Returns true only for a 2xx status; each FeedbackRequest field is sent as a query parameter.
     */
    suspend fun sendFeedback(request: FeedbackRequest) = withContext(Dispatchers.IO) {
        try {
            val response = retrofit.sendFeedback(
                platform = request.platform,
                os = request.os,
                app = request.app,
                appVersion = request.appVersion,
                manufacturer = request.manufacturer,
                deviceModel = request.deviceModel,
                deviceId = request.deviceId,
                appMetricaDeviceId = request.appMetricaDeviceId,
                minecraftVersion = request.minecraftVersion,
                category = request.category,
                contentId = request.contentId,
                errorCode = request.errorCode,
                errorText = request.errorText,
                subscribed = request.subscribed
            )

            response.isSuccessful
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Logs full request and response bodies and allows one minute to connect; other timeouts keep
     * OkHttp's defaults.
     */
    private fun httpClient() = OkHttpClient.Builder().run {
        addInterceptor(HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        })
        connectTimeout(1, TimeUnit.MINUTES)
        build()
    }
}
