// Stand-in for the AppMetrica analytics SDK's device id callback (see YandexMetrica.kt in this folder).
package com.yandex.metrica

interface AppMetricaDeviceIDListener {
    enum class Reason { UNKNOWN, NETWORK, INVALID_RESPONSE }

    fun onLoaded(id: String?)
    fun onError(reason: Reason)
}
