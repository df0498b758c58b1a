/*
 * Keeps the default MMKV store in a singleton that must be set by init before use; until then the
 * typed put and get helpers throw IllegalStateException. put picks the encoder from the value's
 * runtime type and turns null into removal. putObject and getObject store objects as Gson JSON but
 * read mmkv directly, so before init they do nothing or return null instead of throwing.
 */
package com.bellenor.facepass.utils

import android.content.Context
import com.google.gson.Gson
import com.tencent.mmkv.MMKV

/**
 * Description: 基于腾讯MMKV的封装工具类
 */
object MMKVUtils {
    var mmkv: MMKV?= null
    // Gson 实例（用于处理对象序列化）
    val gson: Gson = Gson()

    /**
     * defaultMMKV requires MMKV.initialize to have been called first.
     */
    fun init(context: Context) {
        mmkv = MMKV.defaultMMKV()
    }
    // 检查是否已初始化
    private fun getMMKV(): MMKV {
        return mmkv ?: throw IllegalStateException("MMKV is not initialized")
    }
    // 存储方法（支持自动类型识别）
    fun put(key: String, value: Any?) {
        // The runtime type picks the encoder, so 5 is stored as Int and 5L as Long; other types
        // such as Short or List throw IllegalArgumentException.
        when (value) {
            is String -> getMMKV().encode(key, value)
            is Int -> getMMKV().encode(key, value)
            is Boolean -> getMMKV().encode(key, value)
            is Float -> getMMKV().encode(key, value)
            is Long -> getMMKV().encode(key, value)
            is Double -> getMMKV().encode(key, value)
            is Set<*> -> getMMKV().encode(key, value as Set<String>)
            // Null deletes the key instead of storing an empty value.
            null -> removeValueForKey(key)
            else -> throw IllegalArgumentException("Unsupported type")
        }
    }

    // 获取常用类型方法
    fun getString(key: String, defValue: String = ""): String = getMMKV().decodeString(key, defValue) ?: ""
    fun getInt(key: String, defValue: Int = 0): Int = getMMKV().decodeInt(key, defValue)
    fun getBoolean(key: String, defValue: Boolean = false): Boolean = getMMKV().decodeBool(key, defValue)
    fun getFloat(key: String, defValue: Float = 0f): Float = getMMKV().decodeFloat(key, defValue)
    fun getLong(key: String, defValue: Long = 0L): Long = getMMKV().decodeLong(key, defValue)
    fun getDouble(key: String, defValue: Double = 0.0): Double = getMMKV().decodeDouble(key, defValue)

    fun getStringSet(key: String, defValue: Set<String> = setOf()): Set<String> {
        return getMMKV().decodeStringSet(key, defValue)
    }

    // 判断键是否存在
    fun containsKey(key: String): Boolean {
        return getMMKV().containsKey(key)
    }
    /**
     * 存储任意对象（通过Gson序列化）
     */
    inline fun<reified T> putObject(key: String, obj: T) {
        // A null object is skipped, leaving any stored value for the key unchanged.
        if (obj != null) {
            // 序列化对象为JSON字符串
            val json = gson.toJson(obj)
            // 存储到 MMKV
            mmkv?.encode(key, json)
        }
    }

    /**
     * 获取并反序列化对象
     */
    inline fun<reified T> getObject(key: String): T? {
        // 从 MMKV 读取 JSON 字符串
        val json = mmkv?.decodeString(key)
        // 反序列化为对象
        return json?.let { gson.fromJson(it, T::class.java) }
    }

    // 删除键
    fun removeValueForKey(key: String) {
        getMMKV().removeValueForKey(key)
    }
    // 清空所有存储
    fun clearAll() {
        getMMKV().clearAll()
    }

}
