package com.obnerio.captureme.utilities

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

object LogManager {

    /**
     * Appends one time-stamped line to the log file at SettingManager.logFilePath (log.txt).
     */
    @Synchronized
    fun log(message: String) {
        try {
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
            File(SettingManager.logFilePath).appendText("$time $message\n")
        } catch (e: Exception) {
            Log.e("LogManager", "Failed to write log due to $e")
        }
    }
}
