/*
 * Runs a supplied function on one background thread shared by every instance and delivers its
 * result or failure through callbacks posted to the main looper. Each call to start or a post
 * method queues its own run of the function, so the work runs once per call. Queued runs execute
 * one at a time, in order.
 */
package async

import android.content.Context
import android.os.Handler
import android.util.Log

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Simple async util class.
 */
class SimpleAsync<T> (context: Context, backgroundWork: () -> T) {

  private val action = backgroundWork
  private val appContext = context.applicationContext
  /**
   * Read when a failure happens, not when work is queued; by default it rethrows on whichever
   * thread reports it.
   */
  private var errorHandler: (Exception) -> Unit = { throw it }

  fun start(): SimpleAsync<T> {
    execute {
      try {
        action()
      } catch (e: Exception) {
        errorHandler(e)
      }
    }
    return this
  }

  fun postResult(callback: (T) -> Unit) {
    execute {
      val op = action()
      val handler = Handler(appContext.mainLooper)
      handler.post {
        callback(op)
      }
    }
  }

  fun postResultIfNotNull(callback: (T & Any) -> Unit) {
    execute {
      val op = action()
      val handler = Handler(appContext.mainLooper)
      handler.post {
        // A null result skips the callback here on the main thread.
        op?: return@post
        callback(op)
      }
    }
  }

  fun postNonNullResult(callback: (T & Any) -> Unit) {
    execute {
      // A null result throws on the worker thread and nothing is posted.
      val op = action()!!
      val handler = Handler(appContext.mainLooper)
      handler.post {
        callback(op)
      }
    }
  }

  fun postResultOrError(callback: (T) -> Unit, error: () -> Unit) {
    execute {
      val op = action()
      val handler = Handler(appContext.mainLooper)
      handler.post {
        if (op == null) {
          error()
        } else {
          callback(op)
        }
      }
    }
  }

  /**
   * A null result becomes a NullPointerException. That exception and other failures of the work
   * reach the error handler on the main thread, and other failures are logged first. Exceptions
   * thrown by the callback are caught there as well.
   */
  infix fun postResultSafely(callback: (T & Any) -> Unit): SimpleAsync<T> {
    execute {
      try {
        val opResult = action() ?: throw NullPointerException()
        Handler(appContext.mainLooper).post {
          try {
            callback(opResult)
          } catch (e: Exception) {
            errorHandler(e)
          }
        }
      } catch (e: NullPointerException) {
        Handler(appContext.mainLooper).post {
          errorHandler(e)
        }
      } catch (e: Exception) {
        Log.e(TAG, e.message, e)
        Handler(appContext.mainLooper).post {
          errorHandler(e)
        }
      }
    }
    return this
  }

  infix fun setErrorHandler(callback: (Exception) -> Unit) {
    this.errorHandler = callback
  }

  fun onSuccess(callback: (T & Any) -> Unit) = postResultSafely(callback)

  fun setResultHandler(callback: (T & Any) -> Unit) = postResultSafely(callback)

  fun onError(callback: (Exception) -> Unit) = setErrorHandler(callback)

  companion object {
    const val TAG = "SimpleAsync"

    // Created on first use, so tasks from all instances share this one thread and never overlap.
    private val executor = lazy { Executors.newSingleThreadExecutor() }

    @JvmStatic
    val executorService: ExecutorService
      get() = executor.value

    @JvmStatic fun runInBackground(action: () -> Unit) {
      execute(action)
    }

    private fun execute(task: () -> Unit) {
      executorService.execute {
        task.invoke()
      }
    }
  }

}
