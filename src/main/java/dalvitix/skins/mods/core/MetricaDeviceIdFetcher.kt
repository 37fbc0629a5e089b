/*
 * Wraps AppMetrica's callback-based device id request in a suspend function. fetch suspends until
 * the listener fires, then resumes with the id, or with null on any error.
 */
package dalvitix.skins.mods.core

import com.yandex.metrica.AppMetricaDeviceIDListener
import com.yandex.metrica.YandexMetrica
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MetricaDeviceIdFetcher {
    suspend fun fetch(): String? {
        // Not cancellable: the caller stays suspended until one of the two callbacks runs.
        return suspendCoroutine { continuation ->
            YandexMetrica.requestAppMetricaDeviceID(object : AppMetricaDeviceIDListener {
                override fun onLoaded(id: String?) {
                    continuation.resume(id)
                }

                override fun onError(reason: AppMetricaDeviceIDListener.Reason) {
                    continuation.resume(null)
                }
            })
        }
    }
}
