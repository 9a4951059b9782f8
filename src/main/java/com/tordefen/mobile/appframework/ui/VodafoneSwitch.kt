/*
 * A switch that wraps an inflated SwitchCompat and replaces its track and thumb with rounded
 * shapes chosen by checked state. The constructor reads the two colors from XML, sizes the shapes
 * and installs them. onDraw writes the current colors into the shapes, so the color setters only
 * store a value and invalidate. The checked state, the change listener and the enabled state are
 * passed through to the inner switch.
 */
package com.tordefen.mobile.appframework.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.widget.CompoundButton
import android.widget.FrameLayout
import androidx.appcompat.widget.SwitchCompat
import com.tordefen.mobile.appframework.R
import com.tordefen.mobile.appframework.Utils

class VodafoneSwitch : FrameLayout {

    private val switchView: SwitchCompat

    private var onColor = Color.WHITE
    private var offColor = Color.WHITE

    /**
     * Each state list shows its checked drawable when the switch is checked and the other one
     * otherwise. The individual drawables are kept as fields so onDraw can recolor them.
     */
    private val trackOnDrawable: GradientDrawable = GradientDrawable()
    private val trackOffDrawable: GradientDrawable = GradientDrawable()
    private val trackListDrawable = StateListDrawable()

    private val thumbOnDrawable: GradientDrawable = GradientDrawable()
    private val thumbOffDrawable: GradientDrawable = GradientDrawable()
    private val thumbListDrawable = StateListDrawable()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val styledAttributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.VodafoneSwitch, 0, 0
        )

        try {
            onColor = styledAttributes.getInteger(R.styleable.VodafoneSwitch_onColor, 0)
            offColor = styledAttributes.getInteger(
                R.styleable.VodafoneSwitch_offColor,
                context.getColor(R.color.grey_800)
            )
        } finally {
            styledAttributes.recycle()
        }

        // The inner switch exists only after this inflate, so findViewById must come after it.
        inflate(context, R.layout.vodafone_switch, this)

        switchView = findViewById(R.id.switch_view)

        val trackHeight = Utils.dpToPx(20f, resources)
        val trackWidth = Utils.dpToPx(40f, resources)
        val thumbSize = Utils.dpToPx(20f, resources)
        // A 10dp radius is half the 20dp height, so the track has fully round ends and the 20dp
        // thumb is a circle.
        val cornerRadius = Utils.dpToPx(10f, resources).toFloat()

        trackOnDrawable.setSize(trackWidth, trackHeight)
        trackOnDrawable.cornerRadius = cornerRadius

        trackOffDrawable.setSize(trackWidth, trackHeight)
        trackOffDrawable.cornerRadius = cornerRadius

        thumbOnDrawable.setSize(thumbSize, thumbSize)
        thumbOnDrawable.setColor(Color.WHITE)
        thumbOnDrawable.cornerRadius = cornerRadius

        thumbOffDrawable.setSize(thumbSize, thumbSize)
        thumbOffDrawable.setColor(Color.WHITE)
        thumbOffDrawable.cornerRadius = cornerRadius

        // A StateListDrawable uses the first entry whose states match, and the empty set matches
        // every state. The checked entry must be added first, or the off drawable would always
        // show.
        trackListDrawable.addState(
            intArrayOf(android.R.attr.state_checked),
            trackOnDrawable
        )
        trackListDrawable.addState(
            intArrayOf(),
            trackOffDrawable
        )
        switchView.trackDrawable = trackListDrawable

        thumbListDrawable.addState(
            intArrayOf(android.R.attr.state_checked),
            thumbOnDrawable
        )
        thumbListDrawable.addState(
            intArrayOf(),
            thumbOffDrawable
        )
        switchView.thumbDrawable = thumbListDrawable

        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Colors are set on every draw, so a new on or off color appears after invalidate. The
        // thumb stays white with a 2dp ring in the track color for its state.
        trackOnDrawable.setColor(onColor)
        trackOffDrawable.setColor(offColor)

        val strokeWidth = Utils.dpToPx(2f, resources)
        thumbOnDrawable.setStroke(strokeWidth, onColor)
        thumbOffDrawable.setStroke(strokeWidth, offColor)
    }

    fun setOnColor(bgColor: Int) {
        this.onColor = bgColor
        invalidate()
    }

    fun setOffColor(contentColor: Int) {
        this.offColor = contentColor
        invalidate()
    }

    fun setChecked(checked: Boolean) {
        switchView.isChecked = checked
    }

    fun isChecked(): Boolean {
        return switchView.isChecked
    }

    fun setOnCheckedChangeListener(onCheckedChangeListener: CompoundButton.OnCheckedChangeListener) {
        switchView.setOnCheckedChangeListener(onCheckedChangeListener)
    }

    override fun setClickable(clickable: Boolean) {
        super.setClickable(clickable)
        switchView.isClickable = false
    }

    /**
     * FrameLayout does not pass the enabled flag to its children, so it is set on the inner switch
     * here, which is also faded to 40% opacity while disabled.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        switchView.isEnabled = enabled
        switchView.alpha = if (enabled) 1f else 0.4f
    }

}
