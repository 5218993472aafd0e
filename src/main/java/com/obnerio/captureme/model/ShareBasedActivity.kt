package com.obnerio.captureme.model

/**
 * set of scopes required for using Gmail API
 * */
val EMAIL_SCOPES = listOf("https://www.googleapis.com/auth/gmail.compose", "https://www.googleapis.com/auth/gmail.send")

/*** Tag map for each share control tag ***/
val SHARE_EMAIL = "Share.Email"
/**
 * Tag strings identifying share controls, in the same set as SHARE_EMAIL.
 */
val SHARE_FACEBOOK = "Share.Facebook"
val SHARE_QRCODE = "Share.QRCODE"
val SHARE_PRINT = "Share.Print"
val SHARE_LOCAL_SAVE = "Share.Local.Save"
