/*
 * Fetches cross-promotion offers from a remote endpoint through Retrofit with Gson over OkHttp.
 * Each request is tagged with the app's package name, the default locale, a device id, and fixed
 * version and platform strings. The Retrofit proxy is built once, when the object is first used,
 * on the client from getHttpClient. getOffers runs the call on the IO dispatcher and turns any
 * exception into an empty list, so callers get either offers or nothing. Offer is Parcelable, so
 * fetched offers can be passed in a Bundle.
 */
package dalvitix.skins.mods.ui.dialogs

import android.content.Context
import android.os.Parcelable
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.parcelize.Parcelize
import dalvitix.skins.mods.api.address
import dalvitix.skins.mods.core.MetricaDeviceIdFetcher
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

object CrossPromoService {
    private val url = address("https://cp.crosspromo.example")
    private val gson = GsonBuilder().create()

    private val retrofit: CrossPromoAPI = Retrofit.Builder()
        .baseUrl(url)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .client(getHttpClient())
        .build()
        .create(CrossPromoAPI::class.java)

    // Any failure (device id lookup or request) yields an empty list
    suspend fun getOffers(context: Context): List<Offer> = withContext(Dispatchers.IO) {
        runCatching {
            // A null device id is sent as an empty string rather than skipping the request.
            val deviceId = MetricaDeviceIdFetcher().fetch()
            retrofit.getOffers(
                context.packageName,
                locale = Locale.getDefault().toString(),
                deviceId ?: "",
                "3.5.5",
                "android"
            )
        }.getOrElse {
            // Callers cannot tell a failed request from a server that returned no offers.
            emptyList()
        }

    }

    /**
     * Parcelize generates the Parcelable code, and each SerializedName maps a snake_case JSON key
     * onto its property.
     */
    @Parcelize
    data class Offer(
        @SerializedName("app_name") val appName: String,
        @SerializedName("button_url") val buttonUrl: String,
        @SerializedName("id") val id: Long,
        @SerializedName("banner_image") val bannerImage: String,
        @SerializedName("button_text") val buttonText: String,
        @SerializedName("banner_description") val bannerDescription: String,
        @SerializedName("analytics_name") val analyticsName: String,
    ) : Parcelable

    private fun getHttpClient(): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor()
        // BODY logs full request and response bodies, headers included.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        // Only the connect timeout is raised to one minute; read and write timeouts keep OkHttp's
        // defaults.
        return OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .connectTimeout(1, TimeUnit.MINUTES)
            .build()
    }

    interface CrossPromoAPI {
        /**
         * The path is resolved against the base URL, and each Query argument becomes one
         * query-string parameter under the name given.
         */
        @GET("cross-promo/api/offers")
        suspend fun getOffers(
            @Query("bundle_id") bundleId: String,
            @Query("locale") locale: String,
            @Query("appmetrica_device_id") appMetricaDeviceId: String,
            @Query("app_vesion") appVersion: String,
            @Query("platform") platform: String,
        ): List<Offer>
    }
}
