package dalvitix.skins.mods.core

import com.my.tracker.MyTracker
import com.yandex.metrica.YandexMetrica
import timber.log.Timber
import java.util.HashMap

fun sendEvent(name: String) {
    YandexMetrica.reportEvent(name)
}

// Event parameters are passed to AppMetrica as a JSON string.
fun sendEvent(name: String, key: String, value: String) {
    YandexMetrica.reportEvent(name, "{\"$key\":\"$value\"}")
}

/**
 * Nests the value one level down: key "a", nextKey "b" and value "c" give {"a":{"b":"c"}}.
 */
fun sendEvent(name: String, key: String, nextKey: String, value: String) {
    YandexMetrica.reportEvent(name, "{\"$key\":{\"$nextKey\":\"$value\"}}")
}

fun trackEvent(name: String) {
    MyTracker.trackEvent(name)
}

/**
 * Sends a one-entry parameter map to MyTracker, and also logs the call through Timber.
 */
fun trackEvent(name: String, key: String, value: String) {
    Timber.d("Gotcha send tracker : name- $name, key - $key, value - $value")
    val eventParams: MutableMap<String, String> = HashMap()
    eventParams[key] = value
    MyTracker.trackEvent(name, eventParams)
}
