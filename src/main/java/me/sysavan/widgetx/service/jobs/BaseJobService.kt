/*
 * Runs one WidgetHandler per job. onStartJob creates it, calls onCreate, then handleAction with
 * the job extras. The completion callback calls onAttach and then jobFinished without asking for a
 * reschedule.
 */
package me.sysavan.widgetx.service.jobs

import android.app.job.JobParameters
import android.app.job.JobService
import app.widget.WidgetHandler

/**
 * A JobService that hands the job's extras to the handler of its subclass and finishes the job
 * when the handler reports success. Like BaseService, but scheduled through JobScheduler.
 */
abstract class BaseJobService : JobService() {

    abstract fun createHandler(): WidgetHandler

    override fun onStartJob(params: JobParameters): Boolean {
        val handler = createHandler()
        handler.onCreate()
        handler.handleAction(params.extras) {
            handler.onAttach(this)
            jobFinished(params, false)
        }
        // The handler works asynchronously and calls back when done.
        return true
    }

    /**
     * Returning false means a job the system stops early is not retried.
     */
    override fun onStopJob(params: JobParameters): Boolean = false
}
