/*
 * Turns touches on an editable overlay into edits of whichever MovableImageView is selected inside
 * the sibling stickerPreviewPanel: one finger drags it, and two fingers scale and rotate it.
 * onTouchEvent routes each event by pointer count to handleResize or handleMove. lastPointerCount
 * re-anchors the drag whenever the count changes, so the finger left on screen after a pinch does
 * not make the sticker jump. pointerDown records the two-finger baseline that handleResize
 * measures against, and isDown says whether that baseline is valid. isMoving publishes whether a
 * gesture is in progress.
 */
package com.obnerio.captureme.model

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.lifecycle.MutableLiveData

import com.obnerio.captureme.R

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class StickerLayout : ConstraintLayout {
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * These hold the previous positions of the two pointers in view coordinates, truncated to
     * whole pixels.
     */
    private var lastPointer0X = 0
    private var lastPointer0Y = 0
    private var lastPointer1X = 0
    private var lastPointer1Y = 0
    /**
     * True only while a two-finger baseline is valid; until then, handleResize does no scaling or
     * rotation.
     */
    private var isDown = false

    // 操作两个点的距离
    private var lastDistance = 1f
    val isMoving = MutableLiveData<Boolean>()

    private var startX = 0.0f
    private var startY = 0.0f
    /**
     * While false, every touch is declined, and after a declined ACTION_DOWN this layout receives
     * no further events of that gesture.
     */
    var canEdit = false
    private var lastPointerCount = 0

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        Log.d("Touch", "This is StickerLayout.")
        if (!canEdit)
            return false

        // Any event with two or more pointers is treated as a pinch, and only the first two
        // pointers are read.
        if (ev?.pointerCount!! > 1) {
            handleResize(ev)
            lastPointerCount = ev.pointerCount
            return true
        }
        // The first single-pointer event after the count changes only sets the drag anchor, so the
        // next move is measured from where that finger is now.
        if (lastPointerCount != ev.pointerCount) {
            lastPointerCount = ev.pointerCount
            startX = ev.rawX
            startY = ev.rawY
            return true
        }
        handleMove(ev)
        return true
    }

    private var lastRotation = 0f
    /**
     * This is the sticker's rotation captured on the first move of a pinch; the gesture's angle
     * change is added to it.
     */
    private var previousRotation = 0f
    private var lastRotation0Y = 0
    private var lastRotation0X = 0
    private var lastRotation1X = 0
    private var lastRotation1Y = 0
    private var needAdjustAngle = false

    private var shiftAngle = 0f

    private fun handleResize(event: MotionEvent) : Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isDown = false
                Log.d("Image", "Action Down!!")
            }
            MotionEvent.ACTION_UP -> {
                isMoving.value = false
                isDown = false
            }
            MotionEvent.ACTION_MOVE -> {
                // A move that arrives without a baseline, such as a second finger landing during a
                // drag, first records one and then returns.
                if (!isDown) {
                    pointerDown(event)
                    return false
                }
                // The target is found through the parent. If several children report as selected,
                // the last one in child order is used, and with none selected the move is ignored.
                val container = parent as View
                val previewContainer = container.findViewById<ConstraintLayout>(R.id.stickerPreviewPanel)

                var candidateView: MovableImageView? = null
                if (previewContainer != null) {
                    previewContainer.children.forEach {
                        if (it is MovableImageView) {
                            if (it.isSelected.value == true) {
                                candidateView = it
                            }
                        }
                    }
                }

                if (candidateView == null) {
                    return false
                }

                var pointer0 = Point(event.getX(0).toInt(), event.getY(0).toInt())
                var pointer1 = Point(event.getX(1).toInt(), event.getY(1).toInt())

                var absX = abs(pointer0.x - pointer1.x)
                var absY = abs(pointer0.y - pointer1.y)

                if (isDown) {
                    var lastAbsX = abs(lastPointer0X - lastPointer1X)
                    var lastAbsY = abs(lastPointer0Y - lastPointer1Y)
                    val isZoomIn: Boolean
                    // Zoom is judged along the axis where the fingers are farther apart. For
                    // example, with fingers 300 px apart in X and 100 px apart in Y, the X span is
                    // compared, and growth from 280 to 300 counts as zooming in.
                    val maxDelta = if (absX < absY) {
                        isZoomIn = absY > lastAbsY
                        max(abs(lastPointer1Y - pointer1.y), abs(lastPointer0Y - pointer0.y)).toFloat()
                    } else {
                        isZoomIn = absX > lastAbsX
                        max(abs(lastPointer1X - pointer1.x), abs(lastPointer0X - pointer0.x)).toFloat()
                    }


                    // Finger movements of 2 px or less are ignored. Otherwise every 10 px of the
                    // larger finger movement changes scale by 1, so a 15 px move takes 1.0 to 2.5,
                    // and the result is clamped to between 0.5 and 5.
                    if (maxDelta > 2) {
                        var scale = maxDelta / 10f
                        if (!isZoomIn) {
                            scale *= -1
                        }
                        val newScaleX = candidateView!!.scaleX + scale
                        val newScaleY = candidateView!!.scaleY + scale
                        candidateView!!.scaleX = max(0.5f, min(newScaleX, 5f))
                        candidateView!!.scaleY = max(0.5f, min(newScaleY, 5f))
                        Log.d("Image", "Scale = ${scale}")
                    }

                    // The new rotation is the finger-angle change since pointerDown added to the
                    // sticker's rotation at the first move. For example, a gesture that began at
                    // 10 degrees and is now at 25, on a sticker at 30, sets the rotation to 45.
                    var currRotation = rotation(event)
                    if (needAdjustAngle) {
                        previousRotation = candidateView!!.rotation
                        needAdjustAngle = false
                    }
                    candidateView!!.rotation = currRotation - lastRotation + previousRotation
                }
                // Positions are stored after every move, so each scale step is relative to the
                // previous event, while rotation stays relative to pointerDown.
                lastPointer0X = pointer0.x
                lastPointer0Y = pointer0.y
                lastPointer1X = pointer1.x
                lastPointer1Y = pointer1.y
                isDown = true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                var pointer0 = Point(event.getX(0).toInt(), event.getY(0).toInt())
                var pointer1 = Point(event.getX(1).toInt(), event.getY(1).toInt())
                lastPointer0X = pointer0.x
                lastPointer0Y = pointer0.y
                lastPointer1X = pointer1.x
                lastPointer1Y = pointer1.y
                pointerDown(event)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                isMoving.value = false
                isDown = false
                Log.d("Image", "Action Pointer Up")
            }
        }
        return true
    }

    private fun getAngle(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        return Math.toDegrees(atan2((y2 - y1).toDouble(), (x2 - x1).toDouble())).toFloat()
    }
    /**
     * Straight-line distance between the first two pointers, used only for the 10 px start
     * threshold.
     */
    private fun spacing(event: MotionEvent): Float {
        val x = event.getX(0) - event.getX(1)
        val y = event.getY(0) - event.getY(1)
        return sqrt((x * x + y * y).toDouble()).toFloat()
    }

    /**
     * Angle in degrees, from -180 to 180, of the line from pointer 1 to pointer 0.
     */
    private fun rotation(event: MotionEvent): Float {
        val delta_x = (event.getX(0) - event.getX(1)).toDouble()
        val delta_y = (event.getY(0) - event.getY(1)).toDouble()
        val radians = atan2(delta_y, delta_x)
        return Math.toDegrees(radians).toFloat()
    }

    private fun getAngle(x1: Float, y1: Float, x2: Float, y2: Float, view: MovableImageView): Double {
        val w1 = x1 - view.centerX
        val h1 = y1 - view.centerY
        val w2 = x2 - view.centerX
        val h2 = y2 - view.centerY
        val dotProduct = w1 * w2 + h1 * h2
        val cosAngle = dotProduct / (sqrt((w1 * w1 + h1 * h1).toDouble()) * sqrt((w2 * w2 + h2 * h2).toDouble()))
        val radAngle = acos(cosAngle)
        return (radAngle * 180) / Math.PI
    }

    /**
     * Drags using raw screen coordinates: each move's delta is added to the sticker's x and y, and
     * then the anchor is reset to the current point.
     */
    private fun handleMove(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.rawX
                startY = event.rawY
                isMoving.value = true
                isDown = false
            }
            MotionEvent.ACTION_UP -> {
                // With the count reset to 0, the next gesture's ACTION_DOWN takes the count-change
                // branch in onTouchEvent, which sets the anchor, instead of the ACTION_DOWN case
                // here.
                lastPointerCount = 0
                isMoving.value = false
                isDown = false
            }
            MotionEvent.ACTION_MOVE -> {
                val container = parent as View
                val previewContainer = container.findViewById<ConstraintLayout>(R.id.stickerPreviewPanel)

                var candidateView: MovableImageView? = null
                if (previewContainer != null) {
                    previewContainer.children.forEach {
                        if (it is MovableImageView) {
                            if (it.isSelected.value == true) {
                                candidateView = it
                            }
                        }
                    }
                }

                if (candidateView == null) {
                    return
                }

                val deltaX = event.rawX - startX
                val deltaY = event.rawY - startY
                candidateView!!.x = candidateView!!.x + deltaX
                candidateView!!.y = candidateView!!.y + deltaY
                startX = event.rawX
                startY = event.rawY
                isDown = false
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                isMoving.value = true
                pointerDown(event)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                isMoving.value = false
                isDown = false
            }
        }
    }

    /**
     * The pinch counts as started only if the fingers are more than 10 px apart. needAdjustAngle
     * makes the next move capture the sticker's current rotation.
     */
    private fun pointerDown(event: MotionEvent) {
        lastDistance = spacing(event)
        Log.d("Image", "PointerDownMOVE!!!!!!")
        isMoving.value = true
        lastRotation = rotation(event)
        needAdjustAngle = true
        isDown = (lastDistance > 10f)

        var pointer0 = Point(event.getX(0).toInt(), event.getY(0).toInt())
        var pointer1 = Point(event.getX(1).toInt(), event.getY(1).toInt())
        lastPointer0X = pointer0.x
        lastPointer0Y = pointer0.y
        lastPointer1X = pointer1.x
        lastPointer1Y = pointer1.y
    }
}
