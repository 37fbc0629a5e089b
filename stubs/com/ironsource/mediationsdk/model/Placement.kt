// Stand-in for the IronSource ad SDK's reward placement (see com/ironsource/mediationsdk/IronSource.kt).
package com.ironsource.mediationsdk.model

class Placement
