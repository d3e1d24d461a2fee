// Stand-in for the Kidoz SDK: the listener of the initialization result.
package com.kidoz.sdk.api.interfaces

interface SDKEventListener {
    fun onInitSuccess()

    fun onInitError(error: String)
}
