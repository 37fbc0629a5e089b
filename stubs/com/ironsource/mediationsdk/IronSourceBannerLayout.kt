// Stand-in for the IronSource ad SDK's banner view (see IronSource.kt in this folder): it stays empty.
package com.ironsource.mediationsdk

import android.app.Activity
import android.widget.FrameLayout
import com.ironsource.mediationsdk.sdk.BannerListener

class IronSourceBannerLayout(activity: Activity) : FrameLayout(activity) {
    var bannerListener: BannerListener? = null
}
