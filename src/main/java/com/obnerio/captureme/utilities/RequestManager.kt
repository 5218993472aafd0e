/*
 * Fixed integer request codes, each distinct, grouped in ranges: 0–2, 11–12 and 21–23.
 */
package com.obnerio.captureme.utilities

import androidx.annotation.Keep

@Keep
object RequestManager {
    val CAMERA_PERMISSION = 0
    val RECORD_AUDIO_PERMISSION = 1
    val READ_EXTERNAL_STORAGE = 2


    val EMAIL_PERMISSION = 11
    val CHOOSE_EMAIL = 12


    val SELECT_FOREGROUND_PICTURE = 21
    val SELECT_FOREGROUND_ANIMATION = 22


    val SELECT_LOCAL_SAVE_PATH = 23
}
