/*
 * Checks runtime permissions, asks for the missing ones through the activity's result registry and
 * reports one PermissionResult to the caller's callback. requestPermissions checks first and
 * reports AllGranted at once when nothing is missing. Otherwise it launches a request for only the
 * missing permissions, after a rationale dialog when one applies and a config is given. The
 * launcher's result goes to handleResult, which checks again and sorts the refusals. The rationale
 * checks cast the context to Activity, so they need an Activity context.
 */
package com.bellenor.facepass.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object PermissionUtil {

    // 权限结果封装类
    sealed class PermissionResult {
        object AllGranted : PermissionResult()
        /**
         * Used when at least one refused permission would still show a rationale, so the user can
         * be asked again.
         */
        data class Denied(val permissions: List<String>) : PermissionResult()
        /**
         * Used only when none of the refused permissions would show a rationale.
         */
        data class PermanentlyDenied(val permissions: List<String>) : PermissionResult()
    }

    // 权限说明配置类
    data class RationaleConfig(
        val title: String,
        val message: String,
        val positiveText: String = "继续",
        val negativeText: String = "取消"
    )

    /**
     * 检查权限
     * @param context 上下文
     * @param perms 权限列表
     */
    fun checkPermissions(context: Context, vararg perms: String): Pair<Boolean, List<String>> {
        /**
         * Keeps the order of perms, and an empty vararg gives (true, empty list).
         */
        val deniedPermissions = perms.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        return Pair(deniedPermissions.isEmpty(), deniedPermissions)
    }

    /**
     * 请求权限
     */
    fun requestPermissions(
        activity: FragmentActivity,
        permissions: List<String>,
        rationaleConfig: RationaleConfig? = null,
        resultCallback: (PermissionResult) -> Unit
    ) {
        val context: Context = activity
        // Registered before the check on every call, so a launcher exists even when nothing is
        // launched; its callback runs only after launch.
        val requestLauncher: ActivityResultLauncher<Array<String>> = activity.activityResultRegistry.register(
            "permission_launcher",
            ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->
            handleResult(context, permissions, results, resultCallback)
        }

        // Example: CAMERA granted and RECORD_AUDIO not gives (false, [RECORD_AUDIO]), so only
        // RECORD_AUDIO is requested.
        val (isAllGranted, deniedPermissions) = checkPermissions(context, *permissions.toTypedArray())

        when {
            isAllGranted -> resultCallback(PermissionResult.AllGranted)
            // Reached only when something is missing, so the when needs no else.
            deniedPermissions.isNotEmpty() -> {
                if (shouldShowRationale(context, deniedPermissions)) {
                    // showRationaleDialog returns Unit, so the elvis launches directly only when
                    // rationaleConfig is null; with a dialog, a tap on the negative button
                    // launches nothing and leaves resultCallback uncalled.
                    rationaleConfig?.let {
                        showRationaleDialog(context, it) {
                            requestLauncher.launch(deniedPermissions.toTypedArray())
                        }
                    } ?: requestLauncher.launch(deniedPermissions.toTypedArray())
                } else {
                    requestLauncher.launch(deniedPermissions.toTypedArray())
                }
            }
        }
    }

    private fun handleResult(
        context: Context,
        originalPermissions: List<String>,
        results: Map<String, Boolean>,
        callback: (PermissionResult) -> Unit
    ) {
        // Keeps the permissions the system reported as granted in this request.
        val grantedPermissions = results.filter { it.value }.keys
        // Everything requested and still not granted counts as refused here: only the missing
        // permissions were asked, so one granted earlier is absent from the map but not refused,
        // while one absent because the request was cancelled is. Temporary and permanent
        // refusals stay together until the rationale check below splits them.
        val deniedPermissions = originalPermissions.filter {
            it !in grantedPermissions && ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }

        when {
            // Also true when checkSelfPermission now reports every requested permission as
            // granted, even if the result map was empty.
            deniedPermissions.isEmpty() -> callback(PermissionResult.AllGranted)
            shouldShowRationale(context, deniedPermissions) ->
                callback(PermissionResult.Denied(deniedPermissions))
            else -> callback(PermissionResult.PermanentlyDenied(deniedPermissions))
        }
    }

    private fun shouldShowRationale(context: Context, permissions: List<String>): Boolean {
        // Any single permission with a rationale makes the whole set count as Denied, so a mix of
        // temporary and permanent refusals is reported as Denied.
        return permissions.any {
            ActivityCompat.shouldShowRequestPermissionRationale(
                context as Activity,
                it
            )
        }
    }

    private fun showRationaleDialog(
        context: Context,
        config: RationaleConfig,
        onContinue: () -> Unit
    ) {
        // The positive button runs onContinue, which starts the permission request, and the
        // negative button only closes the dialog.
        AlertDialog.Builder(context)
            .setTitle(config.title)
            .setMessage(config.message)
            .setPositiveButton(config.positiveText) { _, _ -> onContinue() }
            .setNegativeButton(config.negativeText) { _, _ -> }
            .show()
    }

    /** 打开当前应用设置页 */
    fun openAppSettings(context: Context) {
        // 创建打开应用设置页的Intent
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The package URI points the settings screen at this app's own details page.
            data = Uri.fromParts("package", context.packageName, null)
        })

    }

}
