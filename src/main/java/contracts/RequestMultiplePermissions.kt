/*
 * Defines an activity-result contract that takes an array of permission names and returns a map
 * from each name to whether it was granted. getSynchronousResult answers without launching
 * anything when the input is empty or every permission is already held. Otherwise the request
 * intent is launched, and parseResult pairs the returned names with their grant codes.
 */
package contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult
import androidx.core.content.ContextCompat

/**
 * 用于请求多个权限的 [ActivityResultContract]。
 *
 * 输入应为 String 数组，其中包含应请求的权限
 * 同时提供 [Map] 而不是 [ActivityResult]，其中包含每个请求的权限及其是否被授予的映射。
 */
class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>() {
    companion object {
        /**
         * 创建一个可用于启动权限请求的 [Intent]
         */
        fun createIntent(input: Array<String>): Intent {
            return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
        }
    }

    override fun createIntent(context: Context, input: Array<String>): Intent {
        return createIntent(input)
    }

    override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): SynchronousResult<Map<String, Boolean>>? {
        if (input.isEmpty()) return SynchronousResult(mapOf())
        val allGranted = input.all {
            ContextCompat.checkSelfPermission(
                context,
                it
            ) == PackageManager.PERMISSION_GRANTED
        }
        if (allGranted) {
            // 所有权限均已授予时直接返回结果，无需启动活动
            return SynchronousResult(input.associate { it to true })
        }
        // null means at least one permission is still missing, so the caller launches the request
        // intent.
        return null
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, @JvmSuppressWildcards Boolean> {
        // A cancelled request, a missing intent or missing arrays all give an empty map rather
        // than entries set to false.
        if (resultCode != Activity.RESULT_OK) return mapOf()
        if (intent == null) return mapOf()
        val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
        if (grantResults == null || permissions == null) return mapOf()
        val result = grantResults.map { it == PackageManager.PERMISSION_GRANTED }
        // Names and results pair by index. For example, [CAMERA, RECORD_AUDIO] with [0, -1] gives
        // {CAMERA=true, RECORD_AUDIO=false}. zip stops at the shorter array, and a repeated name
        // keeps its last value.
        return permissions.filterNotNull().zip(result).toMap()
    }
}
