/*
 * A rotary knob view that draws one drawable rotated about its center and turns touch drags into a
 * value between 0 and 1. onMeasure and onLayout size the drawable into a circle whose radius is
 * half the measured width. The touch listener compares each touch angle with the previous one and
 * steps knobAngle by a velocity-based amount. notifyChangeListener then clamps the angle into
 * curAngle, which onDraw uses, and derives result, which is reported to the listener and exposed
 * as state. The shared fields are thetaOld, rate, knobAngle, curAngle and result.
 */
package com.alnetec.loopmaker.support.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import com.alnetec.loopmaker.R
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

class Knob : View {
    private var knobImage: Drawable? = null
    private var minAngle = 0f
    private var maxAngle = 0f
    /**
     * Accumulated angle from drags and setState, in degrees. It is not clamped here; only curAngle
     * is clamped.
     */
    private var knobAngle = 0f
    private var knobWidth = 0
    private var knobHeight = 0
    private var centerX = 0f
    private var centerY = 0f
    private var knobRadius = 0f
    /**
     * Rotation that onDraw applies. It changes only through notifyChangeListener or setState.
     */
    private var curAngle = 0f
    /**
     * Scale from degrees to the 0..1 value, equal to 1 divided by the angle span.
     */
    private var valueUnit = 0f
    private var listener: RotaryKnobListener? = null
    /**
     * Touch angle of the previous event, used to tell the direction of the next move.
     */
    private var thetaOld = 0f
    /**
     * Step size in degrees for each move event, capped at 10.
     */
    private var rate = 0f
    private var mVelocityTracker: VelocityTracker? = null
    private var result = 0f

    internal var width: Int
        get() = knobWidth
        set(width) {
            knobWidth = width
        }

    internal var height: Int
        get() = knobHeight
        set(height) {
            knobHeight = height
        }

    internal var radius: Float
        get() = knobRadius
        set(radius) {
            knobRadius = radius
        }

