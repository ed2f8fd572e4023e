/*
 * Schedules and cancels one non-persisted background job under the fixed id 933. Scheduling again
 * with the same id replaces the pending job.
 */
package llc.chinesepod.android.utils

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import llc.chinesepod.android.service.BackgroundJobServiceK

object ScheduleJobUtilK {
    fun startJob(cotext: Context){
        // The job runs no sooner than 60 s after scheduling and is forced to run by 70 s.
        val backgroundJob = JobInfo.Builder(933, ComponentName(cotext, BackgroundJobServiceK::class.java.name))
                .setMinimumLatency(60000L)
                .setOverrideDeadline(70000L)
                .setPersisted(false) // if phone reboots, don't start the service over
        (cotext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(backgroundJob.build())
    }

    fun stopJob(context: Context) {
        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).cancel(933)
    }
}
