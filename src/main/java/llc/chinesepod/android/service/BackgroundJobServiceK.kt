/*
 * Runs as a scheduled job that refreshes the stored user info once a premium subscription's expiry
 * date has passed. onStartJob either schedules the next run and returns false, or calls
 * updateUserInfo and returns true. In that second case the job stays open until the request's
 * error or completion callback calls jobFinished. The request's Disposable is kept in a field so
 * onDestroy can cancel it.
 */
package llc.chinesepod.android.service

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log
import java.sql.Timestamp
import java.text.SimpleDateFormat
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import llc.chinesepod.android.App
import llc.chinesepod.android.api.ChinesePodAPIController
import llc.chinesepod.android.events.AccountTypeEvent
import llc.chinesepod.android.models.chinesepod.main.GetUserInfoData
import llc.chinesepod.android.models.chinesepod.main.UserInfo
import llc.chinesepod.android.utils.ApiConfig
import llc.chinesepod.android.utils.JobSchedulerHelper
import de.greenrobot.event.EventBus

class BackgroundJobServiceK: JobService() {
    private var userInfoSubscription: Disposable? = null

    private fun updateUserInfo(params: JobParameters) {
        val application = application as App
        userInfoSubscription = ChinesePodAPIController<Any>().cp.getUserInfo2(
        ).subscribeOn(Schedulers.io()
        ).observeOn(AndroidSchedulers.mainThread()
        ).subscribe({
            val newResponse: GetUserInfoData  = it
            when {
                // Any access value other than exactly "premium" maps to account type 0.
                newResponse.access.equals("premium") -> newResponse.account_type = 1
                else -> newResponse.account_type = 0
            }
            application.appComponent.saveUserInfo(UserInfo(newResponse), ApiConfig.pendingToken)
        }, {
            // errors are ignored
            jobFinished(params, false)
        }, {
            // Only the completion callback posts AccountTypeEvent and schedules the next run; the
            // error callback finishes the job without rescheduling.
            EventBus.getDefault().post(AccountTypeEvent())
            JobSchedulerHelper.scheduleBackgroundJob(application)
            jobFinished(params, false)
        })
    }
    override fun onDestroy() {
        super.onDestroy()
        if (userInfoSubscription != null) {
            userInfoSubscription?.dispose()
        }
    }

    override fun onStartJob(params: JobParameters): Boolean {
        val application = application as App
        Log.d("scheduleJob", " " + System.currentTimeMillis())
        // The pattern holds no time of day, so the expiry is read as local midnight and a refresh
        // can run from the start of the expiry day.
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val accountType = application.appComponent.getAccountType()
        val premiumExpiration = application.appComponent.getSubscriptionExpiry()
        if (accountType == 1 && premiumExpiration.isNotBlank()) {
            if (premiumExpiration.isNotEmpty()) {
                // Stays 0 if parsing throws; the current time is then always greater, so an
                // unparsable expiry triggers a refresh.
                var expireDate: Long = 0
                try {
                    expireDate = Timestamp(sdf.parse(premiumExpiration).time).time
                } catch (e: Exception) {

                }
                if (System.currentTimeMillis() > expireDate) {
                    updateUserInfo(params)
                    return true
                }
            }
        }
        // Reached when the account is not premium, has no expiry string, or has not yet expired.
        JobSchedulerHelper.scheduleBackgroundJob(application)
        // nothing left running: the job is finished here
        return false
    }

    override fun onStopJob(params: JobParameters): Boolean {
       // Returning true asks the system to run the job again if it is stopped before jobFinished
       // is called.
       return true
    }

}
