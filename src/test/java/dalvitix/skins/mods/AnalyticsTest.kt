/*
 * Robolectric tests of the analytics helpers and ConversionTracker, checked through what they
 * write to the log under each service's tag. The bundle part of each message is cut off before
 * comparing.
 */
package dalvitix.skins.mods

import android.content.Context
import dalvitix.skins.mods.api.ResponseAds
import dalvitix.skins.mods.api.ResponseApi
import dalvitix.skins.mods.api.ResponseDiscord
import dalvitix.skins.mods.api.ResponsePush
import dalvitix.skins.mods.api.ResponseTutorial
import dalvitix.skins.mods.core.ConversionTracker
import dalvitix.skins.mods.core.ads.AdsHandler
import dalvitix.skins.mods.core.sendEvent
import dalvitix.skins.mods.core.trackEvent
import dalvitix.skins.mods.ui.FeedbackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    /**
     * Messages logged under tag since the process started, each cut before " Bundle" so only the
     * event name and its parameters are compared.
     */
    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg.substringBefore(" Bundle") }

    @Test
    fun eventsReachAppMetricaAndMyTracker() {
        sendEvent("screen", "main", "show")
        sendEvent("push", "deeplink", "all", "23")
        trackEvent("rateus.yes")
        trackEvent("splash", "action", "end")
        assertTrue(logged("AppMetrica").containsAll(listOf("screen {\"main\":\"show\"}", "push {\"deeplink\":{\"all\":\"23\"}}")))
        assertTrue(logged("MyTracker").containsAll(listOf("rateus.yes", "splash {action=end}")))
    }

    @Test
    fun conversionsCountTheFirstFiveLaunchesEachRetentionDayOnceAndInterstitials() {
        // Six starts log launch counts 1 to 5 and nothing for the sixth.
        repeat(6) { ConversionTracker.trackStart(context) }
        assertEquals((1..5).map { "tracking_launch_count_$it" }, logged("FirebaseAnalytics").filter { "launch" in it })

        val twoDays = 2 * 24 * 60 * 60 * 1000L
        // Backdates the first launch to two days and one second ago, so the next starts fall on
        // retention day 2; two starts must log tracking_retention_2 only once.
        context.getSharedPreferences("CONVERSIONS", Context.MODE_PRIVATE).edit()
            .putLong("first_launch_timestamp", System.currentTimeMillis() - twoDays - 1000).commit()
        repeat(2) { ConversionTracker.trackStart(context) }
        assertEquals(listOf("tracking_retention_2"), logged("FirebaseAnalytics").filter { "retention" in it })

        val config = AdsHandler.adsConfig
        // The shared ads config is swapped for one built here and put back in finally, so later
        // tests in the same process see the loaded one.
        try {
            AdsHandler.adsConfig = ResponseApi(ResponseAds(false, false, true, false, false),
                ResponseDiscord(false, false, ""), ResponsePush(false), ResponseTutorial(false))
            AdsHandler.initIronSource()
            var opened = false
            AdsHandler.showAdFs(Robolectric.buildActivity(FeedbackActivity::class.java).get()) { opened = true }
            // the ad stand-in fails the show, and the user's action still happens
            assertTrue(opened)
            assertTrue("tracking_ad_interstitial_count_1" in logged("FirebaseAnalytics"))
        } finally {
            AdsHandler.adsConfig = config
        }
    }
}
