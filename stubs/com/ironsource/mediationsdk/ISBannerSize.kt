// Stand-in for the IronSource ad SDK's banner size (see IronSource.kt in this folder).
package com.ironsource.mediationsdk

class ISBannerSize private constructor() {
    companion object {
        @JvmField
        val BANNER = ISBannerSize()
    }
}
