// Stand-in for Firebase Analytics, which is not served: each event is logged under the tag
// "FirebaseAnalytics", so a run shows what was sent.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics internal constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name $params")
    }
}
