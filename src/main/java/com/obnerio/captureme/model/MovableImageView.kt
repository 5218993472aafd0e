/*
 * Lets an image be dragged and pinch-resized inside a sticker preview panel. There are two resize
 * paths: a ScaleGestureDetector listener multiplies scaleX and scaleY by the detector factor, and
 * handleResize derives a scale step from how far two tracked pointers moved between events.
 * handleMove shifts the view by raw screen deltas. Gesture state is kept in fields that persist
 * across events, so a DOWN or first MOVE must seed startX, startY and the last pointer positions
 * before deltas mean anything. isMoving is true while a gesture is under way and false when it
 * ends, for LiveData observers.
 */
package com.obnerio.captureme.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import com.obnerio.captureme.R
import com.obnerio.captureme.utilities.SettingManager

class MovableImageView : androidx.appcompat.widget.AppCompatImageView {
    private lateinit var mScaleMatrix: Matrix
    private var mScaleFactor: Float = 0f

    var bitmap: Bitmap? = null
    var isMoving = MutableLiveData<Boolean>()
    /**
     * The JvmName keeps this property's getter from clashing on the JVM with View.isSelected(),
     * which returns a plain Boolean; the property does not override it.
     */
    @get:JvmName("getIsSelected")
    var isSelected = MutableLiveData<Boolean>()
    private var isDown = false
    private var lastPointerCount = 0

    /**
     * Last known positions of pointers 0 and 1 as returned by convertPoint; handleResize compares
     * each new event against them and overwrites them after every accepted step.
     */
    private var lastPointer0X = 0
    private var lastPointer0Y = 0
    private var lastPointer1X = 0
    private var lastPointer1Y = 0

