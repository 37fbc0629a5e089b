/*
 * Fetches a remote app config over HTTP and maps the JSON into ResponseApi. The singleton builds
 * Gson first, then the Retrofit Api proxy on a logging OkHttp client, once on first access.
 * getAdsConfig runs the call on the IO dispatcher and turns every failure into null.
 */
package dalvitix.skins.mods.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

object NewApiService {

    /**
     * Must stay above retrofit: object properties initialize in order, so moving this below would
     * give the converter a null Gson.
     */
    private val gson: Gson = GsonBuilder().create()

    val url = address("https://cp.example")

    private val retrofit: Api = Retrofit.Builder()
        .baseUrl(url)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .client(getHttpClient())
        .build()
        .create(Api::class.java)


    suspend fun getAdsConfig(): ResponseApi? {
        return withContext(Dispatchers.IO) {
            try {


                val response: Response<ResponseApi> =
                     retrofit.getAdsConfig("android", "dalvitix.skins.mods", "3.5.5")



                // A 2xx reply can still have a null body, so the result may be null even here.
                if (response.isSuccessful) {

                    val responseNewApi = response.body()

                    Timber.d("request success; needShowAds: $responseNewApi")
                    Timber.d("NewApi url: $url")
                    return@withContext responseNewApi

                } else {

                    Timber.d("request not success; needShowAds: true")
                    return@withContext null

                }
            } catch (e: Throwable) {

                // Network errors, timeouts and JSON conversion failures all end here and return
                // null.
                Timber.d("request not success; exception; needShowAds: true")
                return@withContext null

            }
        }
    }


    private fun getHttpClient(): OkHttpClient {
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        return OkHttpClient.Builder()
            .addInterceptor(httpLoggingInterceptor)
            .connectTimeout(1, TimeUnit.MINUTES)
            .build()
    }

}
