// Stand-in for the AppMetrica analytics SDK, which is not served: each event is logged under the tag
// "AppMetrica", so a run shows what was sent. The device id is made once per process.
package com.yandex.metrica

import android.util.Log
import java.util.UUID

object YandexMetrica {
    private val deviceId = UUID.randomUUID().toString()

    fun reportEvent(eventName: String) {
        Log.i("AppMetrica", eventName)
    }

    fun reportEvent(eventName: String, jsonValue: String) {
        Log.i("AppMetrica", "$eventName $jsonValue")
    }

    fun requestAppMetricaDeviceID(listener: AppMetricaDeviceIDListener) {
        listener.onLoaded(deviceId)
    }
}
