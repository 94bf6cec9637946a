package com.downloader.video.ins.interfaces

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.util.DisplayMetrics
import android.util.SizeF
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.downloader.video.ins.application.DownloaderIn
import com.downloader.video.ins.extenstions.getReadableDuration

import kotlin.math.abs

/**
 * Maps touches on a player view to gestures: a pinch zooms, double taps split the width into
 * zones, horizontal drags seek and vertical drags change volume (right half) or brightness (left
 * half). Set context and call initScaleListener before touches arrive.
 */
abstract class OnSwipeTouchListener : View.OnTouchListener {

    lateinit var context: Context
    lateinit var mScaleGestureDetector: ScaleGestureDetector
    /**
     * Both stay -1 until the first seek, then hold the offset and target in duration's units.
     */
    var diffTime = -1f
    var finalTime = -1f
    /**
     * Running zoom factor, kept within 0.1 to 10 across pinches.
     */
    private var mScalefactor = 1f
    private var initialX = 0f
    private var initialY = 0f

    // Used for double tap
    private var lastDoubleTapPoint: PointF? = null
    private var lastDoubleTapPointMillis: Long = 0
    private var lastSwipePoint: PointF? = null
    private var lastSwipePointMillis: Long = 0

    protected var duration: Long = 0
    protected var currentPosition: Long = 0

    enum class Direction {
        LEFT, RIGHT, UP, DOWN
    }

    /**
     * Calls when single click performed on [View].
     */
    abstract fun onClick()

    /**
     * Calls when double click performed at start side on [View].
     */
    abstract fun onDoubleClickBackward()

    /**
     * Calls when scale detected
     */
    abstract fun onZoom(scaleFactor: Float)

    /**
     * Calls for play pause operation.
     */
    abstract fun onPlayPause()

    /**
     * Calls when double click performed at end side on [View].
     */
    abstract fun onDoubleClickForward()

    /**
     * Calls when user raises or lowers volume
     */
    abstract fun adjustVolume(isRaise: Boolean)

    /**
     * Adjust brightness of the player.
     *
     * @param brightnessStep represents step to +/- brightness
     */
    abstract fun adjustBrightness(brightnessStep: Int)

    /**
     * Callback for seek.
     *
     * @param finalTime represents final time.
     */
    abstract fun onVideoSeek(finalTime: Float, progressText: String)

    /**
     * Method called when a touch gesture starts.
     */
    abstract fun onBeforeTouch()

    /**
     * Method is called when a touch gesture ends.
     */
    abstract fun onAfterTouch()

    /**
     * Converts px to dp.
     *
     * @param px      is size in px that needs to be converted.
     * @param context is activity/app/fragment's context from which this method is called.
     * @return size in dp.
     */
    protected open fun pxToDp(px: Float, context: Context): Float {
        return px / context.resources.displayMetrics.density
    }

