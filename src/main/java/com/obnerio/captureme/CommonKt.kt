/*
 * Holds shared mutable state for the AI features, along with helpers that turn images into Base64
 * JPEG text and post JSON requests to remote services through Retrofit. Each network function
 * builds its own OkHttpClient and Retrofit instance, fills a JSONObject and sends it as
 * application/json. The licence check sends no x-api-key header; the others do. Replies are either
 * parsed as JSON or written as raw bytes to a captureMe folder in the public Downloads directory.
 * The video functions publish the saved path through outputVideoFilename and
 * CaptureManager.postVideoFilePath, while gptImage returns its path and reads its prompt from
 * gptPrompt, so that field must be set first.
 */
package com.obnerio.captureme

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Environment
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.obnerio.captureme.utilities.CaptureManager
import com.obnerio.captureme.utilities.SettingManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Retrofit

var aiImage: Bitmap? = null
var aiImageMaleIndex = 0
var aiImageFemaleIndex = 0
var aiMode = ""
var cancelAi = false
var fromAi = false
/**
 * Set by videoSwap and videoSwapGoogleVeo2 to the absolute path of the saved video, only after the
 * file write completes; otherwise it keeps its previous value.
 */
var outputVideoFilename = ""
var userFaceImage = ""
/**
 * Read by gptImage as the request prompt at call time.
 */
var gptPrompt = ""
/**
 * Base URL for faceSwap, videoSwap, videoSwapGoogleVeo2 and gptImage; it is read on each call, so
 * a change applies to the next request.
 */
var aiBaseUrl = "https://api.segmind.com/v1/"
/**
 * Base URL used only by checkCaptureMeKey.
 */
var licenceBaseUrl = "https://license-server.example/"

/**
 * Returns the drawable's own bitmap when it is a BitmapDrawable holding one, so that instance is
 * shared rather than copied; otherwise it renders the drawable onto a new ARGB_8888 bitmap of its
 * intrinsic size.
 */
fun drawableToBitmap(drawable: Drawable): Bitmap {
    if (drawable is BitmapDrawable) {
        if (drawable.bitmap != null) {
            return drawable.bitmap
        }
    }
    val bitmap: Bitmap
    // Drawables with no intrinsic size, such as a ColorDrawable reporting -1, get a 1x1 bitmap,
    // which the draw fills with a single color.
    if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
        bitmap = Bitmap.createBitmap(
            1,
            1,
            Bitmap.Config.ARGB_8888
        ) // declare this variable to display solid color

    } else {
        bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
    }
    val canvas = Canvas(bitmap)
    // Bounds must match the canvas, or the drawable draws at whatever bounds it had before and may
    // be cropped or left blank.
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
}

/**
 * Compresses at JPEG quality 100 and Base64-encodes with DEFAULT flags, which wrap lines every 76
 * characters; any alpha channel is dropped because JPEG has none.
 */
fun bitmapToString(bm: Bitmap): String {
    val baos = ByteArrayOutputStream()
    bm.compress(Bitmap.CompressFormat.JPEG, 100, baos)
    val byteArray = baos.toByteArray()
    return Base64.encodeToString(byteArray, Base64.DEFAULT)
}

fun bitmapToString(filePath: String): String {
    // decodeFile returns null for a missing or undecodable file, and that case yields an empty
    // string instead of throwing.
    var bm: Bitmap = BitmapFactory.decodeFile(filePath) ?: return ""
    val baos = ByteArrayOutputStream()
    bm.compress(Bitmap.CompressFormat.JPEG, 100, baos)
    val byteArray = baos.toByteArray()
    return Base64.encodeToString(byteArray, Base64.DEFAULT)
}

/**
 * Posts two images to the face-swap service and returns the image field of the parsed reply, or an
 * empty string on a non-2xx status. Connect, read and write timeouts are 60 seconds each.
 */
