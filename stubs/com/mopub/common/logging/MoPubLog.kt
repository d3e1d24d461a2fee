// Stand-in for the MoPub SDK: the log levels the SDK configuration takes.
package com.mopub.common.logging

object MoPubLog {
    enum class LogLevel {
        DEBUG,
        NONE
    }
}
