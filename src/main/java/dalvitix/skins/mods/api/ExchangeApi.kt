/*
 * Retrofit interface that ApiService instantiates. It declares a GET for ads flags, decoded into
 * AdsResponse, and a POST for feedback. The POST sends every field as a query parameter, has no
 * request body and expects no content back.
 */
package dalvitix.skins.mods.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ExchangeApi {
    @GET("mcmultiapp/ads")
    suspend fun getAdsConfig(
        @Query("bundle_id") bundle: String,
    ): Response<AdsResponse>

    /**
     * The leading slash resolves this path from the host root, ignoring any path in the base URL;
     * nullable parameters that are null are left out of the query.
     */
    @POST("/mcmultiapp/feedback")
    suspend fun sendFeedback(
        @Query("platform") platform: String,
        @Query("os") os: String,
        @Query("app") app: String,
        @Query("app_version") appVersion: String,
        @Query("device_manufacturer") manufacturer: String,
        @Query("device_model") deviceModel: String,
        @Query("device_id") deviceId: String?,
        @Query("appmetrica_device_id") appMetricaDeviceId: String?,
        @Query("minecraft_version") minecraftVersion: String?,
        @Query("category") category: String,
        @Query("content_id") contentId: String,
        @Query("error_code") errorCode: Int,
        @Query("error_text") errorText: String?,
        @Query("subscribed") subscribed: Boolean
    ): Response<Unit>
}
