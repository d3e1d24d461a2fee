// Stand-in for the Mintegral SDK (com.mbridge.msdk), which cannot be had here: the SDK's debug
// switch.
package com.mbridge.msdk

object MBridgeConstans {
    @JvmField
    var DEBUG = false
}
