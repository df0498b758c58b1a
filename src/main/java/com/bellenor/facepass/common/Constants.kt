/*
 * Holds the app's preference keys, server addresses, payment-failure values and cashier and face
 * mode codes. It also keeps a first-run flag backed by MMKV with a lazily filled cache.
 * setFirstRun writes the stored value and updates the cache together, so isFirstRun reads storage
 * at most once until the next set.
 */
package com.bellenor.facepass.common

import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mmkv.MMKV
import com.bellenor.facepass.bean.UserInfoBean
import com.bellenor.facepass.utils.SystemTimeUtils

object Constants {

    var KEY_FIXED_MONEY = "fixed_money"
    var KEY_TOKEN = "token"
    var KEY_LOGIN_ACCOUNT = "loginaccount"
    var KEY_LOGIN_PWD = "loginapwd"
    var KEY_SHOP_INFO = "shop_info"
    var KEY_TIMESTAMP = "timestamp"
    var KEY_PAY_PRICE = "pay_price"
    var KEY_PAY_ERROR_INFO = "pay_error_info"
    var KEY_DEVICE_SN = "key_device_sn"

       var API_SERVER = "https://api.example/"
       var MQTT_SERVER = "tcp://127.0.0.1:1883"

   var PAY_FAIL_NO_FACE = "未识别到人脸"
   var PAY_FAIL_LEAVING_SCHOOL = 2
   var PAY_FAIL_WITHDRAWING = 3
   var PAY_FAIL_INSUFFICIENT_BALANCE = "余额不足"
   var PAY_FAIL_PAYMENT_LIMIT = 5
   var PAY_FAIL_INTERFACE_ERROR = 99



    /*--------------收银模式-------------------*/

    //灵活收银模式
    var CASHIER_FLEXIBLE_MODE = 1
    //快速收银模式
    var CASHIER_FAST_MODE = 2
    //不加入秒结模式
    var CASHIER_SIGNOUT = 3
    //只用人脸
    var CASHIER_FACE = 4
    var CASHIER_MODE_KEY = "cashier_mode"

    //--------人脸模式------------
    //人脸刷脸
    var FACE_SHOW_MODE = 1
    //人脸俯视
    var FACE_DOWN_MODE = 2
    var FACE_MODE_KEY = "face_mode"

    /*----------------MMKV存储----------*/
    const val KEY_IS_FIRST_RUN = "key_is_first_run"

    /**
     * A null value means storage has not been read yet, so the next isFirstRun call queries MMKV.
     */
    private var cachedFirstRun: Int? = null

    /**
     * Only the timestamp is used, to set the system clock. A null bean or timestamp does nothing,
     * and any exception is printed and reported to Bugly rather than thrown.
     */
    fun saveLoginInfo(result: UserInfoBean?) {
        try {
            result?.timestamp?.let {
                SystemTimeUtils.updateSystemTime(it.toLong())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            CrashReport.postCatchedException(e)
        }
    }

    fun isFirstRun(): Int? {
        // Absent keys decode as 1. Changes written to MMKV other than through setFirstRun are not
        // seen once this cache is filled.
        if (cachedFirstRun == null) {
            cachedFirstRun = MMKV.defaultMMKV().decodeInt(KEY_IS_FIRST_RUN, 1)
        }
        return cachedFirstRun
    }

    fun setFirstRun(value: Int?) {
        // Null removes the key and clears the cache, so the next isFirstRun rereads storage and
        // gets the default 1.
        if (value == null) MMKV.defaultMMKV().remove(KEY_IS_FIRST_RUN) else MMKV.defaultMMKV().encode(KEY_IS_FIRST_RUN,value)
        cachedFirstRun = value
    }
}
