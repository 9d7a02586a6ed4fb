/*
 * Sends messages to logcat tagged with the caller's class name and appends errors with their stack
 * traces to error.log in the cache directory. initLogFile must set that file before the first
 * error or getLogFile call.
 */
package app.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

object Logger {

    const val LOG_FILE_NAME = "error.log"

    const val DEBUG = false

    private lateinit var logFile: File

    fun debug(clazz: Class<*>, s: String?) {
        // DEBUG is a compile-time false, so debug messages are never logged.
        if (DEBUG) Log.d(clazz.simpleName, s.toString())
    }

    fun error(clazz: Class<*>, s: String?, e: Throwable? = null) {
        if (e == null) Log.e(clazz.simpleName, s.toString())
        else Log.e(clazz.simpleName, s.toString(), e)

        val msg = "$s\n${Log.getStackTraceString(e)}"

        try {
            FileOutputStream(logFile, true).use {
                // The file is opened in append mode, so entries accumulate across calls; a null
                // throwable adds an empty stack trace.
                OutputStreamWriter(it).use { output -> output.append(msg).append('\n') }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun getLogFile(): File {
        return logFile
    }

    fun info(clazz: Class<*>, s: String?) {
        Log.i(clazz.simpleName, s.toString())
    }

    fun initLogFile(context: Context) {
        logFile = File(context.cacheDir, LOG_FILE_NAME)
    }
}