    /**
     * Converts dp to pixel.
     *
     * @param dp      is size in dp that needs to be converted
     * @param context is activity/app/fragment's context from which this method is called.
     * @return size in px.
     */
    protected open fun dpToPx(dp: Float, context: Context): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        )
    }

    protected open fun setLastSwipePoint(to: PointF) {
        lastSwipePoint = to
        lastSwipePointMillis = System.currentTimeMillis()
    }

    /**
     * Built with the application context, so it exists before context is assigned.
     */
    private val gestureDetector =
        GestureDetector(DownloaderIn.getInstance(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent?): Boolean {
                if (e != null) {
                    // Zones by x in pixels: on a 1000 px width, up to 400 seeks back, 401 to 600
                    // toggles play/pause, and the rest seeks forward.
                    if (e.x <= getBackwardZoneEnd()) {
                        onDoubleClickBackward()
                    } else if (e.x <= getPlayPauseZoneEnd()) {
                        onPlayPause()
                    } else if (e.x <= getForwardZoneEnd()) {
                        onDoubleClickForward()
                    }
                }
                return true
            }

            override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
                onClick()
                return true
            }
        })

    private val scaleGestureDetector = object :
        ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector?): Boolean {
            // Multiplies into the running factor, so zoom persists between pinches; 2.0 then 0.5
            // returns to 1.0.
            mScalefactor *= detector?.scaleFactor ?: 1f
            mScalefactor = mScalefactor.coerceAtLeast(0.1F).coerceAtMost(10F)
            onZoom(mScalefactor)
            return true
        }
    }

    fun initScaleListener() {
        mScaleGestureDetector = ScaleGestureDetector(context, scaleGestureDetector)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // With a second finger down, events go only to the pinch detector and skip taps and
        // swipes.
        if ((event?.pointerCount ?: 0) > 1) {
            mScaleGestureDetector.onTouchEvent(event)
            return true
        }

        // Events the tap detector consumes end handling here.
        if (gestureDetector.onTouchEvent(event)) return true

        if (view != null && event != null) {
            val viewContext = view.context
            val tapPoint = PointF(
                pxToDp(event.x, viewContext),
                pxToDp(event.y, viewContext)
            )

            val device = event.device
            // Without an input device the event is left unconsumed.
            if (device != null) {
                val x = device.getMotionRange(MotionEvent.AXIS_X).range
                val y = device.getMotionRange(MotionEvent.AXIS_Y).range
                val screenSize = SizeF(pxToDp(x, viewContext), pxToDp(y, viewContext))

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // The raw pixel x recorded here decides whether later vertical swipes
                        // control volume or brightness.
                        initialX = event.x
                        initialY = event.y
                        lastDoubleTapPoint = tapPoint
                        lastDoubleTapPointMillis = System.currentTimeMillis()
                        setLastSwipePoint(tapPoint)
                        onBeforeTouch()
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // Distances are in dp from the last handled point, not from the touch-down
                        // point.
                        val diffX = lastSwipePoint!!.x - tapPoint.x
                        val diffY = lastSwipePoint!!.y - tapPoint.y

                        // Moves under 10 dp on both axes keep the old anchor, so small moves add
                        // up until one crosses the threshold.
                        if (abs(diffX) < 10f && abs(diffY) < 10f) return false

                        // The larger axis wins: horizontal seeks, vertical adjusts one step per
                        // move event.
                        if (abs(diffX) > abs(diffY)) { // seek
                            // A negative diffX means the finger moved right, which seeks forward.
                            if (diffX < 0) {
                                performPlayerSeekOperation(Direction.RIGHT, -diffX)
                            } else {
                                performPlayerSeekOperation(Direction.LEFT, diffX)
                            }
                        } else {
                            if (initialX >= getScreenWidth() / 2) { // right
                                // A positive diffY means the finger moved up, which raises the
                                // volume.
                                if (diffY > 0) {
                                    adjustVolume(true)
                                } else {
                                    adjustVolume(false)
                                }
                            } else { // left
                                if (diffY > 0) {
                                    adjustBrightness(1)
                                } else {
                                    adjustBrightness(-1)
                                }
                            }
                        }
                        // Moving the anchor makes each step relative to the previous one.
                        setLastSwipePoint(tapPoint)
                    }

                    MotionEvent.ACTION_UP -> {
                        onAfterTouch()
                    }
                }
                return true
            }
        }
        return false
    }

    private fun performPlayerSeekOperation(direction: Direction, diff: Float) {
        // The seek amount is the swipe's share of the screen width (both in dp) times duration, or
        // times 60000 when duration exceeds 60; a 100 over 1000 width gives 6000.
        val screenWidth = pxToDp(getScreenWidth().toFloat(), context)
        diffTime = if (duration <= 60) duration * diff / screenWidth else 60 * 1000 * diff / screenWidth
        if (direction == Direction.LEFT) {
            diffTime *= -1f
        }

        // The target is clamped to 0..duration, then diffTime is recomputed so the label shows the
        // offset actually applied.
        finalTime = currentPosition + diffTime
        if (finalTime < 0) finalTime = 0f
        else if (finalTime > duration) finalTime = duration.toFloat()

        diffTime = finalTime - currentPosition
        // The label shows the target time followed by the signed offset in brackets.
        val progressText = "${ getReadableDuration(finalTime.toLong()) } [${if (direction == Direction.LEFT) "-" else "+" }${ getReadableDuration(abs(diffTime.toLong()))}]"
        onVideoSeek(finalTime, progressText)
    }

    private fun getScreenWidth(): Int {
        val metrics = DisplayMetrics()
        (context as AppCompatActivity).windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }


    private fun getBackwardZoneEnd(): Int {
        return 2 * getScreenWidth() / 5
    }

    private fun getPlayPauseZoneEnd(): Int {
        return getBackwardZoneEnd() + (1 * getScreenWidth() / 5)
    }

    private fun getForwardZoneEnd(): Int {
        return getBackwardZoneEnd() + getPlayPauseZoneEnd() + (2 * getScreenWidth() / 5)
    }
}