suspend fun faceSwap(source_img: String, target_img: String): String {
    var okHttpClient = OkHttpClient.Builder()
        .readTimeout(60, TimeUnit.SECONDS)
        .connectTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    val retrofit = Retrofit.Builder()
        .client(okHttpClient)
        .baseUrl(aiBaseUrl)
        .build()
    val post = retrofit.create(ApiService::class.java)
    val jsonObject = JSONObject()
    jsonObject.put("source_img", source_img)
    jsonObject.put("target_img", target_img)
    jsonObject.put("input_faces_index", 0)
    jsonObject.put("source_faces_index", 0)
    jsonObject.put("face_restore", "codeformer-v0.1.0.pth")
    // With base64 set, the result comes back inside the JSON reply, which is why the body is
    // parsed here rather than saved as bytes.
    jsonObject.put("base64", true)
    Log.i("face ai", "face swap api called")
    val str = jsonObject.toString()
    val map = LinkedHashMap<String, String>()
    map["x-api-key"] = "YOUR_SEGMIND_API_KEY"
    Log.i("face ai", str)
    val requestBody = str.toRequestBody("application/json".toMediaTypeOrNull())
    // This suspend call throws on network failure instead of returning a Response, so such errors
    // leave this function as exceptions.
    val response = post.faceSwap(
        headers = map,
        body = requestBody
    )
    if (response.isSuccessful) {
        Log.i("face ai", "api successful")
        val gson: Gson = GsonBuilder().setPrettyPrinting().create()
        val res = response.body()
        // string() consumes the body, so it can be read only once. The text is pretty-printed for
        // the log and then parsed again into UserEntity.UserInfo.
        val je: JsonElement = JsonParser.parseString(res?.string())
        val prettyJsonString: String = gson.toJson(je)
        Log.i("face ai", prettyJsonString)
        return Gson().fromJson(prettyJsonString, UserEntity.UserInfo::class.java).image
    } else {
        Log.e("face ai", response.code().toString())
        return ""
    }
}

/**
 * Requests a video built from a start frame and saves the response bytes as an .mp4. The function
 * returns an empty string in every case, so callers read the saved path from outputVideoFilename
 * or CaptureManager.postVideoFilePath. Its 600-second timeouts are ten times those of faceSwap.
 */
