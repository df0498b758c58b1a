/*
 * Builds the app's two Retrofit services for ApiService against Constants.API_SERVER, each created
 * lazily on first access and then kept in this singleton. Each one gets an anonymous ApiConfig
 * that adds keep-alive and app-version headers, names ResultData as the response wrapper, sends
 * failed BaseResult codes either to re-login or to a toast, and supplies MyConverterWithoutDecrypt
 * for response bodies. The two configs have the same method bodies. Only the factory call differs:
 * createService with an extra false flag, versus createServiceUpload.
 */
package com.bellenor.facepass.network

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.bellenor.facepass.bean.BaseResult
import com.bellenor.facepass.bean.ResultData
import com.bellenor.facepass.common.Constants
import com.bellenor.facepass.network.intercept.CustomGsonResponseBodyConverter
import com.bellenor.facepass.network.intercept.MyConverterWithoutDecrypt
import com.bellenor.facepass.work.LoginWorker

object ApiClient {
    /**
     * Kotlin's lazy runs this block once, on the first read, and is synchronized by default, so
     * every caller shares one service instance.
     */
    val apiService: ApiService by lazy {
        RetrofitFactory.createService(
            Constants.API_SERVER, ApiService::class.java, object : ApiConfig() {
                override fun getHeader(): Map<String, String> {
                    val headers: MutableMap<String, String> = HashMap()
                    headers["Connection"] = "keep-alive"
                    // The version code is sent as a decimal string, so a build with version code
                    // 12 sends the header v: 12.
                    headers["v"] = AppUtils.getAppVersionCode().toString()
                    return headers
                }

                override fun getResultClass(): Class<out BaseResult> {
                    return ResultData::class.java
                }

                // Successful results pass through untouched. A failure with code 100031 starts the
                // login flow through LoginWorker.startLoginOnce and shows no toast. Any other
                // failure code shows the server's message as a long toast.
                override fun dealCode(result: BaseResult) {
                    if (result.isSuccess) {
                        //成功作为正常业务流程处理
                    } else {
                        //错误统一在此处理
                        //处理逻辑根据业务需求来定
                        if (result.resultCode == 100031) {
                            //token过期接口触发
                            LoginWorker.startLoginOnce()
                        } else {
                            //业务错误
                            ToastUtils.showLong(result.resultMessage.toString())
                        }

                    }
                }

                override fun getMyResponseBodyConverter(
                    gson: Gson,
                    adapter: TypeAdapter<*>
                ): CustomGsonResponseBodyConverter<*> {
                    return MyConverterWithoutDecrypt(gson, adapter)
                }
            },
            false
        )
    }


    /**
     * This is a separate, lazily built instance that goes through createServiceUpload and passes
     * no boolean flag. Its config below matches the one above line for line.
     */
    val apiUploadService: ApiService by lazy {
        RetrofitFactory.createServiceUpload(
            Constants.API_SERVER, ApiService::class.java, object : ApiConfig() {
                override fun getHeader(): Map<String, String> {
                    val headers: MutableMap<String, String> = HashMap()
                    headers["Connection"] = "keep-alive"
                    headers["v"] = AppUtils.getAppVersionCode().toString()
                    return headers
                }

                override fun getResultClass(): Class<out BaseResult> {
                    return ResultData::class.java
                }

                override fun dealCode(result: BaseResult) {
                    if (result.isSuccess) {
                        //成功作为正常业务流程处理
                    } else {
                        //错误统一在此处理
                        //处理逻辑根据业务需求来定
                        if (result.resultCode == 100031) {
                            //token过期接口触发
                            LoginWorker.startLoginOnce()
                        } else {
                            //业务错误
                            ToastUtils.showLong(result.resultMessage.toString())
                        }

                    }
                }

                override fun getMyResponseBodyConverter(
                    gson: Gson,
                    adapter: TypeAdapter<*>
                ): com.bellenor.facepass.network.intercept.CustomGsonResponseBodyConverter<*> {
                    return MyConverterWithoutDecrypt(gson, adapter)
                }
            }
        )
    }
}
