/*
 * Top-level config JSON. Gson bypasses Kotlin null checks, so a missing section arrives as null
 * despite the non-null types.
 */
package dalvitix.skins.mods.api

import com.google.gson.annotations.SerializedName

data class ResponseApi(
    @SerializedName("ads")
    val ads: ResponseAds,
    @SerializedName("discord")
    val discord: ResponseDiscord,
    @SerializedName("push")
    val push: ResponsePush,
    @SerializedName("tutorial")
    val tutorial: ResponseTutorial
)
