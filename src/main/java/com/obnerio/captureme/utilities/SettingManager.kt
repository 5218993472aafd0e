package com.obnerio.captureme.utilities

/**
 * Keys for entries in the settings file.
 */
const val EMAIL_FUNC = "email.enabled"
const val FACEBOOK_FUNC = "facebook.enabled"
const val PRINT_FUNC = "print.enabled"
const val RECORD_FUNC = "record.enabled"
const val DOWNLOAD_FUNC = "download.enabled"
const val QRCODE_FUNC = "qrcode.enabled"
const val AI_FUNC = "ai.enabled"

const val CAMERA_ID = "camera.id"
const val CAMERA_ORIENTATION = "camera.orientation"
const val SNAPSHOT_ORIENTATION = "snapshot.orientation"
const val ORIENTATION = "orientation"


const val EMAIL_SUBJECT = "email.subject"
const val EMAIL_TEXT = "email.text"
const val SNAPSHOT_FLIP = "snapshot.flip"

const val RECORD_FLIP = "record.flip"

const val FORGROUND_PICTURE_PATH = "pic.path"
const val FORGROUND_ANIMATION_PATH = "ani.path"

const val QRCODE_SERVER_URL = "qrcode.server.url"

const val FTP_SERVER_USERNAME = "ftp.server.username"
const val FTP_SERVER_PASSWORD = "ftp.server.password"
const val FTP_SERVER_IP = "ftp.server.ip"

const val LOCAL_SAVE_PATH = "local.save.path"

/**
 * These names start with a slash so they can be appended directly to the root path passed to
 * SettingManager.init.
 */
const val FOREGROUND_ANI_FOLDER_NAME = "/foreground_anis"
const val FOREGROUND_PIC_FOLDER_NAME = "/foreground_pics"

const val STICKER_FOLDER_NAME = "/sticker"

const val SETTING_FILE_NAME = "/settings.txt"
const val LOG_FILE_NAME = "/log.txt"
const val LOGIN_FILE_NAME = "/prk.dat"
