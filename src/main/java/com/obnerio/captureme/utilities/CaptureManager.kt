/*
 * Keeps one capture session's state in memory: the decoded photo, an edited bitmap, raw video and
 * image files and output paths, with isReady telling observers that a capture has arrived.
 * setCapturedBitmap decodes, rotates and optionally mirrors a camera Image, and
 * setRecordedVideoFile stores a recording. createAnimatedImageFile writes the photo to a temporary
 * JPEG, finishVideoFile deletes both raw files, and reset clears the session and must run on the
 * main thread.
 */
package com.obnerio.captureme.utilities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.MutableLiveData

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar

object CaptureManager {
    // NO Persistent Cache.

    var captureBitmap: Bitmap? = null
    var editedBitmap: Bitmap? = null
    var rawVideoFile: File? = null
    var postVideoFilePath: String? = null
    var rawImageFile: File? = null

    var localSavedFilePath: String = ""

    /**
     * The setters post the true value to the main looper, since LiveData.value may only be
     * assigned on the main thread.
     */
    val isReady = MutableLiveData<Boolean>()

    fun reset() {
        editedBitmap = null
        captureBitmap = null
        rawVideoFile = null
        postVideoFilePath = null
        localSavedFilePath = ""

        isReady.value = false
    }

    /**
     * Plane 0 is decoded as one encoded image, rotated by orientation degrees and mirrored if
     * isFlip; a 1920x1080 decode rotated 90 becomes 1080x1920. The Image is closed here, so
     * callers must not use it afterwards.
     */
    fun convertImageToBitmap(image: Image, orientation: Int, isFlip: Boolean) : Bitmap {
        val buffer =  image.planes[0].buffer
        val byteArray = ByteArray(buffer.capacity())
        buffer.get(byteArray)

        val bitmapImage = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size, null)
        val matrix = Matrix()
        matrix.postRotate(orientation.toFloat())
        if (isFlip) {
            matrix.postScale(-1f, 1f, bitmapImage.width / 2f, bitmapImage.height / 2f)
        }

        val finalImage = Bitmap.createBitmap(bitmapImage, 0, 0, bitmapImage.width, bitmapImage.height, matrix, true)
        image.close()

        return finalImage
    }

    /**
     * The bitmap is set at once; only the isReady change waits for the main thread.
     */
    fun setCapturedBitmap(image: Image, orientation: Int, isFlip: Boolean) {
            captureBitmap = convertImageToBitmap(image, orientation, isFlip)
            Handler(Looper.getMainLooper()).post {
                isReady.value = true
            }
    }

    fun setRecordedVideoFile(file: File) {
        rawVideoFile = file
        Handler(Looper.getMainLooper()).post {
            isReady.value = true
        }
    }

    fun finishVideoFile() {
        rawImageFile?.delete()
        rawImageFile = null
        rawVideoFile?.delete()
        rawVideoFile = null
    }

    /**
     * Names have one-second resolution, so two calls within the same second return the same path.
     * getVideoFileName differs only by the .mp4 extension.
     */
    fun getImageFileName(outputDirectory: String): String {
        val fileNameFormat = "yyyyMMddHHmmss"
        val calendar = Calendar.getInstance()
        val simpleDateFormat = SimpleDateFormat(fileNameFormat)
        val fileName = simpleDateFormat.format(calendar.time)
        return "$outputDirectory/$fileName.jpg"
    }

    fun getVideoFileName(outputDirectory: String): String {
        val fileNameFormat = "yyyyMMddHHmmss"
        val calendar = Calendar.getInstance()
        val simpleDateFormat = SimpleDateFormat(fileNameFormat)
        val fileName = simpleDateFormat.format(calendar.time)
        return "$outputDirectory/$fileName.mp4"
    }

    fun createAnimatedImageFile(outputDirectory: String) : Boolean {
        if (captureBitmap == null) {
            return false
        }

        try {
            // The fixed name means each call overwrites the previous temp.jpg, because the output
            // stream truncates it.
            val utilFile = File("$outputDirectory/temp.jpg")
            utilFile.createNewFile()

            FileOutputStream(utilFile.absolutePath).use { outputStream ->
                captureBitmap?.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                outputStream.flush()
            }

            rawImageFile = utilFile
            return true
        } catch (e: Exception) {
            Log.e("Capture", "Failed to createAnimatedImageFile due to $e")
        }

        return false
    }

    /**
     * Every call returns the same RawVideo.mp4, so recordings reuse one file.
     */
    @Throws(IOException::class)
    fun createRawVideoFile(outputDirectory: String): File {
        val file = File(outputDirectory, "RawVideo.mp4")
        if (!file.exists()) {
            file.createNewFile()
        }

        return file
    }
}
