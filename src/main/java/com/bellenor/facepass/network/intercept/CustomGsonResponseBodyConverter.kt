/*
 * Retrofit response converter: reads one JSON value with the adapter, closing the body on success
 * or failure; open so RetrofitFactory's converter can extend it.
 */
package com.bellenor.facepass.network.intercept

import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonToken
import okhttp3.ResponseBody
import retrofit2.Converter

/**
 * Parses a JSON response body with the adapter; subclasses may pre-process the text first.
 */
open class CustomGsonResponseBodyConverter<T>(
    protected val gson: Gson,
    protected val adapter: TypeAdapter<T>
) : Converter<ResponseBody, T> {

    override fun convert(value: ResponseBody): T {
        value.use {
            val reader = gson.newJsonReader(it.charStream())
            val result = adapter.read(reader)
            // Trailing content after the value makes the conversion fail instead of being ignored.
            if (reader.peek() != JsonToken.END_DOCUMENT) throw JsonIOException("JSON document was not fully consumed.")
            return result
        }
    }
}
