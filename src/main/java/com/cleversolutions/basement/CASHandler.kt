package com.cleversolutions.basement

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import com.cleversolutions.internal.ContextService
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The library's threads: one worker thread for the mediation state, and the main thread for
 * views and network SDK calls.
 */
object CASHandler {
    private val worker: Handler by lazy {
        val thread = HandlerThread("CAS.Handler")
        thread.start()
        Handler(thread.looper)
    }

    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    private fun schedule(handler: Handler, delay: Long, action: Runnable): CASJob {
        val job = CASJob(handler, SafeRunnable(action))
        if (delay > 0L) handler.postDelayed(job, delay) else handler.post(job)
        return job
    }

    fun post(action: Runnable): CASJob = schedule(worker, 0L, action)

    fun post(action: () -> Unit): CASJob = schedule(worker, 0L, Runnable(action))

    fun post(delay: Long, action: Runnable): CASJob = schedule(worker, delay, action)

    fun post(delay: Long, action: () -> Unit): CASJob = schedule(worker, delay, Runnable(action))

    fun main(action: Runnable): CASJob = schedule(mainHandler, 0L, action)

    fun main(action: () -> Unit): CASJob = schedule(mainHandler, 0L, Runnable(action))

    fun main(delay: Long, action: Runnable): CASJob = schedule(mainHandler, delay, action)

    fun main(delay: Long, action: () -> Unit): CASJob = schedule(mainHandler, delay, Runnable(action))

    /**
     * Runs the action at once when called on the worker thread, else posts it there.
     */
    fun selft(action: () -> Unit) {
        if (Looper.myLooper() == worker.looper) SafeRunnable(Runnable(action)).run()
        else post(action)
    }

    /**
     * Runs the action on the worker thread every [period] milliseconds while it returns true.
     */
    fun repeating(period: Long, action: () -> Boolean): CASJob {
        lateinit var job: CASJob
        job = CASJob(worker, Runnable {
            val again = try {
                action()
            } catch (e: Throwable) {
                Log.e("CAS", "Catched repeating job", e)
                false
            }
            if (again && !job.isCancelled) worker.postDelayed(job, period)
        })
        worker.postDelayed(job, period)
        return job
    }

    /**
     * Runs the callable on the main thread and waits for its result: inline when already on the
     * main thread, else up to [timeoutSeconds] (0 waits without limit). An exception thrown by
     * the callable is thrown here.
     */
    @Throws(TimeoutException::class)
    fun awaitMain(timeoutSeconds: Long, callable: Callable<Boolean>): Boolean {
        if (Looper.myLooper() == Looper.getMainLooper()) return callable.call()
        val latch = CountDownLatch(1)
        var result = false
        var error: Throwable? = null
        mainHandler.post {
            try {
                result = callable.call()
            } catch (e: Throwable) {
                error = e
            }
            latch.countDown()
        }
        if (timeoutSeconds > 0L) {
            if (!latch.await(timeoutSeconds, TimeUnit.SECONDS))
                throw TimeoutException("Main thread did not answer in $timeoutSeconds seconds")
        } else {
            latch.await()
        }
        error?.let { throw it }
        return result
    }

    @Suppress("DEPRECATION")
    fun isNetworkConnected(): Boolean {
        return try {
            val manager = ContextService.instance.context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            manager.activeNetworkInfo?.isConnected ?: false
        } catch (e: Throwable) {
            // Without a context or the permission the network is taken as reachable
            true
        }
    }

    private class SafeRunnable(private val action: Runnable) : Runnable {
        override fun run() {
            try {
                action.run()
            } catch (e: Throwable) {
                Log.e("CAS", "Catched handler job", e)
            }
        }
    }
}
