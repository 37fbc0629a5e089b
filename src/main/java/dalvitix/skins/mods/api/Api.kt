/*
 * Retrofit declaration of a GET that returns ResponseApi, filtered by platform, bundle id and app
 * version query parameters.
 */
package dalvitix.skins.mods.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface Api {
    @GET("cross-promo/api/app")
     suspend fun getAdsConfig(
        @Query("platform") platform: String,
        @Query("bundle_id") bundle: String,
        @Query("app_version") app_version: String
    ): Response<ResponseApi>
}
