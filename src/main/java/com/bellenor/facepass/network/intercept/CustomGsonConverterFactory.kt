/*
 * Supplies Retrofit with Gson-based converters: each request or response type is resolved to a
 * Gson TypeAdapter. For outgoing bodies the adapter is wrapped in CustomGsonRequestBodyConverter.
 * For incoming bodies it is wrapped in whatever the optional getResponseBodyConverter hook builds,
 * or in CustomGsonResponseBodyConverter when no hook is set. The hook is a mutable property read
 * on each responseBodyConverter call, and request conversion ignores it.
 */
package com.bellenor.facepass.network.intercept

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.Retrofit

/**
 * 自定义Gson转换工厂，可通过getResponseBodyConverter替换响应体转换器
 */
class CustomGsonConverterFactory(
    private val gson: Gson,
    var getResponseBodyConverter: ((Gson, TypeAdapter<*>) -> CustomGsonResponseBodyConverter<*>)? = null
) : Converter.Factory() {
    override fun responseBodyConverter(
        type: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *> {
        val adapter = gson.getAdapter(TypeToken.get(type))
        // The hook's return type is non-null, so the fallback is taken only when no hook is set.
        return getResponseBodyConverter?.invoke(gson, adapter) ?: CustomGsonResponseBodyConverter(
            gson,
            adapter
        )
    }

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<Annotation>,
        methodAnnotations: Array<Annotation>,
        retrofit: Retrofit?
    ): Converter<*, RequestBody> {
        val adapter = gson.getAdapter(TypeToken.get(type))
        return CustomGsonRequestBodyConverter(gson, adapter)
    }

    companion object {
        @JvmOverloads
        fun create(
            gson: Gson? = Gson(),
            getResponseBodyConverter: ((Gson, TypeAdapter<*>) -> CustomGsonResponseBodyConverter<*>)? = null
        ): CustomGsonConverterFactory {
            // gson is nullable so Java callers can pass null, which fails here rather than later
            // inside a converter.
            if (gson == null) throw NullPointerException("gson == null")
            return CustomGsonConverterFactory(gson, getResponseBodyConverter)
        }
    }
}
