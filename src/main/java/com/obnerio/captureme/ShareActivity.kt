/*
 * An editing screen loads a captured or AI-produced bitmap into a PaintBoard, lets the user draw
 * in four pen colours, erase and place movable stickers, then snapshots the whole content view for
 * sharing. onCreate builds the UI through initEdit, which wires every button and fills the sticker
 * picker from PNG files. onButtonPressed runs saveCurrentImage, which stores the snapshot in
 * CaptureManager.editedBitmap; generateFacebookContent reads it from there. currentSticker,
 * canEditSticker and the panels' visibility are shared state that every handler adjusts. Temp
 * files written for sharing are collected in tempFileList and deleted in onDestroy.
 */
package com.obnerio.captureme

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.facebook.share.model.ShareContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.obnerio.captureme.model.ClickableImageVIew
import com.obnerio.captureme.model.MovableImageView
import com.obnerio.captureme.model.PaintBoard
import com.obnerio.captureme.model.ShareBasedActivity
import com.obnerio.captureme.model.StickerLayout
import com.obnerio.captureme.utilities.CaptureManager
import com.obnerio.captureme.utilities.FlowLayout
import com.obnerio.captureme.utilities.SettingManager
import java.io.File
import java.util.Locale

class ShareActivity : ShareBasedActivity() {

    /**
     * Set up in initEdit from either the AI image or the captured bitmap; the button handlers
     * switch its isDrawing and isErasing flags.
     */
    private var paintBoard: PaintBoard? = null
    private var stickerButton: ImageButton? = null
    private var stickerPanel: ScrollView? = null

    private var redPenButton: ImageButton? = null
    private var bluePenButton: ImageButton? = null
    private var greenPenButton: ImageButton? = null
    private var blackPenButton: ImageButton? = null

    /**
     * Holds one thumbnail per sticker file found by initDrawSticker; emptied in onDestroy.
     */
    private var stickerGroup: FlowLayout? = null
    private var stickerLayout: StickerLayout? = null
    /**
     * Parent of every placed MovableImageView; a sticker's touch handler walks these children to
     * deselect the others.
     */
    private var stickerPreviewPanel: ConstraintLayout? = null
    private var sharePanel: ConstraintLayout? = null

    /**
     * Read by each placed sticker's touch listener, where false makes touches pass through without
     * selecting; the sticker button and saveCurrentImage set it true, and closeStickerPanel sets
     * it false.
     */
    var canEditSticker = false // 判斷是否可編輯貼圖
    private var clearDrawingArea: LinearLayout? = null
    private var stickerDeleteArea: LinearLayout? = null

    /**
     * The sticker the delete button removes; it is assigned only in setCurrentSticker, which keeps
     * the observers and the delete area in step with it.
     */
    private var currentSticker: MovableImageView? = null
    /**
     * Every file returned by getTempFile, kept so that onDestroy can delete them.
     */
    private var tempFileList: MutableList<File> = mutableListOf()
    private var localSavedFile: File? = null

    /**
     * Wraps CaptureManager.editedBitmap, which saveCurrentImage sets, as content with a single
     * photo.
     */
    override fun generateFacebookContent(): ShareContent<*, *> {

        val image = SharePhoto.Builder()
                .setBitmap(CaptureManager.editedBitmap)
                .build()

        return SharePhotoContent.Builder()
                .addPhoto(image)
                .build()

    }


    /**
     * Each call writes another file through getTempFile rather than reusing an earlier one.
     */
    override fun generateEmailAttachment(): File? = getTempFile()


    /**
     * Returns an empty string instead of null when saveBitmapImage returns null, and remembers the
     * file in localSavedFile.
     */
    override fun localSaveFile(): String {
        val file = saveBitmapImage(SettingManager.localSavePath)
        localSavedFile = file
        return file?.absolutePath ?: ""
    }


    /**
     * Like the email attachment, this writes and records a new temp file on every call.
     */
    override fun getFileName(): String? = getTempFile()?.absolutePath


    override fun onButtonPressed() {
        saveCurrentImage()
    }

    /**
     * finishDrawSticker first keeps the current sticker in place and turns sticker editing off;
     * the next lines then turn it back on, so placed stickers stay selectable after the capture.
     */
    private fun saveCurrentImage() {
        finishDrawSticker(true)
        findViewById<ConstraintLayout>(R.id.editButtonArea)?.visibility = View.GONE
        clearDrawingArea?.visibility = View.GONE
        paintBoard?.isErasing = false
        stickerLayout?.canEdit = true
        canEditSticker = true

        // Hide the panels while the screen is captured, then show them again
        sharePanel?.visibility = View.GONE
        returnButton?.visibility = View.GONE
        // Replaces any earlier edited bitmap; this is the image that generateFacebookContent
        // shares.
        CaptureManager.editedBitmap = snapshot

        sharePanel?.visibility = View.VISIBLE
        returnButton?.visibility = View.VISIBLE
    }


