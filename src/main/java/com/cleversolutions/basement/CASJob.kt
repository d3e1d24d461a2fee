package com.cleversolutions.basement

import android.os.Handler

/**
 * A job posted to a [CASHandler] thread; [cancel] drops it if it has not run yet, and stops a
 * repeating job.
 */
class CASJob internal constructor(
    private val handler: Handler,
    private val action: Runnable
) : Runnable {
    @Volatile
    var isCancelled = false
        private set

    override fun run() {
        if (!isCancelled) action.run()
    }

    fun cancel() {
        isCancelled = true
        handler.removeCallbacks(this)
    }
}
