/*
 * Runs an AI transform on the user's face photo and opens a share screen with the result. For the
 * "male" and "female" modes it picks a template JPEG in round-robin order from a directory chosen
 * by gender and orientation, then sends both images as Base64 to faceSwap on an IO coroutine.
 * Every other mode uploads the face file to Firebase Storage, gets its download URL, and hands
 * that URL to a video or image generator chosen by aiMode. Results travel to the next screen
 * through shared state (aiImage, fromAi), and the shared cancelAi flag lets a back press suppress
 * a late result.
 */
package com.obnerio.captureme

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.ImageButton
import com.google.firebase.storage.FirebaseStorage
import com.obnerio.captureme.model.ShareVideoActivity
import com.obnerio.captureme.utilities.FullscreenActivity
import com.obnerio.captureme.utilities.SettingManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AiActivity : FullscreenActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.ai_view)
        // The flag is shared, so a back press in an earlier visit would leave it true and silently
        // drop this run's result if it were not reset here.
        cancelAi = false

        // Find the back button and set its click listener
        val backButton = findViewById<ImageButton>(R.id.backButton)
        backButton?.setOnClickListener {
            // The AI call may still be running on an IO thread; this flag stops it from opening
            // the share screen after the user has left.
            cancelAi = true
            finish() // Finish the activity to go back
        }

        // It stays a val because every branch that does not return assigns it once; the empty
        // value is never read, since only the swap modes use it.
        val imgPath:String
        // Only the male and female swap use a template.
        if (aiMode != "male" && aiMode != "female") {
            imgPath = ""
        } else if (SettingManager.isPortrait) {
            // pick ai image
            if (aiMode == "male") {
                val directory = File(SettingManager.aiPicMalePortraitPath)
                // With no template directory, or no jpg in it, onCreate returns here and no swap
                // starts.
                if (!directory.exists()) return

                // The test looks for "jpg" inside the lowercased extension, so "JPG" files qualify
                // but "jpeg" files do not. The rotation follows the order listFiles returns, which
                // File does not sort.
                val jpgFiles = directory.listFiles { file ->
                    file.extension.lowercase().contains("jpg")
                }
                if (jpgFiles.isNullOrEmpty()) return
                // The modulo keeps a stored index in range: index 4 with 3 files picks the file at
                // position 1.
                imgPath = jpgFiles[aiImageMaleIndex % jpgFiles.size].absolutePath
                // Round robin: with 3 files the index goes 0, 1, 2, 0. Portrait and landscape
                // share one index per gender, so an index past this directory wraps.
                aiImageMaleIndex++
                if (aiImageMaleIndex >= jpgFiles.size) aiImageMaleIndex = 0
            } else {
                val directory = File(SettingManager.aiPicFemalePortraitPath)
                if (!directory.exists()) return

                val jpgFiles = directory.listFiles { file ->
                    file.extension.lowercase().contains("jpg")
                }
                if (jpgFiles.isNullOrEmpty()) return
                imgPath = jpgFiles[aiImageFemaleIndex % jpgFiles.size].absolutePath
                aiImageFemaleIndex++
                if (aiImageFemaleIndex >= jpgFiles.size) aiImageFemaleIndex = 0
            }
        } else {
            // pick ai image
            if (aiMode == "male") {
                val directory = File(SettingManager.aiPicMaleLandscapePath)
                if (!directory.exists()) return

                val jpgFiles = directory.listFiles { file ->
                    file.extension.lowercase().contains("jpg")
                }
                if (jpgFiles.isNullOrEmpty()) return
                imgPath = jpgFiles[aiImageMaleIndex % jpgFiles.size].absolutePath
                aiImageMaleIndex++
                if (aiImageMaleIndex >= jpgFiles.size) aiImageMaleIndex = 0
            } else {
                val directory = File(SettingManager.aiPicFemaleLandscapePath)
                if (!directory.exists()) return

                val jpgFiles = directory.listFiles { file ->
                    file.extension.lowercase().contains("jpg")
                }
                if (jpgFiles.isNullOrEmpty()) return
                imgPath = jpgFiles[aiImageFemaleIndex % jpgFiles.size].absolutePath
                aiImageFemaleIndex++
                if (aiImageFemaleIndex >= jpgFiles.size) aiImageFemaleIndex = 0
            }
        }

        if (aiMode == "male" || aiMode == "female") {
            // This scope is not tied to the activity, so the work keeps running after finish();
            // the cancelAi check after the network call is what stops it from acting.
            CoroutineScope(Dispatchers.IO).launch {
                // AI code need bitmap
                val imgBitmap = BitmapFactory.decodeFile(imgPath)

                val baos = ByteArrayOutputStream()
                // The template is decoded and re-encoded as JPEG at quality 100 whatever its
                // source format, and Base64.DEFAULT adds line breaks to the encoded text.
                imgBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                val imgByteArray = baos.toByteArray()
                val imgContent = android.util.Base64.encodeToString(imgByteArray, android.util.Base64.DEFAULT)

                val faceBitmap = BitmapFactory.decodeFile(userFaceImage)

                val fbaos = ByteArrayOutputStream()
                faceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fbaos)
                val faceByteArray = fbaos.toByteArray()
                val faceContent = android.util.Base64.encodeToString(faceByteArray, android.util.Base64.DEFAULT)

                // The reply is treated as Base64 image data; flag 0 in decode is Base64.DEFAULT.
                val result = faceSwap(faceContent, imgContent)
                val byteArray = android.util.Base64.decode(result, 0)
                val bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
                // The check comes after the slow call, so leaving mid-request still does the work
                // but discards the result.
                if (!cancelAi) {
                    // result
                    fromAi = true
                    aiImage = bitmap

                    val intent = Intent(applicationContext, ShareActivity::class.java)
                    // With CLEAR_TOP, an existing ShareActivity in the task is reused and the
                    // activities above it are removed, instead of stacking another copy.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                }
            }
        } else {
            // upload the face image to Firebase Storage
            val uuid = UUID.randomUUID()
            val storage = FirebaseStorage.getInstance()
            val storageRef = storage.reference
            Log.i("face ai", "upload to firebase, local:" + userFaceImage)
            val faceRef = storageRef.child("captureMe/"+ uuid.toString() + ".jpg")

            // The steps are strictly nested: the download URL exists only after the upload
            // succeeds, and generation starts only once that URL is known. No generation starts
            // unless both succeed.
            faceRef.putFile(Uri.fromFile(File(userFaceImage)))
                .addOnProgressListener { }
                .addOnSuccessListener { task ->
                    // Get a URL to the uploaded file
                    task.storage.downloadUrl
                        .addOnSuccessListener { uri: Uri ->
                            // Get the download URL
                            val downloadUrl = uri.toString()
                            println("Download URL: $downloadUrl")
                            CoroutineScope(Dispatchers.IO).launch {
                                // The video branches leave aiImage and fromAi untouched; they only
                                // open the video share screen once the call returns.
                                if (aiMode == "wind") {
                                    videoSwapGoogleVeo2(downloadUrl, aiMode)
                                    if (cancelAi) return@launch

                                    val intent = Intent(applicationContext, ShareVideoActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    startActivity(intent)
                                } else if (aiMode == "gptImage") {
                                    // Here the generator returns a local file path, which is
                                    // decoded into aiImage as the swap branch does.
                                    val r = gptImage(downloadUrl, aiMode)
                                    if (cancelAi) return@launch
                                    aiImage = BitmapFactory.decodeFile(r)

                                    fromAi = true
                                    val intent = Intent(applicationContext, ShareActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    startActivity(intent)
                                } else {
                                    // start to swap, already in background thread
                                    videoSwap(downloadUrl, aiMode)
                                    if (cancelAi) return@launch

                                    val intent = Intent(applicationContext, ShareVideoActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    startActivity(intent)
                                }
                            }
                        }

                }
        }
    }
}
