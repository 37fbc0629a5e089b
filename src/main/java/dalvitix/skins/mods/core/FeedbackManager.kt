/*
 * Builds a feedback report about a content item and sends it through ApiService, returning that
 * call's Boolean result. sendFeedback looks up the game version when the caller passes none. build
 * then gathers device data: the DRM-based id, the AppMetrica id, OS release, package name,
 * manufacturer and model. It suspends until AppMetrica answers the id request.
 */
package dalvitix.skins.mods.core

import android.content.Context
import android.os.Build
import dalvitix.skins.mods.api.ApiService
import dalvitix.skins.mods.api.FeedbackRequest

object FeedbackManager {
    const val ERROR_CODE_DOWNLOAD = 1
    const val ERROR_CODE_CONTENT = 2
    /**
     * Callers pass one of these as errorCode, and it goes into the request unchanged.
     */
    const val ERROR_CODE_OTHER = Int.MIN_VALUE
    const val ERROR_CODE_ERROR = 4

    suspend fun sendFeedback(
        context: Context,
        minecraftVersion: String?,
        category: String,
        contentId: String,
        errorCode: Int, errorText: String?
    ): Boolean {
        // isNullOrEmpty, so an empty string also triggers the lookup, not only null.
        val versionString = if (minecraftVersion.isNullOrEmpty())
            MinecraftVersionFetcher().getVersion(context)
        else
            minecraftVersion

        val request = build(context, versionString, category, contentId, errorCode, errorText)
        return ApiService.sendFeedback(request)
    }

    suspend fun build(
        context: Context,
        minecraftVersion: String?,
        category: String,
        contentId: String,
        errorCode: Int, errorText: String?
    ): FeedbackRequest {

        // deviceId is "" when the DRM query fails and yandexId is null when AppMetrica reports an
        // error; both are sent as they are.
        val deviceId = DeviceIdFetcher(context).getDeviceId()
        val yandexId = MetricaDeviceIdFetcher().fetch()
        val osVersion = Build.VERSION.RELEASE
        val appCode = context.packageName
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // subscribed is always sent as false, and appVersion as the fixed string "3.5.5".
        val isSubscribed = false
        val appVersion = "3.5.5"

        return FeedbackRequest(
            platform = "android",
            os = osVersion,
            app = appCode,
            appVersion = appVersion,
            manufacturer = manufacturer,
            deviceModel = model,
            deviceId = deviceId,
            appMetricaDeviceId = yandexId,
            minecraftVersion = minecraftVersion,
            category = category,
            contentId = contentId,
            errorCode = errorCode,
            errorText = errorText,
            subscribed = isSubscribed,
        )
    }
}
