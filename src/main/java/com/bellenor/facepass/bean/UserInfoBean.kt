/*
 * Mutable user record holding login account, password, nickname and platform or channel flags as
 * nullable Booleans, except platformenabled, which is a String.
 */
package com.bellenor.facepass.bean

class UserInfoBean {
    var loginaccount: String? = null
    var loginPwd: String? = null
    var nickname: String? = null
    var channelenabled: Boolean? = null
    var onplatform: Boolean? = null
    var platformenabled: String? = null
    var type: String? = null
    var headorganizationflag: Boolean? = null
    var timestamp: String? = null
}