    /**
     * Copies the content view's drawing cache with createBitmap, because turning the cache off on
     * the next line discards the cached bitmap.
     */
    private val snapshot: Bitmap
        get() {
            val view = window.decorView.findViewById<View>(android.R.id.content)
            view.isDrawingCacheEnabled = true

            val bitmap = Bitmap.createBitmap(view.drawingCache)
            view.isDrawingCacheEnabled = false

            return bitmap
        }


    /**
     * Writes into the app's data directory and records the file for deletion in onDestroy; when
     * saveBitmapImage returns null nothing is recorded.
     */
    private fun getTempFile(): File? {
        val directory = applicationInfo.dataDir
        val file = saveBitmapImage(directory)
        file?.let {
            tempFileList.add(it)
            return it
        }
        return null
    }


    /**
     * isContentReady is set and the timer started only after both initEdit and init have run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_share)

        initEdit()
        init()

        isContentReady = true
        startTimer()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initEdit() {
        paintBoard = findViewById(R.id.paintBoard)
        // The !! means the chosen source bitmap must already exist, or onCreate throws
        // NullPointerException.
        if (fromAi) {
            paintBoard?.init(aiImage!!)
        } else {
            paintBoard?.init(CaptureManager.captureBitmap!!)
        }
        Log.i("face ai", "share get Foreground${this.intent.extras?.getString("Foreground")}")
        paintBoard?.initForeground(this.intent.extras?.getString("Foreground"))
        paintBoard?.let {
            // The share panel is hidden while painting is in progress, and every change of
            // isPainting restarts the timer.
            it.isPainting.observe(this@ShareActivity, Observer {
                sharePanel?.visibility = if (it) View.GONE else View.VISIBLE
                restartTimer()
            })
        }
        val penPanel = findViewById<ConstraintLayout>(R.id.editButtonArea)

        val penButton = findViewById<ImageButton>(R.id.penButton)
        // Toggles the colour panel; it also leaves erase mode, ends sticker editing while keeping
        // the current sticker, and hides the clear area.
        penButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p: View) {
                penPanel?.visibility = if (penPanel?.visibility == View.VISIBLE)
                    View.GONE else View.VISIBLE
                paintBoard?.isErasing = false
                finishDrawSticker(true)
                clearDrawingArea?.visibility = View.GONE
            }
        })
        // The pressed icon is swapped in on down and back out on up; returning false lets the
        // click listener still fire. The sticker and erase buttons use the same pattern.
        penButton?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(p0: View?, p1: MotionEvent?): Boolean {
                when (p1?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        Glide.with(this@ShareActivity).load(R.drawable.pen_icon_pressed).into(penButton!!)
                    }

                    MotionEvent.ACTION_UP -> {
                        Glide.with(this@ShareActivity).load(R.drawable.pen_icon).into(penButton!!)
                    }
                }
                return false
            }

        })

        redPenButton = findViewById(R.id.redPen)
        // Each pen handler selects its colour, turns drawing on, shows its selected icon and
        // passes its own code to resetButtons: red 1, blue 2, green 3, black 4.
        redPenButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p: View) {
                restartTimer()
                finishDrawSticker(true)
                changePenColor(Color.RED, true)
                Glide.with(this@ShareActivity).load(R.drawable.pen_red_selected).into(redPenButton!!)
                resetButtons(1)
            }
        })

        blackPenButton = findViewById(R.id.blackPen)
        blackPenButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p: View) {
                restartTimer()
                finishDrawSticker(true)
                changePenColor(Color.BLACK, true)
                Glide.with(this@ShareActivity).load(R.drawable.pen_black_selected)
                        .into(blackPenButton!!)
                resetButtons(4)
            }
        })

        greenPenButton = findViewById(R.id.greenPen)
        greenPenButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p: View) {
                restartTimer()
                finishDrawSticker(true)
                changePenColor(Color.GREEN, true)
                Glide.with(this@ShareActivity).load(R.drawable.pen_green_selected).into(greenPenButton!!)
                resetButtons(3)
            }
        })

        bluePenButton = findViewById(R.id.bluePen)
        bluePenButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p: View) {
                restartTimer()
                finishDrawSticker(true)
                changePenColor(Color.BLUE, true)
                Glide.with(this@ShareActivity).load(R.drawable.pen_blue_selected).into(bluePenButton!!)
                resetButtons(2)
            }
        })

        stickerButton = findViewById(R.id.stickerButton)
        // Turns drawing off (the colour is ignored when isChecked is false) and passes 10, which
        // matches no pen, so all four pens show unselected; it then opens the picker and enables
        // sticker editing.
        stickerButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p: View) {
                restartTimer()
                changePenColor(Color.BLACK, false)
                resetButtons(10)
                stickerPanel?.visibility = View.VISIBLE
                canEditSticker = true
                stickerLayout?.canEdit = true
                penPanel?.visibility = View.GONE
                clearDrawingArea?.visibility = View.GONE
            }
        })
        stickerButton?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(p0: View?, p1: MotionEvent?): Boolean {
                when (p1?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        Glide.with(this@ShareActivity).load(R.drawable.sticker_icon_pressed).into(stickerButton!!)
                    }

                    MotionEvent.ACTION_UP -> {
                        Glide.with(this@ShareActivity).load(R.drawable.sticker_icon).into(stickerButton!!)
                    }
                }
                return false
            }

        })
        // stickerDeleteArea

        stickerDeleteArea = findViewById(R.id.deleteStickerArea)
        // stickerDeleteButton
        findViewById<ImageButton>(R.id.stickerDeleteButton)?.setOnClickListener(object : View.OnClickListener {
            // Removes the current sticker from the preview, releases it, cancels its Glide load,
            // then clears currentSticker, which also hides the delete area.
            override fun onClick(p: View) {
                restartTimer()
                stickerPreviewPanel?.removeView(currentSticker)
                currentSticker?.release()
                Glide.with(this@ShareActivity).clear(currentSticker!!)
                setCurrentSticker(null)
            }
        })

        sharePanel = findViewById(R.id.sharePanel)
        stickerPanel = findViewById(R.id.stickerPanel)
        stickerGroup = findViewById(R.id.stickerGroup)
        stickerPreviewPanel = findViewById(R.id.stickerPreviewPanel)

        // Erase mode turns drawing off, unselects every pen with code 10, hides the colour panel
        // and shows the clear-drawing button.
        findViewById<ImageButton>(R.id.eraseButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p: View) {
                finishDrawSticker(true)
                changePenColor(0, false)
                resetButtons(10)
                paintBoard?.isErasing = true
                findViewById<ConstraintLayout>(R.id.editButtonArea)?.visibility = View.GONE
                clearDrawingArea?.visibility = View.VISIBLE
            }
        })
        findViewById<ImageButton>(R.id.eraseButton)?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(p0: View?, p1: MotionEvent?): Boolean {
                when (p1?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        Glide.with(this@ShareActivity).load(R.drawable.erase_icon_pressed)
                                .into(findViewById<ImageButton>(R.id.eraseButton))
                    }

                    MotionEvent.ACTION_UP -> {
                        Glide.with(this@ShareActivity).load(R.drawable.erase_icon)
                                .into(findViewById<ImageButton>(R.id.eraseButton))
                    }
                }
                return false
            }

        })
        stickerLayout = findViewById(R.id.stickerLayout)
        stickerLayout?.let {
            // Dragging stickers counts as activity, so the timer restarts.
            it.isMoving.observe(this@ShareActivity, Observer {
                restartTimer()
            })
        }
        clearDrawingArea = findViewById(R.id.clearDrawingArea)
        // Clears the strokes on the paint board.
        findViewById<ImageButton>(R.id.drawingClearButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p: View) {
                restartTimer()
                paintBoard?.clearDrawing()
            }
        })
        initDrawSticker()
    }

    /**
     * With keepSticker true, the sticker stays in the preview and is only detached; with false, it
     * is also removed and released. The picker closes even when there is no current sticker. Every
     * call in this class passes true.
     */
    private fun finishDrawSticker(keepSticker: Boolean) {
        currentSticker?.let {
            if (!keepSticker) {
                stickerPreviewPanel?.removeView(it)
                currentSticker?.release()
            }
            it.isMoving.removeObservers(this@ShareActivity)
            setCurrentSticker(null)
        }
        closeStickerPanel()
    }

