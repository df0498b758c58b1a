/*
 * Logs in in the background with the account and password saved in MMKV and stores the returned
 * token. startLoginOnce enqueues one immediate run, replacing any pending one. startLogin waits 30
 * minutes in a global coroutine and then enqueues an hourly periodic run, replacing the existing
 * schedule. Each run posts both credentials to loginAccount and, on success, saves the response
 * data as the token; doWork turns a caught exception into a retry.
 */
package com.bellenor.facepass.work

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.TimeUtils
import com.google.gson.JsonObject
import com.bellenor.facepass.application.MyApplication
import com.bellenor.facepass.bean.ResultData
import com.bellenor.facepass.common.Constants
import com.bellenor.facepass.network.ApiClient
import com.bellenor.facepass.utils.MMKVUtils

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoginWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    private val TAG = "LoginWorker"
    // Set when the login request fails, so WorkManager tries it again later.
    private var failed = false
    companion object{
        fun startLoginOnce() {
            LogUtils.e("LoginWorker", "startLoginOnce")
            // OneTimeWorkRequestBuilder 是一次性任务的构建者
            val workRequest = OneTimeWorkRequest.Builder(LoginWorker::class.java).build()
            // REPLACE cancels any enqueued or running "LoginWorkerOnce" work before adding this
            // one.
            WorkManager.getInstance(MyApplication.instance)
                .enqueueUniqueWork("LoginWorkerOnce", ExistingWorkPolicy.REPLACE, workRequest)
        }
        @OptIn(DelicateCoroutinesApi::class)
        fun startLogin() {
            GlobalScope.launch(Dispatchers.IO){
                LogUtils.e("LoginWorker", "延时前：${TimeUtils.getNowString()}")
                // 1000*60*30 ms is 30 minutes; the wait lives only in process memory, so it ends
                // with the process.
                delay(1000*60*30L)
                LogUtils.e("LoginWorker", "延时后：${TimeUtils.getNowString()}")
            // WorkManager 最快只支持小于每 15 分钟执行一次
            val workRequest = PeriodicWorkRequest.Builder(LoginWorker::class.java, 60, TimeUnit.MINUTES).build()
            WorkManager.getInstance(MyApplication.instance)
                .enqueueUniquePeriodicWork("LoginWorker", ExistingPeriodicWorkPolicy.REPLACE, workRequest)
            }
        }
    }
    override suspend fun doWork(): Result {
        // 在这里添加你的后台逻辑，例如：上报数据、同步文件等
        loginWithSavedAccount()
        // Missing credentials still report success; a failed request is retried.
        return if (failed) Result.retry() else Result.success()
    }

    /**
     * 与后台上传数据
     */
    private suspend fun loginWithSavedAccount() {
        //登录账号，请求token
        try {
            val body = JsonObject()
            val account= MMKVUtils.getString(Constants.KEY_LOGIN_ACCOUNT)
            val password= MMKVUtils.getString(Constants.KEY_LOGIN_PWD)
            // Both values must be non-empty; otherwise no request is sent and failed stays false.
            if (account.isNotEmpty() && password.isNotEmpty()) {
                body.addProperty("password",password)
                body.addProperty("username",account)
            }else{
                LogUtils.e(TAG, "登录账号空：" )
                return
            }
            // A null response makes !! throw, and the catch below handles it like any other
            // failure.
            val resultData = ApiClient.apiService.loginAccount(body)!!
            // An unsuccessful response is neither stored nor counted as failed, so doWork still
            // reports success.
            if (resultData.isSuccess()){
                LogUtils.e(TAG, "自动登录成功" )
                resultData.data?.let {
                    // The token is saved as the text form of data, whatever its type.
                    MMKVUtils.put(Constants.KEY_TOKEN,resultData.data.toString())
                }
            }
        }catch (e:Exception){
            // Any failure, network or parsing, leaves the stored token unchanged.
            e.printStackTrace()
            failed = true
        }

    }
}