    /**
     * Last value reported to the listener, from 0 to 1.
     */
    val state: Float
        get() = result

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(
        context,
        attrs
    ) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        knobImage = getKnobDrawable(R.drawable.dummy)
        rate = 1f
        knobAngle = 0f
        curAngle = 0f
        minAngle = 0f
        maxAngle = 300f
        // With the defaults of 0 and 300, this is 1/300, so 150 degrees maps to 0.5.
        valueUnit = 1 / (maxAngle - minAngle)
        initListeners()
    }

    fun setKnobStyle(knobStyle: Int) {
        // Each style sets the same 306-degree span. An unlisted style keeps the current image.
        setAngle(-153f, 153f)
        when (knobStyle) {
            MIXER_SILVER ->
                setKnobImage(R.drawable.knob_mixer_silver)
            MXR_I -> setKnobImage(R.drawable.knob_mxr_ivory_front)
        }
    }

    private fun setKnobImage(resID: Int) {
        knobImage = getKnobDrawable(resID)
    }

    private fun setAngle(min: Float, max: Float) {
        minAngle = min
        maxAngle = max
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        knobWidth = MeasureSpec.getSize(widthMeasureSpec)
        knobHeight = MeasureSpec.getSize(heightMeasureSpec)
        // The radius comes from the width only, so the drawn circle is as wide as the view,
        // whatever its height.
        knobRadius = (knobWidth / 2).toFloat()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The center uses the measured sizes from onMeasure, not the left/top/right/bottom passed
        // in.
        centerX = (knobWidth / 2).toFloat()
        centerY = (knobHeight / 2).toFloat()
        knobImage!!.setBounds(
            (centerX - knobRadius).toInt(), (centerY - knobRadius).toInt(), (centerX
                    + knobRadius).toInt(), (centerY + knobRadius).toInt()
        )
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        // A positive angle turns clockwise on screen, which matches getTheta, where y grows
        // downward.
        canvas.rotate(curAngle, centerX, centerY)
        knobImage!!.draw(canvas)
        canvas.restore()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    // Angle of the touch point around the view's center, in degrees within [0, 360)
    private fun getTheta(x: Float, y: Float): Float {
        // These are View's laid-out width and height, not the width and height properties above,
        // which read the measured knobWidth and knobHeight.
        val centerX = getWidth() / 2.0f
        val centerY = getHeight() / 2.0f
        // A touch exactly at the center gives h = 0 and a NaN angle. The later sign test then
        // treats it as no change.
        val adjX = x - centerX
        val adjY = y - centerY
        val h: Float = sqrt((adjX * adjX + adjY * adjY).toDouble()).toFloat()
        val relX = adjX / h
        val relY = adjY / h
        // Because screen y points down, the angle grows clockwise, so a clockwise drag turns the
        // knob clockwise.
        val theta: Float = atan2(relY.toDouble(), relX.toDouble()).toFloat() * (180 / Math.PI).toFloat()
        return if (theta < 0) theta + 360 else theta
    }

    @SuppressLint("Recycle")
    internal fun initListeners() {
        setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                if (mVelocityTracker == null) {
                    // Retrieve a new VelocityTracker object to watch the velocity of a
                    // motion.
                    mVelocityTracker = VelocityTracker.obtain()
                }
                mVelocityTracker!!.addMovement(event)

                val xPos = event.getX(0)
                val yPos = event.getY(0)
                var theta = getTheta(xPos, yPos)
                var thetaTemp: Float
                // Only the direction of each change is kept. For example, an old angle of 350 and
                // a new one of 10 give -340, which becomes +20 and then +1.
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_MOVE -> {
                        thetaTemp = theta
                        theta -= thetaOld
                        // A change across the 0/360 line is taken the short way round.
                        if (theta > 180) theta -= 360 else if (theta < -180) theta += 360
                        if (theta > 0) {
                            theta = 1.toFloat()
                        } else if (theta < 0) {
                            theta = -1.toFloat()
                        } else {
                            theta = 0f
                        }
                        thetaOld = thetaTemp
                        // Velocity is in pixels per 10 ms. For example, x = 3 and y = -4 give a
                        // rate of 7, so knobAngle moves 7 degrees in the drag direction.
                        mVelocityTracker!!.computeCurrentVelocity(10)
                        val velocityX = mVelocityTracker!!.xVelocity
                        val velocityY = mVelocityTracker!!.yVelocity
                        rate = abs(velocityX) + abs(velocityY)
                        if (rate > 10) rate = 10f
                        knobAngle += rate * theta
                        notifyChangeListener(knobAngle)
                        invalidate()
                    }

                    MotionEvent.ACTION_UP -> {
                        thetaTemp = theta
                        theta -= thetaOld
                        thetaOld = thetaTemp
                        if (theta > 180) theta -= 360 else if (theta < -180) theta += 360
                        if (theta > 0) theta = 1.toFloat() else if (theta < 0) theta = -1.toFloat() else theta = 0f

                        // Reuses the rate from the last move, so lifting the finger away from where
                        // it last moved adds one more step in that direction, and lifting it there
                        // adds none.
                        knobAngle += rate * theta
                        notifyChangeListener(knobAngle)

                        // Return a VelocityTracker object back to be re-used by others.
                        if (mVelocityTracker != null) {
                            mVelocityTracker!!.recycle()
                            mVelocityTracker = null
                        }
                        invalidate()
                    }

                    // A new gesture or a second pointer starts from the angle where it touches.
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                        thetaTemp = theta
                        thetaOld = thetaTemp
                    }
                }
                // Consuming every event keeps the later move and up events of the gesture coming
                // to this listener.
                return true
            }
        })
    }

    private fun notifyChangeListener(angle: Float) {
        var angle = angle
        // With no listener set, nothing is clamped or redrawn at a new angle, so a drag does not
        // visibly turn the knob.
        if (listener != null) {
            if (angle < minAngle) {
                angle = minAngle
            } else if (angle > maxAngle) {
                angle = maxAngle
            }
            curAngle = angle
            // For example, with a span of 0 to 300, an angle of 150 gives 0.5.
            result = (curAngle - minAngle) * valueUnit
            // Values within 0.01 of either end snap to that end, and the angle snaps to the
            // matching limit.
            if (result < 0.01f) {
                result = 0f
                curAngle = minAngle
            } else if (result > 0.99f) {
                result = 1f
                curAngle = maxAngle
            }
            listener!!.onKnobChanged(result)
        }
    }

    fun setKnobListener(knobListener: RotaryKnobListener) {
        listener = knobListener
    }

    fun setState(state: Float) {
        var angle = state
        valueUnit = (1 / (maxAngle - minAngle))
        // This is the inverse of the mapping in notifyChangeListener. For example, 0.5 with a span
        // of 0 to 300 gives 150 degrees.
        angle = angle / valueUnit + minAngle
        knobAngle = angle
        curAngle = angle
        result = (curAngle - minAngle) * valueUnit
        // A listener must be set before setState is called. Unlike drags, this value is not
        // clamped or snapped.
        listener!!.onKnobChanged(result)
        invalidate()
    }

    private fun getKnobDrawable(resNum: Int): Drawable {
        val tempDrawable: Drawable
        // From Lollipop on, the themed overload is used with no theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tempDrawable = resources.getDrawable(resNum, null)
        } else {
            tempDrawable = resources.getDrawable(resNum)
        }
        return tempDrawable
    }

    interface RotaryKnobListener {
        fun onKnobChanged(value: Float)
    }

    /**
     * Style codes accepted by setKnobStyle.
     */
    companion object {
        // Knob styles
        const val MIXER_SILVER: Int = 0
        const val MXR_I: Int = 24
    }
}
