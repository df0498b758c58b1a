/*
 * Pulls member face records from the server page by page and writes each one into the local face
 * library as a background WorkManager job. startSyncDataOnce enqueues the worker under one unique
 * name. doWork then runs getSyncData from page 1. That method fetches a page, hands each row to
 * addFaceUser and recurses into the next page until the computed page count is reached. Any
 * unsuccessful response or exception stops the chain and sets the shared failed flag, which doWork
 * turns into a retry; faces already written stay in place.
 */
package com.bellenor.facepass.work

import android.content.Context
import android.util.Base64
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.blankj.utilcode.util.LogUtils
import com.example.datalibrary.api.FaceApi
import com.example.datalibrary.model.User
import com.google.gson.JsonObject
import com.tencent.bugly.crashreport.CrashReport
import com.bellenor.facepass.application.MyApplication
import com.bellenor.facepass.bean.FaceInfoBean
import com.bellenor.facepass.network.ApiClient

class SyncDataWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {
    private val TAG = "SyncDataWorker"
    val page: Int = 1
    // Set when a page fails, so WorkManager runs the sync again later.
    private var failed = false
    /**
     * Runs the whole sync before reading failed, so the flag reflects every page attempted in this
     * run.
     */
    override suspend fun doWork(): Result {
        syncFaceData()
        return if (failed) Result.retry() else Result.success()
    }

    private suspend fun syncFaceData() {
        getSyncData(page)
    }

    /**
     * Each call handles one page of up to 100 rows. The non-null assertion on the response means a
     * null reply throws and is caught below as a failure.
     */
    private suspend fun getSyncData(currentPage: Int) {
        try {
            val params = JsonObject()
            params.addProperty("page", currentPage)
            params.addProperty("size", 100)
            val resultData = ApiClient.apiService.deviceSync(params)!!
            if (resultData.isSuccess) {
                val faceList = resultData.data
                if (faceList != null) {
                    //获取总页数
                    val total = faceList.total ?: "0"
                    val size = faceList.size
                    //总页数
                    val totalPage = if (size > 0) {
                        if (total.toInt() % size == 0) total.toInt() / size else total.toInt() / size + 1
                    } else {
                        1
                    }

                    //当前页小于等于总页数
                    if (currentPage <= totalPage && currentPage >= 1) {
                        LogUtils.d("当前页：" + currentPage + ", 总页数：" + totalPage)
                        val rows = faceList.rows
                        rows?.forEach { faceInfo ->
                            addFaceUser(faceInfo)
                        }
                    }

                    //递归获取后续页人脸数据
                    if (currentPage < totalPage) {
                        LogUtils.d("多条当前页：" + (currentPage + 1) + ", 总页数：" + totalPage)
                        getSyncData(currentPage + 1)
                    }
                }
            } else {
                failed = true
            }
        } catch (e: Exception) {
            failed = true
            val message = "同步数据时发生错误：" + e.message
            LogUtils.e(message, e)
            CrashReport.postCatchedException(e)
        }
    }

    /**
     * Records without a feature are skipped silently, and a null id, name, URL or phone becomes an
     * empty string. If a user with the same id already exists it is updated; otherwise a new one
     * is registered. Errors here are logged and reported but do not set failed, so one bad record
     * does not cause a retry.
     */
    private suspend fun addFaceUser(faceInfo: FaceInfoBean) {
        val memberId = faceInfo.memberid ?: ""
        val imgUrl = faceInfo.imgurl ?: ""
        val name = faceInfo.membername ?: ""
        val phone = faceInfo.phone ?: ""
        faceInfo.feature?.let { base64Feature ->
            LogUtils.d("人脸信息memberId:" + memberId + "==name:" + name)
            try {
                val feature = Base64.decode(base64Feature.toByteArray(), Base64.DEFAULT)
                val list = FaceApi.getInstance().getUserListByUserId(memberId)
                if (list != null && list.isNotEmpty()) {
                    val user = User()
                    user.setUserId(memberId)
                    user.setUserName(name)
                    user.setFeature(feature)
                    user.setImageName(imgUrl)
                    val updateUserInfo = FaceApi.getInstance().updateUserInfo(
                        memberId,
                        name,
                        imgUrl,
                        feature,
                        phone
                    )
                    LogUtils.d("更新人脸库结果：$updateUserInfo")
                } else {
                    val registerResult = FaceApi.getInstance().registerUserIntoDBmanager(
                        null,
                        memberId,
                        name,
                        imgUrl,
                        null,
                        feature,
                        phone
                    )
                    LogUtils.d("注册人脸库结果：$registerResult")
                }
            } catch (e: Exception) {
                val message = "处理人脸数据时发生错误：" + e.message
                LogUtils.e(message, e)
                CrashReport.postCatchedException(e)
            }
        }
    }

    companion object {
        fun startSyncDataOnce() {
            val workRequest: OneTimeWorkRequest =
                OneTimeWorkRequest.Builder(SyncDataWorker::class.java).build()
            // REPLACE cancels any pending or running sync with this name and keeps only the newest
            // request.
            WorkManager.getInstance(MyApplication.instance).enqueueUniqueWork(
                "SyncDataOnce",
                ExistingWorkPolicy.REPLACE,
                workRequest
            )
        }
    }
}