suspend fun videoSwap(source_img: String, mode: String): String {
    var okHttpClient = OkHttpClient.Builder()
        .readTimeout(600, TimeUnit.SECONDS)
        .connectTimeout(600, TimeUnit.SECONDS)
        .writeTimeout(600, TimeUnit.SECONDS)
        .build()
    val retrofit = Retrofit.Builder()
        .client(okHttpClient)
        .baseUrl(aiBaseUrl)
        .build()
    val post = retrofit.create(ApiServiceVideo::class.java)

    // Maps kiss, hug, fight and wind to fixed prompts; any other mode, including an empty one,
    // sends an empty prompt.
    val prompt = if (mode == "kiss") {
        "圖片裡的兩人接吻"
    } else if (mode == "hug") {
        "圖片裡的兩個人擁抱"
    } else if (mode == "fight") {
        "圖片裡的兩個人打架"
    } else if (mode == "wind") {
        "增加風吹的效果"
    } else {
        ""
    }

    Log.i("face ai", "video swap source img:" + source_img)

    val jsonObject = JSONObject()
    jsonObject.put("prompt", prompt)
    jsonObject.put("start_frame", source_img)
    jsonObject.put("loop", false)
    jsonObject.put("resolution", "540p")

    // The aspect ratio follows SettingManager.isPortrait: 9:16 when true, 16:9 otherwise.
    if (SettingManager.isPortrait) {
        jsonObject.put("aspect_ratio", "9:16")
    } else {
        jsonObject.put("aspect_ratio", "16:9")
    }

    val array = JSONArray()
    array.put("static")
    jsonObject.put("concepts", array)
    Log.i("face ai", "video swap api called")
    val str = jsonObject.toString()
    val map = LinkedHashMap<String, String>()
    map["x-api-key"] = "YOUR_SEGMIND_API_KEY"
    Log.i("face ai", str)
    val requestBody = str.toRequestBody("application/json".toMediaTypeOrNull())
    val response = post.imageToVideo(
        headers = map,
        body = requestBody
    )
    if (response.isSuccessful) {
        Log.i("face ai", "api successful")
        val body = response.body()
        if (body != null) {
            try {
                val extension: String = ".mp4"
                val downloadsPath =
                    Environment
                        .getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS
                        )
                        .toString()
                // A random UUID names each file, so repeated calls do not overwrite earlier
                // videos.
                val uuid = UUID.randomUUID().toString()
                val dir: File = File("$downloadsPath/captureMe")
                // mkdirs also returns false when the folder already exists, so the else branch
                // runs on every call after the first; the write below does not depend on this
                // result.
                val succ: Boolean = dir.mkdirs()
                if (succ) {
                    System.out
                        .println(
                            "Directory created successfully: "
                                    + dir.absolutePath
                        )
                } else {
                    System.out
                        .println("Failed to create directory")
                }

                // Create a file in the downloads folder
                val file = File("$downloadsPath/captureMe/$uuid$extension")

                // Use FileOutputStream to write the bytes to the file
                FileOutputStream(file).use { it.write(body.bytes()) }
                // Both paths are set only after the write returns; an IOException skips them and
                // the function still returns an empty string.
                outputVideoFilename = file.absolutePath
                CaptureManager.postVideoFilePath = outputVideoFilename

                Log.i(
                    "face ai",
                    "Video decoded successfully to: " + file.absolutePath
                )
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return ""
    } else {
        Log.e("face ai", response.code().toString())
        return ""
    }
}

/**
 * Follows the same flow as videoSwap through a different service interface. The body differs: the
 * frame goes under image, duration is fixed at 5, and no loop, resolution or concepts fields are
 * sent. The wind prompt text also differs from videoSwap.
 */
suspend fun videoSwapGoogleVeo2(
    source_img: String,
    mode: String
): String {
    var okHttpClient = OkHttpClient.Builder()
        .readTimeout(600, TimeUnit.SECONDS)
        .connectTimeout(600, TimeUnit.SECONDS)
        .writeTimeout(600, TimeUnit.SECONDS)
        .build()
    val retrofit = Retrofit.Builder()
        .client(okHttpClient)
        .baseUrl(aiBaseUrl)
        .build()
    val post =
        retrofit.create(ApiServiceVideoGoogleVeo2::class.java)

    val prompt = if (mode == "kiss") {
        "圖片裡的兩人接吻"
    } else if (mode == "hug") {
        "圖片裡的兩個人擁抱"
    } else if (mode == "fight") {
        "圖片裡的兩個人打架"
    } else if (mode == "wind") {
        "增加強風在吹"
    } else {
        ""
    }

    Log.i("face ai", "video swap source img:" + source_img)

    val jsonObject = JSONObject()
    jsonObject.put("prompt", prompt)
    jsonObject.put("image", source_img)
    jsonObject.put("duration", 5)
    // The aspect ratio follows SettingManager.isPortrait, as in videoSwap.
    if (SettingManager.isPortrait) {
        jsonObject.put("aspect_ratio", "9:16")
    } else {
        jsonObject.put("aspect_ratio", "16:9")
    }
    Log.i("face ai", "video swap api called")
    val str = jsonObject.toString()
    val map = LinkedHashMap<String, String>()
    map["x-api-key"] = "YOUR_SEGMIND_API_KEY"
    Log.i("face ai", str)
    val requestBody = str.toRequestBody("application/json".toMediaTypeOrNull())
    val response = post.imageToVideo(
        headers = map,
        body = requestBody
    )
    if (response.isSuccessful) {
        Log.i("face ai", "api successful")
        val body = response.body()
        if (body != null) {
            try {
                val extension: String = ".mp4"
                val downloadsPath =
                    Environment
                        .getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS
                        )
                        .toString()
                val uuid = UUID.randomUUID().toString()
                val dir: File = File("$downloadsPath/captureMe")
                val succ: Boolean = dir.mkdirs()
                if (succ) {
                    System.out
                        .println(
                            "Directory created successfully: "
                                    + dir.absolutePath
                        )
                } else {
                    System.out
                        .println("Failed to create directory")
                }

                // Create a file in the downloads folder
                val file = File("$downloadsPath/captureMe/$uuid$extension")

                // Use FileOutputStream to write the bytes to the file
                FileOutputStream(file).use { it.write(body.bytes()) }
                outputVideoFilename = file.absolutePath
                CaptureManager.postVideoFilePath = outputVideoFilename

                Log.i(
                    "face ai",
                    "Video decoded successfully to: " + file.absolutePath
                )
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return ""
    } else {
        Log.e("face ai", response.code().toString())
        return ""
    }
}

/**
 * Sends source_img in a one-element image_urls array, with gptPrompt as the prompt, and saves the
 * returned bytes as a .png. It returns the file's absolute path, or an empty string on a non-2xx
 * status, a null body or an IOException.
 */
suspend fun gptImage(
    source_img: String,
    mode: String
): String {
    var okHttpClient = OkHttpClient.Builder()
        .readTimeout(600, TimeUnit.SECONDS)
        .connectTimeout(600, TimeUnit.SECONDS)
        .writeTimeout(600, TimeUnit.SECONDS)
        .build()
    val retrofit = Retrofit.Builder()
        .client(okHttpClient)
        .baseUrl(aiBaseUrl)
        .build()
    val post =
        retrofit.create(ApiServiceGptImage::class.java)

    Log.i("face ai", "video swap source img:" + source_img)

    val jsonObject = JSONObject()

    jsonObject.put("prompt", gptPrompt)

    val arr = JSONArray()
    arr.put(source_img)
    jsonObject.put("image_urls", arr)

    // Size and quality are both left to the service, and the output is requested as an opaque PNG.
    jsonObject.put("size", "auto")
    jsonObject.put("quality", "auto")
    jsonObject.put("background", "opaque")
    jsonObject.put("output_compression", "100")
    jsonObject.put("output_format", "png")
    jsonObject.put("moderation", "auto")

    Log.i("face ai", "gpt image api called")
    val str = jsonObject.toString()
    val map = LinkedHashMap<String, String>()
    map["x-api-key"] = "YOUR_SEGMIND_API_KEY"
    Log.i("face ai", str)
    val requestBody = str.toRequestBody("application/json".toMediaTypeOrNull())
    val response = post.editImage(
        headers = map,
        body = requestBody
    )
    if (response.isSuccessful) {
        Log.i("face ai", "gpt image api successful")
        val body = response.body()
        if (body != null) {
            try {
                val extension: String = ".png"
                val downloadsPath =
                    Environment
                        .getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS
                        )
                        .toString()
                val uuid = UUID.randomUUID().toString()
                val dir: File = File("$downloadsPath/captureMe")
                // As in the video functions, mkdirs returns false once the folder exists, and the
                // write proceeds regardless.
                val succ: Boolean = dir.mkdirs()
                if (succ) {
                    System.out
                        .println(
                            "Directory created successfully: "
                                    + dir.absolutePath
                        )
                } else {
                    System.out
                        .println("Failed to create directory")
                }

                // Create a file in the downloads folder
                val file = File("$downloadsPath/captureMe/$uuid$extension")

                // Use FileOutputStream to write the bytes to the file
                FileOutputStream(file).use { it.write(body.bytes()) }

                // Unlike the video functions, this sets neither outputVideoFilename nor
                // CaptureManager.postVideoFilePath; the path is reported only through the return
                // value.
                return file.absolutePath
            } catch (e: IOException) {
                e.printStackTrace()
                return ""
            }
        } else {
            return ""
        }
    } else {
        Log.e("face ai", response.code().toString())
        return ""
    }
}

/**
 * Decodes Base64 text with DEFAULT flags and writes the bytes to outputFile, replacing any
 * existing contents. Every exception, including IllegalArgumentException from malformed input, is
 * logged and swallowed, so the caller gets no signal of failure.
 */
fun decodeBase64Video(base64String: String, outputFile: File) {
    try {
        // Decode the Base64 string to a byte array
        Log.i("face ai base64String", "base64String:" + base64String)
        val decodedBytes = Base64.decode(base64String, Base64.DEFAULT)

        Log.i("face ai decodedBytes", "decodedBytes:" + decodedBytes)
        // Write the byte array to a file
        val fos = FileOutputStream(outputFile)
        fos.write(decodedBytes)
        fos.close()
        Log.i("face ai", "Video decoded successfully to: " + outputFile.absolutePath)
    } catch (e: Exception) {
        Log.i("face ai", "Error decoding video: " + e.message)
        e.printStackTrace()
    }
}

/**
 * Posts key and uuid to the licence server and returns true for any 2xx status and false
 * otherwise. The reply body is parsed only for logging, and its content has no effect on the
 * result.
 */
suspend fun checkCaptureMeKey(key: String, uuid: String): Boolean {
    var okHttpClient = OkHttpClient.Builder()
        .readTimeout(60, TimeUnit.SECONDS)
        .connectTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    val retrofit = Retrofit.Builder()
        .client(okHttpClient)
        .baseUrl(licenceBaseUrl)
        .build()
    val post = retrofit.create(ApiServiceLogin::class.java)
    val jsonObject = JSONObject()
    jsonObject.put("key", key)
    jsonObject.put("uuid", uuid)
    Log.i("face ai", "login api called")
    val str = jsonObject.toString()
    // The key is left out of the log
    Log.i("face ai", "input uuid:" + uuid)
    val requestBody = str.toRequestBody("application/json".toMediaTypeOrNull())
    // Network failures throw from this suspend call rather than producing false.
    val response = post.login(
        body = requestBody
    )
    if (response.isSuccessful) {
        Log.i("face ai", "login api successful")
        val gson: Gson = GsonBuilder().setPrettyPrinting().create()
        val res = response.body()
        // A body that is not valid JSON makes parseString throw, and that exception propagates
        // even though the status was successful.
        val je: JsonElement = JsonParser.parseString(res?.string())
        val prettyJsonString: String = gson.toJson(je)
        Log.i("face ai", prettyJsonString)
        return true
    } else {
        Log.e("face ai", "login error:" + response.code().toString())
        return false
    }
}
