/*
 * Declares the endpoints as Retrofit suspend functions, so they are awaited from coroutines, and
 * each response body is converted into a ResultData wrapper with a typed payload. POST endpoints
 * take a prebuilt Gson JsonObject as the whole request body. GET endpoints pass at most one query
 * parameter.
 */
package com.bellenor.facepass.network

import com.google.gson.JsonObject
import com.bellenor.facepass.bean.AccountBalanceBean
import com.bellenor.facepass.bean.CreateResultBean
import com.bellenor.facepass.bean.FaceInfoListBean
import com.bellenor.facepass.bean.ReceiptBean
import com.bellenor.facepass.bean.ResultData
import com.bellenor.facepass.bean.ShopBean
import com.bellenor.facepass.bean.SystemUserBean
import com.bellenor.facepass.bean.UpdateVersionBean
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Most methods return a nullable ResultData, but getBalance declares a non-null one. uploadLog is
 * multipart: requestid goes as a part built from a RequestBody, and the file goes as a
 * MultipartBody.Part that carries its own part headers.
 */
interface ApiService {
    //登陆
    @POST("/pos/account/signin")
    suspend fun loginAccount(@Body json: JsonObject): ResultData<String>?

    //退出登录
    @GET("/pos/account/signout")
    suspend fun getSignout(): ResultData<String>?

    //获取用户 充值
    @GET("/pos/member/balance/ztbalanceaccount")
    suspend fun getBalance(@Query("memberid") memberid: String): ResultData<AccountBalanceBean>

    //获取用户信息
    @GET("/pos/account/sysuser/item/user")
    suspend fun getSystemUser(): ResultData<SystemUserBean>?

    //创建收款二维码
    @POST("/pos/pay/scanpay/create")
    suspend fun create(@Body json: JsonObject): ResultData<CreateResultBean>?

    //反扫收款接口
    @POST("/pos/pay/scanpay/pos/precreate")
    suspend fun preCreate(@Body json: JsonObject): ResultData<CreateResultBean>?

    //设备同步接口
    @POST("/pos/product/device/face/device/sync")
    suspend fun deviceSync(@Body json: JsonObject): ResultData<FaceInfoListBean>?

    //设备订阅接口
    @POST("/pos/product/device/face/device/subscriber")
    suspend fun deviceSubscriber(@Body json: JsonObject): ResultData<String>?

    //获取店铺信息
    @GET("/pos/product/pos/getdeviceshopinfovo")
    suspend fun getDeviceshopinfovo(@Query("devicesn") devicesn: String?): ResultData<ShopBean>?

    //结算接口
    @POST("pos/order/pos/receipt/v1")
    suspend fun receipt(@Body json: JsonObject): ResultData<ReceiptBean>?

    //获取版本号
    @GET("/pos/common/appversion/androidcampusposdetail")
    suspend fun getCheckVersion(): ResultData<UpdateVersionBean>?

    @Multipart
    @POST("/pos/risk/log/push")
    suspend fun uploadLog(
        @Part("requestid") requestid: RequestBody,
        @Part file: MultipartBody.Part
    ): ResultData<String>?

}
