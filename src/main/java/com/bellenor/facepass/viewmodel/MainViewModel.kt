/*
 * Wraps the app's server calls (login, logout, user and balance lookups, shop and receipt info,
 * order pre-creation and creation, device data sync, version check) and exposes LiveData for a
 * failure message, a pay state and a pay price. Each request method builds any JSON body inside
 * its request lambda, passes it with success and error handlers to the inherited executeRequest,
 * and relays the ResultData to the caller's callback. On error the handler logs and passes null
 * instead. The shop-scoped calls (receipt, preCreate, payCreate) first read the shop JSON stored
 * in MMKV under KEY_SHOP_INFO and take shopid from it, so that entry must already be saved before
 * they can send anything.
 */
package com.bellenor.facepass.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.JsonObject
import com.bellenor.facepass.base.BaseViewModel
import com.bellenor.facepass.bean.AccountBalanceBean
import com.bellenor.facepass.bean.CreateResultBean
import com.bellenor.facepass.bean.FaceInfoListBean
import com.bellenor.facepass.bean.ReceiptBean
import com.bellenor.facepass.bean.ResultData
import com.bellenor.facepass.bean.ShopBean
import com.bellenor.facepass.bean.SystemUserBean
import com.bellenor.facepass.bean.UpdateVersionBean
import com.bellenor.facepass.common.Constants
import com.bellenor.facepass.network.ApiClient
import com.bellenor.facepass.utils.MMKVUtils

class MainViewModel : BaseViewModel() {

    /**
     * Backing field for failInfo, written by setFailInfo through value, which LiveData accepts
     * only on the main thread, so calling setFailInfo from a background thread throws.
     */
    val _failInfo = MutableLiveData<String>()
    val failInfo: LiveData<String>
        get() = _failInfo

    /**
     * Starts at 0.0 and is not written anywhere in this class; payCreate has a parameter with the
     * same name that shadows it, so that method never reads this LiveData.
     */
    val payprice = MutableLiveData<Double>(0.0)

    /**
     * Starts at 0 and is written only through setState on the main thread, with payState as the
     * read-only view; what each number means is decided by the callers of setState.
     */
    val _paystate = MutableLiveData<Int>(0)
    val payState: LiveData<Int>
        get() = _paystate

    fun setFailInfo(info: String) {
        _failInfo.value = info
    }

    fun setState(state: Int) {
        _paystate.value = state
    }

    /**
     * 登录
     */
    fun login(userName: String, userPwd: String, callBack: (ResultData<String>?) -> Unit) {
        // The body holds just password and username and is assembled inside the request lambda, so
        // it is built when executeRequest invokes that lambda.
        executeRequest(
            request = { ->
                val jsonObject = JsonObject()
                jsonObject.addProperty("password", userPwd)
                jsonObject.addProperty("username", userName)
                ApiClient.apiService.loginAccount(jsonObject)
            },
            onSuccess = { result ->
                callBack(result)
            },
            onError = { error ->
                LogUtils.e("facePay onError:" + error)
                callBack(null)
            }
        )
    }

    /**
     * 获取收款信息
     */
    fun receipt(callBack: (ResultData<ReceiptBean>?) -> Unit) {
        // The empty default means a missing KEY_SHOP_INFO entry and a stored empty string both
        // stop here with a toast, and callBack is not called in that case.
        val shopString = MMKVUtils.getString(Constants.KEY_SHOP_INFO, "")
        if (shopString.isEmpty()) {
            ToastUtils.showShort("店铺信息不能为空！")
            return
        }
        // If the stored JSON parses to null or carries no shopid, shopId falls back to "" and the
        // request still goes out with an empty id.
        val bean = GsonUtils.fromJson(shopString, ShopBean::class.java)
        val shopId = bean?.shopid ?: ""
        executeRequest(
            request = { ->
                val jsonObject = JsonObject()
                jsonObject.addProperty("shopid", shopId)
                ApiClient.apiService.receipt(jsonObject)
            },
            onSuccess = { result ->
                callBack(result)
            },
            onError = { error ->
                LogUtils.e("facePay onError:" + error)
                callBack(null)
            }
        )
    }

    /**
     * 注销登录
     */
    fun getSignOut(callBack: (ResultData<String>?) -> Unit) {
        // The logout request takes no body or arguments, and any error reaches the caller as null.
        executeRequest(
            request = { ->
                ApiClient.apiService.getSignout()
            },
            onSuccess = { result ->
                callBack(result)
            },
            onError = { error ->
                LogUtils.e("facePay onError:" + error)
                callBack(null)
            }
        )
    }

    /**
     * 获取当前用户信息
     */
    fun getSystemUser(callBack: (ResultData<SystemUserBean>?) -> Unit) {
        // A failed request yields a null result.
        executeRequest(
            request = { ->
                ApiClient.apiService.getSystemUser()
            },
            onSuccess = { result ->
                callBack(result)
            },
            onError = { error ->
                LogUtils.e("facePay onError:" + error)
                callBack(null)
            }
        )

    }

