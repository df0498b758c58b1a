/*
 * Holds default per-service network hooks. Every method returns null or does nothing, so a
 * subclass overrides only the headers, result class, error-code handling or body converter it
 * needs.
 */
package com.bellenor.facepass.network

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.bellenor.facepass.bean.BaseResult
import com.bellenor.facepass.network.intercept.CustomGsonResponseBodyConverter

open class ApiConfig {
    //需要加请求头重写
    open fun getHeader(): Map<String, String>? {
        return null
    }

    //需要自定义返回
    open fun getResultClass(): Class<out BaseResult>? {
        return null;
    }

    //业务错误码处理，可以写Toast
    open fun dealCode(result: BaseResult) {}

    //自定义Gson统一处理类
    open fun getMyResponseBodyConverter(
        gson: Gson,
        adapter: TypeAdapter<*>
    ): CustomGsonResponseBodyConverter<*>? {
        return null;
    }

}
