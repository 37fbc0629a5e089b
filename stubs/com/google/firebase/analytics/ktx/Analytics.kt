// Stand-in for Firebase Analytics' Kotlin entry point (see com/google/firebase/analytics/FirebaseAnalytics.kt).
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

private val instance = FirebaseAnalytics()

val Firebase.analytics: FirebaseAnalytics
    get() = instance
