/*
 * Schedules and cancels a one-shot run of BackgroundJobServiceK through JobScheduler, both keyed
 * on job id 933, so cancelling affects only the job that scheduleBackgroundJob created.
 */
package llc.chinesepod.android.utils

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import llc.chinesepod.android.service.BackgroundJobServiceK

object JobSchedulerHelper {
    fun scheduleBackgroundJob(cotext: Context) {
        val serviceName = ComponentName(cotext, BackgroundJobServiceK::class.java.name)
        // The job runs no sooner than 60 s and no later than 70 s after scheduling, and it is not
        // kept across reboots. Scheduling again with the same id replaces any pending job.
        val myJobBuilder = JobInfo.Builder(933, serviceName)
                .setMinimumLatency(1000L * 60)
                .setOverrideDeadline(1000L * 70)
                .setPersisted(false)
        val mJobBuilder = myJobBuilder
        val schedulerService = cotext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        schedulerService.schedule(mJobBuilder.build())
    }

    fun cancelBackgroundJob(context: Context) {
        val schedulerService = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        schedulerService.cancel(933)
    }
}