    private fun closeStickerPanel() {
        stickerPanel?.visibility = View.GONE
        canEditSticker = false
        stickerLayout?.canEdit = false
    }

    /**
     * The previous sticker loses its observer and is deselected before the new one is attached;
     * the delete area is visible only while a sticker is current.
     */
    private fun setCurrentSticker(view: MovableImageView?) {
        currentSticker?.let {
            it.isMoving.removeObservers(this@ShareActivity)
            it.isSelected.value = false
        }
        view?.let {
            it.isMoving.observe(this@ShareActivity, Observer {
                restartTimer()
            })
            stickerDeleteArea?.visibility = View.VISIBLE
        } ?: run {
            stickerDeleteArea?.visibility = View.GONE
        }
        currentSticker = view
    }


    private fun initDrawSticker() {

        val radioButtonList = mutableListOf<ClickableImageVIew>()

        val file = File(SettingManager.stickerFolderPath)

        if (file.exists()) {

            // Matches extensions that contain "png" after lowercasing, so "PNG" and "png" both
            // qualify. A missing folder gives no buttons, and a null listFiles result becomes
            // empty through orEmpty.
            val files = file.listFiles { it ->
                it.extension.lowercase(Locale.getDefault()).contains("png")
            }

            for (f in files.orEmpty()) {
                radioButtonList.add(getRadioButton(f))
            }

        }

        for (btn in radioButtonList) {
            stickerGroup?.addView(btn)
        }

    }