    private val scaleListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            isMoving.value = true
            Log.d("Image", "ScaleBegin")
            return super.onScaleBegin(detector)
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The detector factor is clamped to [0.01, 5] before scaling. Because it multiplies
            // the current scale, repeated onScale calls compound: 1.1 then 1.1 gives 1.21.
            var scaleFactor = Math.max(0.01f, Math.min(detector.scaleFactor, 5f))
            Log.d("Image", "ScaleFactor = $scaleFactor, W = $width, H=$height")
            scaleX *= scaleFactor
            scaleY *= scaleFactor
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            isMoving.value = false
            Log.d("Image", "ScaleEnd")
            super.onScaleEnd(detector)
        }
    }
    private val mScaleDetector: ScaleGestureDetector

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    // Constructors
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        // Constraining all four sides to stickerPreviewPanel with WRAP_CONTENT centers the view
        // inside that panel.
        val params = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            bottomToBottom = R.id.stickerPreviewPanel
            topToTop = R.id.stickerPreviewPanel
            startToStart = R.id.stickerPreviewPanel
            endToEnd = R.id.stickerPreviewPanel
        }
        layoutParams = params

        mScaleMatrix = Matrix()
        mScaleFactor = 1.0f

        // Create our ScaleGestureDetector
        mScaleDetector = ScaleGestureDetector(context, scaleListener)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if(event.action == MotionEvent.ACTION_POINTER_DOWN){
            Log.d("Image", "PointerDownIMAGEEEEE !!!!!!")
        }
        Log.d("Touch", "This is MovableImage.")
        // Returning false means the view does not consume the touch, so after ACTION_DOWN Android
        // delivers no further events of that gesture to this view.
        return false
    }

    fun convertPoint(fromPoint: Point, fromView: View, toView: View): Point {
        var fromLocation= IntArray(2)
        var toLocation= IntArray(2)
        fromView.getLocationOnScreen(fromLocation)
        toView.getLocationOnScreen(toLocation)

        // The result is the local point offset by this view's x and y, which include its
        // translation. For example, a view at x=100 with a touch at local x=30 gives 130.
        return Point((this.x + fromPoint.x).toInt(), (this.y + fromPoint.y).toInt())
    }

    private var startX = 0.0f
    private var startY = 0.0f

    private fun handleResize(event: MotionEvent) {
        when (event.action) {
        MotionEvent.ACTION_DOWN -> {
            Log.d("Image", "Action Down!!")
        }
        MotionEvent.ACTION_POINTER_DOWN -> {
            startX = event.rawX
            startY = event.rawY
            val point0 = Point(event.getX(0).toInt(), event.getY(0).toInt())
            // The parent cast throws if the view has no parent View, so this path needs the view
            // to be attached.
            val pointConverted0 = convertPoint(point0, this, this.parent as View)
            val point1 = Point(event.getX(1).toInt(), event.getY(1).toInt())
            val pointConverted1 = convertPoint(point1, this, this.parent as View)
            lastPointer0X = pointConverted0.x
            lastPointer0Y = pointConverted0.y
            lastPointer1X = pointConverted1.x
            lastPointer1Y = pointConverted1.y
            Log.d("Image", "PointerDown!!")
            isMoving.value = true
        }
        MotionEvent.ACTION_MOVE -> {
            val point0 = Point(event.getX(0).toInt(), event.getY(0).toInt())
            val pointConverted0 = convertPoint(point0, this, this.parent as View)
            val point1 = Point(event.getX(1).toInt(), event.getY(1).toInt())
            val pointConverted1 = convertPoint(point1, this, this.parent as View)

            val pointer0X = pointConverted0.x.toFloat()
            val pointer0Y = pointConverted0.y.toFloat()
            val pointer1X = pointConverted1.x.toFloat()
            val pointer1Y = pointConverted1.y.toFloat()

            // The first MOVE only records reference positions and does not scale. Nothing in this
            // class sets isDown back to false, so every later MOVE takes the scaling branch.
            if(!isDown){
                // pointer 값을 기준점으로 저장하기 위해 Down 상태로 만듬.
                startX = event.rawX
                startY = event.rawY
                lastPointer0X = pointer0X.toInt()
                lastPointer0Y = pointer0Y.toInt()
                lastPointer1X = pointer1X.toInt()
                lastPointer1Y = pointer1Y.toInt()
                isDown = true
            } else {
                // pointer 간의 거리 계산함.
                var diffX = pointer0X - pointer1X
                var diffY = pointer0Y - pointer1Y

                // 한 손가락의 이동이 너무 큰 경우 무시
                if(Math.abs(lastPointer0X - pointer0X) > 600 || Math.abs(lastPointer0Y - pointer0Y) > 600 || Math.abs(lastPointer1X - pointer1X) > 600 || Math.abs(lastPointer1Y - pointer1Y) > 600){
                    Log.d("Image", "Too big!!!!!")
                    return
                }

                var pinch = 0f
                var zoomSign = 0f

                // pinch 계산.
                // pinch 방향이 우세한 축(?)으로 계산함
                if(Math.abs(diffX) < Math.abs(diffY)){
                    zoomSign = if(Math.abs(diffY) > Math.abs(lastPointer0Y-lastPointer1Y)){
                        1f
                    } else {
                        -1f
                    }
                    var heightTemp1 = Math.abs(lastPointer1Y - pointer1Y)
                    var heightTemp2 = Math.abs(lastPointer0Y - pointer0Y)
                    pinch = Math.max(heightTemp1, heightTemp2).toFloat()
                }else {
                    zoomSign = if(Math.abs(diffX) > Math.abs(lastPointer0X-lastPointer1X)){
                        1f
                    } else {
                        -1f
                    }
                    var widthTemp1 = Math.abs(lastPointer1X - pointer1X)
                    var widthTemp2 = Math.abs(lastPointer0X - pointer0X)
                    pinch = Math.max(widthTemp1, widthTemp2).toFloat()
                }

                // pinch 값을 확대/축소할 scale 값으로 변환합니다.
                // 계산식은 다소 주먹구구식으로 적용.
                pinch = pinch / 150
                pinch *= zoomSign

                var scaleX = this.scaleX + pinch
                var scaleY = this.scaleY + pinch

                scaleX = Math.max(0.5f, Math.min(scaleX, 5.0f))
                scaleY = Math.max(0.5f, Math.min(scaleY, 5.0f))

                this.scaleX = scaleX
                this.scaleY = scaleY

                Log.d("Image", "Scale = ${pinch}")

                lastPointer0X = pointConverted0.x
                lastPointer0Y = pointConverted0.y
                lastPointer1X = pointConverted1.x
                lastPointer1Y = pointConverted1.y
            }
        }
        MotionEvent.ACTION_POINTER_UP -> {
            // The pointer positions are refreshed here so the next resize step starts from where
            // the fingers were when one lifted.
            lastPointerCount = 0
            val point0 = Point(event.getX(0).toInt(), event.getY(0).toInt())
            val pointConverted0 = convertPoint(point0, this, this.parent as View)
            val point1 = Point(event.getX(1).toInt(), event.getY(1).toInt())
            val pointConverted1 = convertPoint(point1, this, this.parent as View)
            lastPointer0X = pointConverted0.x
            lastPointer0Y = pointConverted0.y
            lastPointer1X = pointConverted1.x
            lastPointer1Y = pointConverted1.y
            isMoving.value = false
        }
        }
    }

    private fun handleMove(event: MotionEvent) {
       when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.rawX
                startY = event.rawY
                isMoving.value = true
            }
            MotionEvent.ACTION_MOVE -> {

                // startX and startY are reset after each move, so every MOVE translates the view
                // only by the motion since the previous event, not since DOWN.
                val dx = event.rawX - startX
                val dy = event.rawY - startY

                x += dx
                y += dy

                startX = event.rawX
                startY = event.rawY
            }
            MotionEvent.ACTION_UP -> {
                lastPointerCount = 0
                isMoving.value = false
            }
        }
    }

    internal fun release() {
        // The field keeps the recycled bitmap, so it must not be drawn or set again after this
        // call.
        bitmap?.also {
            it.recycle()
        }
    }

    var centerX = 0f
    var centerY = 0f
    override fun setImageBitmap(bm: Bitmap?) {
        bitmap = bm
        super.setImageBitmap(bm)
        // The center is computed against a fixed 1080x1920 or 1920x1080 size chosen by
        // SettingManager.isPortrait, not the real view size. In portrait, a 200x100 bitmap gives
        // centerX 440 and centerY 910.
        var screenWidth = if(SettingManager.isPortrait) 1080 else 1920
        var screenHeight = if(SettingManager.isPortrait) 1920 else 1080
        // bm!! throws on a null bitmap, but only after it has been stored and passed to super.
        centerX = screenWidth / 2f - bm!!.width / 2f
        centerY = screenHeight / 2f - bm.height / 2f
    }
}
