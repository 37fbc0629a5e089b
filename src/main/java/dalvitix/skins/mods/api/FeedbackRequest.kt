/*
 * Data class that carries one feedback report: platform and OS, app name and version, device maker
 * and model, optional device identifiers and Minecraft version, and the category, content id,
 * error code and text and subscription flag.
 */
package dalvitix.skins.mods.api

data class FeedbackRequest(val platform: String,
                           val os: String,

                           val app: String,
                           val appVersion: String,

                           val manufacturer: String,
                           val deviceModel: String,

                           val deviceId: String?,
                           val appMetricaDeviceId: String?,
                           val minecraftVersion: String?,

                           val category: String,
                           val contentId: String,
                           val errorCode: Int,
                           val errorText: String?,
                           val subscribed: Boolean)
