// Stand-in for the IronSource ad SDK's error (see com/ironsource/mediationsdk/IronSource.kt).
package com.ironsource.mediationsdk.logger

class IronSourceError(val errorMessage: String)
