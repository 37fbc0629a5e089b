package dalvitix.skins.mods.core

import com.my.tracker.MyTracker
import com.yandex.metrica.YandexMetrica
import org.json.JSONObject
import timber.log.Timber
import java.util.HashMap

fun sendEvent(eventName: String) {
    YandexMetrica.reportEvent(eventName)
}

// Event parameters are passed to AppMetrica as a JSON string.
fun sendEvent(type: String, result: String, data: String) {
    YandexMetrica.reportEvent(type, JSONObject(mapOf(result to data)).toString())
}

/**
 * Nests the value one level down: result "a", data "b" and value "c" give {"a":{"b":"c"}}.
 */
fun sendEvent(type: String, result: String, data: String, value: String) {
    YandexMetrica.reportEvent(type, JSONObject(mapOf(result to mapOf(data to value))).toString())
}

fun trackEvent(eventName: String) {
    MyTracker.trackEvent(eventName)
}

/**
 * Sends a one-entry parameter map to MyTracker, and also logs the call through Timber.
 */
fun trackEvent(type: String, result: String, data: String) {
    Timber.d("Gotcha send tracker : name- $type, key - $result, value - $data")
    val eventParams: MutableMap<String, String> = HashMap()
    eventParams[result] = data
    MyTracker.trackEvent(type, eventParams)
}
