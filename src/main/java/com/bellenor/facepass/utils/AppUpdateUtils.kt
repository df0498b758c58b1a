/*
 * Checks a server-supplied version descriptor against the fixed version string 1.0.5, offers an
 * update dialog, downloads the APK with the system DownloadManager and opens the package installer
 * when the download completes. checkUpdate must run first because it stores the context and
 * descriptor that every later step reads. Confirming the dialog leads to the permission check and
 * then to startDownload, which enqueues the request, registers a completion receiver and starts a
 * thread that polls progress into a second dialog. The receiver matches the broadcast's id against
 * downloadId and calls installApk, which checks package name and signatures before starting the
 * installer.
 */
package com.bellenor.facepass.utils

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.tencent.bugly.crashreport.CrashReport
import com.bellenor.facepass.R
import com.bellenor.facepass.bean.UpdateVersionBean
import java.io.File

class AppUpdateUtils {

    private val TAG = "AppUpdateUtils"
    private var context: Context? = null
    private var updateApkBean: UpdateVersionBean.UpdateApkBean? = null
    private lateinit var downloadManager: DownloadManager
    /**
     * -1 means nothing has been enqueued; the receiver compares incoming broadcast ids with this
     * value, and the cancel button removes the download with this id.
     */
    private var downloadId: Long = -1L
    /**
     * Set by startDownload and read by installApk to rebuild the same path under the apks
     * directory; while it is null, installApk stops with a toast.
     */
    private var fileName: String? = null
    /**
     * Once checkUpdate sets this, the update dialog has no later button and cannot be cancelled,
     * and the progress dialog's cancel label is blank.
     */
    private var isForceUpdate: Boolean = false
    companion object {
        /**
         * Request code sent with the storage permission request; the result goes to the host
         * Activity's onRequestPermissionsResult, not to this class.
         */
        const val REQUEST_STORAGE_PERMISSION = 1001
    }
    private val downloadCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // DownloadManager sends this broadcast for every finished download, failed ones
            // included, so only the id enqueued here triggers installApk, and installApk relies on
            // its own file checks.
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            if (downloadId == id) {
                installApk()
            }
        }
    }

    /**
     * Example: versionmin 1.1 and version 1.2 turn on force mode and show the dialog, while
     * version 1.0.5 does neither; a null version skips everything, and a null description
     * suppresses the dialog even in force mode.
     */
    fun checkUpdate(context: Context, updateApkBean: UpdateVersionBean.UpdateApkBean) {
        this.context = context
        this.updateApkBean = updateApkBean
        updateApkBean.version?.let { lastUpdateVersion ->
            updateApkBean.versionmin?.let { minVersion ->
                if (compareVersion(minVersion, "1.0.5") > 0 && lastUpdateVersion != "1.0.5") {
                    isForceUpdate = true
                }
            }

            // compareVersion compares numbers, so 1.0.10 counts as newer than 1.0.5, where a plain
            // string comparison would say older.
            if (compareVersion("1.0.5", lastUpdateVersion) < 0) {
                updateApkBean.description?.let { updateLog ->
                    showUpdateDialog(lastUpdateVersion, updateLog)
                }
            } else {
                LogUtils.i(TAG, "已经是最新版本")
            }
        }
    }

    private fun showUpdateDialog(version: String, updateLog: String) {
        val builder = AlertDialog.Builder(context)
            .setTitle("发现新的版本$version，请升级！")
            .setMessage("更新内容：\n$updateLog\n\n是否立即更新？")
            .setPositiveButton("立即更新") { _, _ ->
                checkPermissionsAndStartDownload()
            }

        // In force mode there is no dismiss button and back or outside taps are ignored, so the
        // dialog closes only through the update button.
        if (!isForceUpdate) {
            builder.setNegativeButton(" 稍后再说") { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
        } else {
            builder.setCancelable(false)
        }

        builder.show()
    }

    /**
     * Splits on dots and compares each segment as an integer, treating missing or non-numeric
     * segments as 0, and returns 1, -1 or 0. Example: 1.2 against 1.2.0 gives 0, 1.10 against 1.9
     * gives 1 at the second segment, and 1.0-beta against 1.0 gives 0 because 0-beta becomes 0.
     */
    fun compareVersion(version1: String, version2: String): Int {
        val versions1 = version1.split(".")
        val versions2 = version2.split(".")

        val length = maxOf(versions1.size, versions2.size)

        for (i in 0 until length) {
            val v1 = versions1.getOrNull(i)?.toIntOrNull() ?: 0
            val v2 = versions2.getOrNull(i)?.toIntOrNull() ?: 0
            if (v1 > v2) return 1
            if (v1 < v2) return -1
        }
        return 0
    }

    /**
     * Only API 23 to 28 need a runtime grant here; on those versions a missing grant requests it
     * and returns without downloading. The cast requires the context given to checkUpdate to be an
     * Activity.
     */
    private fun checkPermissionsAndStartDownload() {
        // 检查写存储权限（Android 6.0 - 9）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            context?.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            (context as Activity).requestPermissions(
                arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_STORAGE_PERMISSION
            )
            return
        }
        // Android 10+ 不需要 WRITE_EXTERNAL_STORAGE 权限
        startDownload()
    }

    private fun startDownload() {
        try {
            // The cancel button and the polling thread use this same instance, so it has to be set
            // before showDownloadProgress runs.
            downloadManager = context?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            if (updateApkBean == null) return
            val url = updateApkBean?.url

            // A null or empty URL stops with a toast, and only http and https schemes pass,
            // because DownloadManager.Request accepts only those.
            if (url.isNullOrEmpty()) {
                ToastUtils.showShort("下载地址为空")
                return
            }
            // 校验URL格式（必须以http://或https://开头）
            if (!url.startsWith("http://", ignoreCase = true) &&
                !url.startsWith("https://", ignoreCase = true)
            ) {
                ToastUtils.showShort("无效的下载地址: ${updateApkBean!!.url}")
                return
            }
            // 创建目标文件路径，
            fileName  = "face-pay-${updateApkBean?.version}-update.apk"
            // 创建应用私有目录（/sdcard/Android/data/xxx/files/apks/）
            val apkDir = File(context?.getExternalFilesDir(null), "apks")
            // 清理旧文件
            if (apkDir.exists()) {
                // Deletes only the top level of apks; if listFiles returns null because the
                // directory cannot be read, cleanup is skipped.
                apkDir.listFiles()?.forEach { file -> file.delete() }
            } else {
                apkDir.mkdirs() // 创建目录
            }
            // 创建下载请求
            val request = DownloadManager.Request(Uri.parse(updateApkBean!!.url)).apply {
                // 设置允许的网络类型
                setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
                // With roaming excluded, a roaming mobile connection leaves the download waiting
                // instead of failing it.
                setAllowedOverRoaming(false)
                setTitle("${context?.getString(R.string.app_name)} 更新")
                setDescription("正在下载新版本")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // This path must match the one installApk rebuilds from getExternalFilesDir, apks
                // and fileName.
                setDestinationUri(Uri.fromFile(File(apkDir, fileName)))
            }
            // 开始下载并获取下载ID
            downloadId = downloadManager.enqueue(request)
            // 注册下载完成广播
            registerDownloadReceiver()
            showDownloadProgress()
        } catch (e: Exception) {
            e.printStackTrace()
            // Failures such as a malformed URL are printed and sent to the crash reporter, with no
            // message to the user.
            CrashReport.postCatchedException(e)  // 主动捕获异常并上报
        }

    }

    /**
     * Registers on the context stored by checkUpdate, so release must be called on this same
     * instance to unregister it.
     */
    private fun registerDownloadReceiver() {
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
            context?.registerReceiver(downloadCompleteReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            LogUtils.e(TAG,"使用 RECEIVER_NOT_EXPORTED 注册广播")
        } else {
            context?.registerReceiver(downloadCompleteReceiver, filter)
            LogUtils.e(TAG,"使用默认方式注册广播") // 向后兼容
        }
    }

    /**
     * Shows a non-cancelable dialog, then queries the download's row every 500 ms on a background
     * thread and posts the percentage text to the main thread. Cancel removes the download, so the
     * next query finds no row and the loop ends.
     */
    private fun showDownloadProgress() {
        val progressDialog = AlertDialog.Builder(context)
            .setTitle("下载中...")
            .setMessage("准备下载")
            .setCancelable(false)
            .setNegativeButton(if (isForceUpdate) "" else "取消") { dialog, _ ->
                dialog.dismiss()
                downloadManager.remove(downloadId)
            }
            .create()

        progressDialog.show()
        // 对话框内容只能在主线程更新
        val mainHandler = Handler(Looper.getMainLooper())
        // 使用下载进度线程
        Thread {
            var isDownloading = true
            // Polls every 500 ms and stops on success, failure, a query error, or a missing row
            // (the download was removed). A pending or paused row keeps the loop going.
            while (isDownloading) {
                try {
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    val cursor = downloadManager.query(query)
                    if (cursor.moveToFirst()) {
                        val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        when (status) {
                            DownloadManager.STATUS_RUNNING -> {
                                val bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                                val bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))

                                // Example: 3,000,000 of 12,000,000 bytes gives 25%; the total size
                                // stays -1 until the server reports one, and then 0% is shown.
                                if (bytesTotal > 0) {
                                    val progress = (bytesDownloaded * 100 / bytesTotal).toInt()
                                    mainHandler.post { progressDialog.setMessage(" 已下载 $progress%") }
                                } else {
                                    mainHandler.post { progressDialog.setMessage(" 已下载 0%") }
                                }
                            }
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                // Success only ends the polling; installation starts separately
                                // from the completion broadcast.
                                isDownloading = false
                                progressDialog.dismiss()
                            }
                            DownloadManager.STATUS_FAILED -> {
                                isDownloading = false
                                progressDialog.dismiss()
                                ToastUtils.showShort("下载失败")
                            }
                        }
                    } else {
                        isDownloading = false
                    }
                    cursor.close()
                } catch (e: Exception) {
                    LogUtils.e(TAG,"下载进度查询异常", e)
                    isDownloading = false
                }
                // The sleep also runs after the flag is cleared, so the thread ends up to 500 ms
                // after the final status.
                Thread.sleep(500) // 每500ms更新一次进度
            }

        }.start()

    }

    /**
     * A missing file stops with a toast; a file whose package name or signatures differ from the
     * installed app is deleted before any install attempt.
     */
    private fun installApk() {
        if (fileName == null) {
            ToastUtils.showShort("安装文件名为空")
            return
        }
        try {
            val apkFile = File(File(context?.getExternalFilesDir(null), "apks"), fileName)
            LogUtils.e(TAG,"下载路径：${apkFile.absolutePath}")

            if (!apkFile.exists()) {
                ToastUtils.showShort("安装文件不存在")
                return
            }

            // 校验安装包的包名与签名是否与当前应用一致
            if (context?.let { ctx -> isSignedLikeInstalledApp(ctx, apkFile) } != true) {
                ToastUtils.showShort("安装包校验失败")
                apkFile.delete()
                return
            }

            val intent = Intent(Intent.ACTION_VIEW).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // From API 24, file URIs cannot be handed to other apps, so a FileProvider URI with
            // authority <package>.fileprovider is used; that provider must be declared with a path
            // that covers the apks directory.
            val apkUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context?.let { ctx ->
                    FileProvider.getUriForFile(
                        ctx,
                        "${ctx.packageName}.fileprovider",
                        apkFile
                    )
                }
            } else {
                Uri.fromFile(apkFile)
            }

            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            context?.startActivity(intent)
        } catch (e: Exception) {
            ToastUtils.showShort("安装失败: ${e.message}")
        }
    }

    /**
     * True only when the archive parses, has this app's package name, and its signature set is
     * non-empty and equal to the installed app's set; an unreadable archive or a missing signature
     * array gives false.
     */
    private fun isSignedLikeInstalledApp(ctx: Context, apkFile: File): Boolean {
        val pm = ctx.packageManager
        @Suppress("DEPRECATION")
        val archiveInfo = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
        if (archiveInfo.packageName != ctx.packageName) return false
        @Suppress("DEPRECATION")
        val installedInfo = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        val archiveSignatures = archiveInfo.signatures?.toSet() ?: return false
        @Suppress("DEPRECATION")
        val installedSignatures = installedInfo.signatures?.toSet() ?: return false
        return archiveSignatures.isNotEmpty() && archiveSignatures == installedSignatures
    }

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, which is
     * caught here, so release can be called whether or not a download started.
     */
    fun release() {
        try {
            context?.unregisterReceiver(downloadCompleteReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