    /**
     * 获取店铺信息
     */
    fun getDeviceshopinfovo(deviceSn: String?, callBack: (ResultData<ShopBean>?) -> Unit) {
        // deviceSn may be null and is handed to the API unchanged; this method logs under its own
        // tag rather than the "facePay" tag used by most others.
        executeRequest(
            request = { ->
                ApiClient.apiService.getDeviceshopinfovo(deviceSn)
            },
            onSuccess = { result ->
                callBack(result)
            },
            onError = { error ->
                LogUtils.e("getDeviceshopinfovo onError:" + error)
                callBack(null)
            }
        )
    }


    /**
     * 获取当前用户余额
     */
    fun getBalance(memberid: String, callBack: (ResultData<AccountBalanceBean>?) -> Unit) {
        // memberid is passed to the API as a plain argument rather than inside a JSON body.
        executeRequest(
            request = { ->
                ApiClient.apiService.getBalance(memberid)
            },
            onSuccess = { result ->
                callBack(result)
            },
            onError = { error ->
                LogUtils.e("facePay onError:" + error)
                callBack(null)
            }
        )
    }

    /**
     * 下单预创建
     */
    fun preCreate(uid: String, price: Double, callBack: (ResultData<CreateResultBean>?) -> Unit) {
        // Same shop lookup as receipt, but an empty entry returns silently with no toast and no
        // callback. For uid "u1" and price 12.5 the body is balancefacepay true, balancepayoption
        // 1, fixpricetotal 12.5, shopid from the stored shop and uid "u1".
        var shopString = MMKVUtils.getString(Constants.KEY_SHOP_INFO, "")
        if (shopString.isEmpty()) return
        var bean = GsonUtils.fromJson(shopString, ShopBean::class.java)
        var shopId = bean?.shopid ?: ""
        executeRequest(
            request = { ->
                val jsonObject = JsonObject()
                jsonObject.addProperty("balancefacepay", true)
                jsonObject.addProperty("balancepayoption", 1)
                jsonObject.addProperty("fixpricetotal", price)
                jsonObject.addProperty("shopid", shopId)
                jsonObject.addProperty("uid", uid)
                ApiClient.apiService.preCreate(jsonObject)
            },
            onSuccess = { result ->
                callBack(result)
            },
            onError = { error ->
                LogUtils.e("facePay onError:" + error)
                callBack(null)
            }
        )
    }

    /**
     * 下单创建
     */
    fun payCreate(
        uid: String,
        payprice: Double,
        pricetotal: Double,
        orderplaceid: String?,
        callBack: (ResultData<CreateResultBean>?) -> Unit
    ) {
        // The payprice argument, not the class LiveData of that name, is what goes out as
        // fixpricetotal. An empty shop entry returns here with no toast and no callback.
        var shopString = MMKVUtils.getString(Constants.KEY_SHOP_INFO, "")
        if (shopString.isEmpty()) return
        var bean = GsonUtils.fromJson(shopString, ShopBean::class.java)
        var shopId = bean?.shopid ?: ""
        executeRequest(
            request = { ->
                val jsonObject = JsonObject()
                jsonObject.addProperty("balancefacepay", true)
                jsonObject.addProperty("balancepayoption", 1)
                jsonObject.addProperty("fixpricetotal", payprice)
                jsonObject.addProperty("shopid", shopId)
                jsonObject.addProperty("uid", uid)
                if (orderplaceid != null) {
                    // Added only when non-null, so with no order id the key is absent from the
                    // body rather than sent as a JSON null.
                    jsonObject.addProperty("orderplaceid", orderplaceid)
                }
                ApiClient.apiService.create(jsonObject)
            },
            onSuccess = { result ->
                callBack(result)
            },
            onError = { error ->
                LogUtils.e("facePay onError:" + error?.message)
                callBack(null)
            }
        )
    }


    /**
     * 设备数据同步
     */
    fun deviceSync(page: Int, size: Int, callBack: (ResultData<FaceInfoListBean>?) -> Unit) {
        // Like getSystemUser, a failed request yields a null result, so a paging loop driven by
        // this callback learns that the page failed.
        executeRequest(
            request = { ->
                val jsonObject = JsonObject()
                jsonObject.addProperty("page", page)
                jsonObject.addProperty("size", size)
                ApiClient.apiService.deviceSync(jsonObject)
            },
            onSuccess = { result ->
                callBack(result)
            },
            onError = { error ->
                LogUtils.e("facePay onError:" + error)
                callBack(null)
            }
        )
    }


    /**
     * 获取版本
     */
    fun getCheckVersion(callBack: (ResultData<UpdateVersionBean>?) -> Unit) {
        // The version check logs under its own tag, and a failed check gives the callback null
        // just as the other requests do.
        executeRequest(
            request = { ->
                ApiClient.apiService.getCheckVersion()
            },
            onSuccess = { result ->
                callBack(result)
            },
            onError = { error ->
                LogUtils.e("getCheckVersion onError:" + error)
                callBack(null)
            }
        )
    }

}
