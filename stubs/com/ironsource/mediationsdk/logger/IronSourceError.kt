// Stand-in for the IronSource SDK: its error and the listener of its log lines.
package com.ironsource.mediationsdk.logger

class IronSourceError(val errorCode: Int, val errorMessage: String)

class IronSourceLogger {
    enum class IronSourceTag
}

interface LogListener {
    fun onLog(tag: IronSourceLogger.IronSourceTag?, message: String?, level: Int)
}
