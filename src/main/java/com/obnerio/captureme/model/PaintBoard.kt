/*
 * A drawing view that stacks a base photo, an optional foreground image and three transparent
 * offscreen layers: freehand strokes, stickers and a short-lived eraser outline. Every layer is
 * sized to an expected resolution worked out from SettingManager in the init block. Callers hand
 * over the photo through init and the foreground file path through initForeground. onDraw centres
 * those two images and then paints the three layers over them at the origin. While isDrawing or
 * isErasing is set, touch moves draw line segments on the stroke layer or clear circles from it,
 * and isPainting reports whether a finger is down. getBitmap flattens the photo, foreground,
 * strokes and the given sticker views into a new bitmap for export.
 */
package com.obnerio.captureme.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View

import androidx.lifecycle.MutableLiveData

import com.obnerio.captureme.utilities.SettingManager

/**
 * The two-argument secondary constructor below, used when the view is inflated from layout XML,
 * forwards defStyle 0 to this one.
 */
class PaintBoard @JvmOverloads constructor(context: Context, attrs: AttributeSet, defStyle: Int) :
    View(context, attrs, defStyle) {

    /**
     * Canvas backed by drawingBitmap; freehand strokes and eraser clears both write into it, so
     * erasing only ever removes strokes, never the photo or foreground.
     */
    private var mCanvas: Canvas? = null
    private var drawingBitmap: Bitmap? = null // 用來存放目前繪製的圖形

    /**
     * Scaled copy of the image loaded by initForeground; stays null when no path was given, and
     * drawImage then skips it.
     */
    private var foregroundBitmap: Bitmap? = null

    /**
     * Previous touch point; each ACTION_MOVE draws a segment from here to the new point, then
     * advances it.
     */
    private var startX = 0f
    private var startY = 0f
    private var paint: Paint? = null

    private var bitmapPaint: Paint? = null

    /**
     * The sticker layer is cleared at setup and drawn over the strokes in onDraw, but getBitmap
     * leaves it out and renders the sticker views directly instead.
     */
    private var stickerBitmap: Bitmap? = null

    private var stickerCanvas: Canvas? = null

    /**
     * Holds only the eraser outline; it is wiped on every erasing move and on ACTION_UP, and is
     * never part of the exported bitmap.
     */
    private var infoBitmap: Bitmap? = null

    private var infoCanvas: Canvas? = null

    private var infoPaint: Paint? = null

    /**
     * Pixel size of every layer bitmap and of the exported bitmap, oriented by
     * SettingManager.isPortrait.
     */
    private var expectedWidth: Int = 0
    private var expectedHeight: Int = 0

    /**
     * Set true on ACTION_DOWN and false on ACTION_UP so observers can follow whether a finger is
     * on the board; it holds no value until the first touch.
     */
    internal var isPainting = MutableLiveData<Boolean>()

    private var rawBitmap: Bitmap? = null

    /**
     * When both flags are false, onTouchEvent consumes touches without changing anything; when
     * both are true, a single move both draws and erases.
     */
    internal var isDrawing = false

    internal var isErasing = false

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0) {

    }


    /**
     * Field initialisers run before this block, so expectedWidth and expectedHeight are set here
     * before the init*Canvas calls size bitmaps from them; Bitmap.createBitmap throws on a zero
     * dimension, so the order matters.
     */
    init {

        // Puts the longer configured side on the height in portrait and on the width otherwise:
        // 1920×1080 in portrait gives 1080×1920, and 1080×1920 in landscape gives 1920×1080.
        if (SettingManager.resolutionWidth > SettingManager.resolutionHeight) {
            expectedWidth = if (SettingManager.isPortrait) SettingManager.resolutionHeight else SettingManager.resolutionWidth
            expectedHeight = if (SettingManager.isPortrait) SettingManager.resolutionWidth else SettingManager.resolutionHeight
        } else {
            expectedWidth = if (SettingManager.isPortrait) SettingManager.resolutionWidth else SettingManager.resolutionHeight
            expectedHeight = if (SettingManager.isPortrait) SettingManager.resolutionHeight else SettingManager.resolutionWidth
        }

        Log.d("PaintBoard", "Is Portrait=${SettingManager.isPortrait}")
        Log.d("PaintBoard", "Expected Width=$expectedWidth")
        Log.d("PaintBoard", "Expected Height=$expectedHeight")

        initCanvas()

        initStickerCanvas()

        initInfoCanvas()

        // Stroke pen, 15 px wide with round caps and joins and corner smoothing; changeColor only
        // swaps its colour. onDraw reuses it for the layer blits, where its alpha applies to the
        // drawn bitmaps.
        paint = Paint()
        paint!!.color = Color.BLACK
        paint!!.strokeWidth = 15f
        paint!!.style = Paint.Style.STROKE
        paint!!.strokeJoin = Paint.Join.ROUND
        paint!!.strokeCap = Paint.Cap.ROUND
        paint!!.isDither = true
        paint!!.pathEffect = CornerPathEffect(20f)
        paint!!.isAntiAlias = true

        // Filtering paint used when drawImage draws resized images and when stickers are
        // composited.
        bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        bitmapPaint!!.isFilterBitmap = true
        bitmapPaint!!.isDither = true

        // 2 px white outline for the eraser circle on the info layer.
        infoPaint = Paint()
        infoPaint!!.strokeWidth = 2f
        infoPaint!!.style = Paint.Style.STROKE
        infoPaint!!.setColor(Color.WHITE)
    }

    private fun initCanvas() {
        // 宣告一個畫布
        drawingBitmap = getCanvasBackground()
        mCanvas = Canvas(drawingBitmap!!)
        // 設定畫布
        mCanvas!!.drawColor(Color.TRANSPARENT)
    }

    private fun initStickerCanvas() {
        stickerBitmap = getCanvasBackground()
        stickerCanvas = Canvas(stickerBitmap!!)
        stickerCanvas!!.drawColor(Color.TRANSPARENT)
    }

    private fun initInfoCanvas() {
        infoBitmap = getCanvasBackground()
        infoCanvas = Canvas(infoBitmap!!)
        infoCanvas!!.drawColor(Color.TRANSPARENT)
    }

    /**
     * Each call allocates a new transparent ARGB_8888 bitmap, so lower layers show through; at
     * 1920×1080 that is 1920·1080·4 = 8,294,400 bytes.
     */
    private fun getCanvasBackground(): Bitmap {
        return Bitmap.createBitmap(expectedWidth, expectedHeight, Bitmap.Config.ARGB_8888)
    }

    /**
     * Only stores the reference; nothing here triggers a redraw.
     */
    internal fun init(bitmap: Bitmap) {
        this.rawBitmap = bitmap
    }

    /**
     * A null or empty path returns at once and leaves any earlier foreground in place.
     */
    internal fun initForeground(foregroundPath: String?) {
        if (foregroundPath.isNullOrEmpty()) {
            return
        }
        val foregroundBitmap = BitmapFactory.decodeFile(foregroundPath)

        var targetWidth = expectedWidth
        var targetHeight = expectedHeight

        // Keeps the aspect ratio, fitting portrait images to expectedHeight and landscape or
        // square ones to expectedWidth; the other side is not capped. Example: 3000×4000 with
        // expected 1080×1920 gives ratio 4000/1920 ≈ 2.083, width 3000/2.083 = 1440, so the result
        // is 1440×1920.
        if (foregroundBitmap.width < foregroundBitmap.height) {
            val reverseRatio = foregroundBitmap.height.toDouble() / expectedHeight
            targetWidth = (foregroundBitmap.width.toDouble() / reverseRatio).toInt()
        } else {
            val ratio = foregroundBitmap.width.toDouble() / expectedWidth
            targetHeight = (foregroundBitmap.height.toDouble() / ratio).toInt()
        }

        this.foregroundBitmap = Bitmap.createScaledBitmap(foregroundBitmap, targetWidth, targetHeight, true)
    }

    internal fun changeColor(color: Int) {
        paint!!.color = color
    }

    /**
     * Composites bottom to top: photo, foreground, strokes, then each sticker in array order, so
     * later stickers cover earlier ones. Never returns null. The centring done by drawImage uses
     * this view's size, not the canvas size.
     */
    internal fun getBitmap(stickers: Array<MovableImageView>): Bitmap? {

        val canvasBitmap = getCanvasBackground()
        val canvas = Canvas(canvasBitmap)

        canvas.drawColor(Color.TRANSPARENT)
        drawImage(rawBitmap, canvas)
        drawImage(foregroundBitmap, canvas)
        drawImage(drawingBitmap, canvas)

        for (imageView in stickers) {
            // Scale is applied before rotation; the sticker's position comes from its x and y
            // below, not from this matrix.
            val matrix = Matrix()
            matrix.preScale(imageView.scaleX, imageView.scaleY)
            matrix.postRotate(imageView.rotation)

            // Throws if a sticker has no bitmap; createBitmap also needs that bitmap to be at
            // least the view's width and height, because it reads that region from 0,0.
            val bitmap = imageView.bitmap!!

            val dstBmp = Bitmap.createBitmap(bitmap, 0, 0, imageView.width, imageView.height, matrix, true)
            // The view scales and turns around its centre, so the result is centred there too.
            canvas.drawBitmap(dstBmp, imageView.x + (imageView.width - dstBmp.width) / 2f,
                imageView.y + (imageView.height - dstBmp.height) / 2f, bitmapPaint)
        }

        return canvasBitmap
    }

    /**
     * Draws the bitmap centred within this view's size. It first resizes it to the expected size,
     * keeping the aspect ratio, but only when both its dimensions differ from the view's. Null
     * draws nothing. Example: a 1080×1440 bitmap in a 1080×1920 view matches the width, so it is
     * drawn unscaled at y = 960 − 720 = 240. A resize allocates a new bitmap on every call, onDraw
     * included.
     */
    private fun drawImage(bitmap: Bitmap?, canvas: Canvas) {
        if (bitmap != null) {
            var bitmap = bitmap
            if (bitmap.width != this.width && bitmap.height != this.height) {

                var targetWidth = expectedWidth
                var targetHeight = expectedHeight

                if (bitmap.width < bitmap.height) {
                    val reverseRatio = bitmap.height.toDouble() / targetHeight
                    targetWidth = (bitmap.width.toDouble() / reverseRatio).toInt()
                } else {
                    val ratio = bitmap.width.toDouble() / targetWidth
                    targetHeight = (bitmap.height.toDouble() / ratio).toInt()
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
            }
            canvas.drawBitmap(bitmap, (this.width / 2 - bitmap.width / 2).toFloat(), (this.height / 2 - bitmap.height / 2).toFloat(), bitmapPaint)
        }
    }

    /**
     * CLEAR mode sets every pixel to fully transparent, whereas drawColor(TRANSPARENT) in the
     * default source-over mode leaves strokes untouched; no invalidate here, so the caller must
     * request a redraw.
     */
    internal fun clearDrawing() {
        mCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    }

    /**
     * Layers are blitted 1:1 at the origin, so a stroke drawn at touch point (x, y) appears under
     * that same point; anything beyond the view's bounds is cut off.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawImage(rawBitmap, canvas)
        drawImage(foregroundBitmap, canvas)
        canvas.drawBitmap(drawingBitmap!!, 0f, 0f, paint)
        canvas.drawBitmap(stickerBitmap!!, 0f, 0f, paint)
        canvas.drawBitmap(infoBitmap!!, 0f, 0f, paint)
    }

    /**
     * Returns true every time, so this view keeps the rest of each gesture after ACTION_DOWN and
     * parents never receive it, even when neither mode is on.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        Log.d("Touch", "This is PainCanvas.")

        if (!isDrawing && !isErasing) return true

        // Compares the raw action rather than actionMasked, so secondary-pointer down and up
        // events match none of these branches.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
                isPainting.value = true

                if (isErasing) {
                    // Show the eraser outline at the touch point
                    infoCanvas?.drawCircle(startX, startY, 30f, infoPaint!!)
                    invalidate()
                }
            }

            MotionEvent.ACTION_UP -> {
                isPainting.value = false

                infoCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                invalidate()
            }

            MotionEvent.ACTION_MOVE -> {
                val x = event.x
                val y = event.y

                // Each move adds a straight segment from the previous point; the round caps hide
                // the joins between segments.
                if (isDrawing) {
                    mCanvas!!.drawLine(startX, startY, x, y, paint!!)
                }

                // The save, clip and restore sequence confines the clear to a 30 px radius around
                // the point and then drops the clip so later strokes are not restricted. Fast
                // moves clear separate circles at each sampled point, not a continuous band.
                if (isErasing) {
                    infoCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    infoCanvas?.drawCircle(x, y, 30f, infoPaint!!)

                    // Clear a circular area of the drawing layer
                    mCanvas!!.save()
                    val path = Path()
                    path.addCircle(x, y, 30f, Path.Direction.CW)
                    mCanvas!!.clipPath(path)
                    mCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    mCanvas!!.restore()
                }

                startX = event.x
                startY = event.y

                invalidate()
            }
        }
        return true
    }

}
