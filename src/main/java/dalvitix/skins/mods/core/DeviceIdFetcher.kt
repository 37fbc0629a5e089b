/*
 * Derives a device identifier string from the DRM device-unique-id property. The raw bytes go
 * through SHA-256, and the digest is turned into a name-based UUID string. Any exception yields
 * "". mediaDrm stays null if the constructor throws, which is why the finally block uses safe
 * calls.
 */
package dalvitix.skins.mods.core

import android.content.Context
import android.media.MediaDrm
import android.os.Build
import java.security.MessageDigest
import java.util.UUID

/**
 * Возвращает уникальный идентификатор устройства, полученный через DRM-сервис Google - Widevine.
 * Если не удается, возвращает пустую строку "".
 */
class DeviceIdFetcher(val context: Context) {
    fun getDeviceId(): String {
        var mediaDrm: MediaDrm? = null
        return try {
            mediaDrm = MediaDrm(WIDEVINE_UUID)
            val widevineId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(widevineId)
            val deviceHash = digest.digest()

            // nameUUIDFromBytes hashes the 32-byte digest again with MD5 and sets version 3, so
            // equal property bytes always map to the same UUID.
            UUID.nameUUIDFromBytes(deviceHash).toString()
        } catch (e: Exception) {
            ""
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                mediaDrm?.close()
            else
                mediaDrm?.release()
        }
    }

    companion object {
        val WIDEVINE_UUID: UUID =
            UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)
    }
}
