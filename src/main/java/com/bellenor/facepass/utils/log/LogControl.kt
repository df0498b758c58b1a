package com.bellenor.facepass.utils.log

import android.content.Context
import com.bellenor.facepass.log.MyLog

/**
 * Log file settings, applied to MyLog; call before MyLog.init, which reads them.
 */
object LogControl {
    /** Switches the file log on or off and writes it under [folder] of the external files dir. */
    fun init(context: Context, folder: String, enable: Boolean) {
        // The folder is set before the file log is switched on, so it is in place when the file
        // opens.
        MyLog.logFolder = folder
        MyLog.enableLogFile(enable)
    }

    /** Rotates the log file at [mb] megabytes. */
    fun setLogSize(mb: Int) {
        // Passes mb * 1024, e.g. 5 becomes 5120.
        MyLog.setMaxFileSize(mb * 1024)
    }
}