    @SuppressLint("ClickableViewAccessibility")
    private fun getRadioButton(file: File): ClickableImageVIew {
        val item = ClickableImageVIew(
            this@ShareActivity, file.absolutePath, 100,
            false
        )

        item.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                try {
                    restartTimer()
                    val foregroundItem = v as ClickableImageVIew
                    // The new sticker becomes current before its bitmap is set, so the previous
                    // sticker is deselected first.
                    setCurrentSticker(MovableImageView(this@ShareActivity))
                    currentSticker?.setImageBitmap(BitmapFactory.decodeFile(foregroundItem.imagePath))
                    currentSticker?.isSelected?.value = true

                    currentSticker?.setOnTouchListener(object : View.OnTouchListener {
                        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                            Log.d("Touch", "Editttt")
                            if (!canEditSticker) return false

                            // A down event on an unselected sticker selects it, deselects every
                            // other sticker in the preview, makes it current and closes the
                            // picker. Returning false lets the view's own onTouchEvent still
                            // receive the event.
                            if (event?.action == MotionEvent.ACTION_DOWN && v is MovableImageView &&
                                v.isSelected.value == false
                            ) {
                                v.isSelected.value = true
                                for (child in stickerPreviewPanel?.children ?: emptySequence()) {
                                    if (child is MovableImageView && child != v) {
                                        child.isSelected.value = false
                                    }
                                }

                                setCurrentSticker(v)

                                stickerPanel?.visibility = View.GONE
                            }
                            return false
                        }
                    })


                    stickerPreviewPanel?.addView(currentSticker)

                    stickerPanel?.visibility = View.GONE
                } catch (e: Exception) {
                    Log.e("Share", "Failed to apply sticker. ${item.imagePath}")
                    Toast.makeText(this@ShareActivity, R.string.apply_foreground_sticker_fail, Toast.LENGTH_SHORT).show()
                }
            }


        })

        return item
    }


    /**
     * With isChecked false only drawing is turned off, so callers pass any colour, such as 0 or
     * BLACK.
     */
    private fun changePenColor(color: Int, isChecked: Boolean) {
        if (isChecked) {
            paintBoard?.changeColor(color)
            paintBoard?.isDrawing = true
        } else {
            paintBoard?.isDrawing = false
        }
    }

    /**
     * Reloads the unselected icon for every pen except the one given. For example, p = 3 (green)
     * resets blue, red and black, while green keeps the selected icon its click handler loaded.
     */
    private fun resetButtons(p: Int) {
        if (p != 2) {
            Glide.with(this@ShareActivity).load(R.drawable.pen_blue).into(bluePenButton!!)
        }
        if (p != 1) {
            Glide.with(this@ShareActivity).load(R.drawable.pen_red).into(redPenButton!!)

        }
        if (p != 3) {
            Glide.with(this@ShareActivity).load(R.drawable.pen_green).into(greenPenButton!!)

        }
        if (p != 4) {
            Glide.with(this@ShareActivity).load(R.drawable.pen_black).into(blackPenButton!!)

        }
    }

    /**
     * A temp file is kept only when its path equals CaptureManager.localSavedFilePath; when that
     * path is null or empty, every temp file is deleted.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (tempFileList.isNotEmpty()) {
            for (file in tempFileList) {
                if (CaptureManager.localSavedFilePath.isNullOrEmpty() ||
                        CaptureManager.localSavedFilePath != file.absolutePath)
                    file.delete()
            }

            tempFileList.clear()
        }

        stickerGroup?.removeAllViews()

        localSavedFile = null

        CaptureManager.reset()
    }

}
