// Stand-in for the MyTracker analytics SDK, which is not served: each event is logged under the tag
// "MyTracker", so a run shows what was sent.
package com.my.tracker

import android.util.Log

object MyTracker {
    fun trackEvent(name: String) {
        Log.i("MyTracker", name)
    }

    fun trackEvent(name: String, eventParams: Map<String, String>) {
        Log.i("MyTracker", "$name $eventParams")
    }
}
