/*
 * Read-only holder of a login account, a nickname and a createUrlIp string.
 */
package com.bellenor.facepass.bean

class SystemUserBean {
    val loginaccount: String? = null
    val nickname: String? = null
    val createUrlIp: String? = null
}
