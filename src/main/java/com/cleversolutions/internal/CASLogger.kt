package com.cleversolutions.internal

/**
 * Holds the debug log switch that the settings' debug mode sets.
 */
object CASLogger {
    @Volatile
    var debugEnabled = false

    @JvmStatic
    fun isDebugEnabled(): Boolean = debugEnabled
}
