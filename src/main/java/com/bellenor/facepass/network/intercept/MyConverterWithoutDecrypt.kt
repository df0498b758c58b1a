/*
 * Turns a JSON response body into T with no decryption step, after normalising a primitive "data"
 * field on the root object.
 */
package com.bellenor.facepass.network.intercept

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.TypeAdapter

import java.io.IOException

import okhttp3.ResponseBody

/**
 * 用于无需解密情况下的gson转换
 */
class MyConverterWithoutDecrypt<T>(gson: Gson, adapter: TypeAdapter<T>) :
    CustomGsonResponseBodyConverter<T>(gson, adapter) {

    @Throws(IOException::class)
    override fun convert(value: ResponseBody): T {
        val response: String = value.string()

        val jsonElement: JsonElement = gson.fromJson(response, JsonElement::class.java)
        // Only a primitive data is touched. With code "0" it is replaced by its string form, so
        // {"code":"0","data":12} gets data "12". Any other code turns it into JSON null, and
        // object or array data passes through unchanged.
        if (jsonElement.isJsonObject && jsonElement.asJsonObject.has("data") && jsonElement.asJsonObject["data"].isJsonPrimitive) {
            jsonElement.asJsonObject.addProperty(
                "data", if (jsonElement.asJsonObject["code"].asString == "0")
                    jsonElement.asJsonObject["data"].asString
                else
                    null
            )
        }
        val result: T = adapter.fromJsonTree(jsonElement)
        value.close()
        return result
    }
}
