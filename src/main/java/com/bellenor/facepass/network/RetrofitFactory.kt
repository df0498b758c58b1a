package com.bellenor.facepass.network

import com.bellenor.facepass.common.Constants
import com.bellenor.facepass.network.intercept.CustomGsonConverterFactory
import com.bellenor.facepass.network.intercept.CustomGsonResponseBodyConverter
import com.bellenor.facepass.utils.MMKVUtils
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

/**
 * Builds Retrofit services on OkHttp: the config's headers and the saved token on every request,
 * the config's response converter, and config.dealCode on every response parsed as its result class.
 */
object RetrofitFactory {

    /** [encrypt] is not supported: bodies are plain JSON (callers pass false). */
    @Suppress("UNUSED_PARAMETER")
    fun <T> createService(url: String, clazz: Class<T>, config: ApiConfig, encrypt: Boolean): T =
        build(url, clazz, config, 15)

    /** For multipart uploads: longer time-outs. */
    fun <T> createServiceUpload(url: String, clazz: Class<T>, config: ApiConfig): T =
        build(url, clazz, config, 120)

    /**
     * Each service gets its own OkHttpClient, with one timeout for connect, read and write: 15 s
     * normally, 120 s for uploads.
     */
    private fun <T> build(url: String, clazz: Class<T>, config: ApiConfig, timeoutSeconds: Long): T {
        val client = OkHttpClient.Builder()
            .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val builder = chain.request().newBuilder()
                // header() replaces an earlier value of the same name. The token is set after
                // these, so it overrides a config "token" header.
                config.getHeader()?.forEach { (k, v) -> builder.header(k, v) }
                // Read per request, so a token saved after login is used at once.
                val token = MMKVUtils.getString(Constants.KEY_TOKEN)
                // With no saved token the header is left out rather than sent empty.
                if (token.isNotEmpty()) builder.header("token", token)
                chain.proceed(builder.build())
            }
            .build()
        // Every response converter is wrapped, so dealCode sees results from all services built
        // here.
        val factory = CustomGsonConverterFactory.create(Gson()) { gson, adapter ->
            DealCodeConverter(gson, adapter, config.getMyResponseBodyConverter(gson, adapter), config)
        }
        // Retrofit rejects a base url whose path does not end in "/".
        return Retrofit.Builder().baseUrl(url).client(client).addConverterFactory(factory).build()
            .create(clazz)
    }

    /** Parses with the config's converter (or the default one), then hands a result to dealCode. */
    @Suppress("UNCHECKED_CAST")
    private class DealCodeConverter(
        gson: Gson,
        adapter: TypeAdapter<*>,
        private val inner: CustomGsonResponseBodyConverter<*>?,
        private val config: ApiConfig
    ) : CustomGsonResponseBodyConverter<Any?>(gson, adapter as TypeAdapter<Any?>) {
        override fun convert(value: ResponseBody): Any? {
            // Without a config converter, the base class parses the body directly.
            val result = if (inner != null) inner.convert(value) else super.convert(value)
            val resultClass = config.getResultClass()
            // Results of other types skip dealCode; the parsed object is returned either way.
            if (resultClass != null && resultClass.isInstance(result)) config.dealCode(resultClass.cast(result)!!)
            return result
        }
    }
}
