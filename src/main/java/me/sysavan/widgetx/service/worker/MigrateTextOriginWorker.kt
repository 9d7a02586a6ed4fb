/*
 * Upgrades stored text origins that have no version by parsing each one, rebuilding its rule from
 * its content and author, and marking it version 1. It then writes the whole list back. Any
 * exception is logged and the work asks to be retried.
 */
package me.sysavan.widgetx.service.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.widget3.TextOriginDao
import app.util.error

class MigrateTextOriginWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    override fun doWork(): Result {
        try {
            val textOriginDao = TextOriginDao()
            val textOriginList = textOriginDao.getAllTextOrigins()
            for (textOrigin in textOriginList) {
                if (textOrigin.version == null) {
                    textOrigin.parse()
                    textOrigin.setRule(textOrigin.content.toString(), textOrigin.author)
                    // Version 1 makes later runs skip this record.
                    textOrigin.version = 1
                }
            }
            textOriginDao.insertTextOrigins(textOriginList)
        } catch (e: Exception) {
            error(e.message, e)
            return Result.retry()
        }
        return Result.success()
    }
}
