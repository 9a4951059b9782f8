/*
 * A pill-shaped button built from an inflated card layout holding a label and optional leading and
 * trailing icons. The constructor reads the XML attributes once and picks height, icon size and
 * text style from type and size. It then sizes the card and icon views to match. Colors,
 * typefaces, icons and label live in fields that setters change and onDraw pushes into the child
 * views each time the view draws. Icons are strings drawn as text through two TextDrawable
 * instances.
 */
package com.tordefen.mobile.appframework.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.tordefen.mobile.appframework.R
import com.tordefen.mobile.appframework.Utils
import java.util.Locale

class VodafoneButton : LinearLayout {

    private var typeface: Typeface? = null
    private var iconTypeface: Typeface? = null
    private var bgColor: ColorStateList? = null
    private var contentColor: ColorStateList? = null
    private var leadingIcon = ""
    private var trailingIcon = ""
    private var text = ""
    /**
     * type 1 and 2 pick the layout on their own, and any other type defers to size; unknown values
     * fall to the default branches.
     */
    private var size: Int = 0
    private var type: Int = 0
    private var isElevated: Boolean = false
    private var isAllCaps: Boolean = false

    private val rootLayout: CardView
    private val leadingIconImageView: ImageView
    private val trailingIconImageView: ImageView
    private val buttonTextView: TextView
    /**
     * The leading and trailing icon views each own one of these drawables. The constructor sets
     * their text size, and onDraw sets their text, color and typeface.
     */
    private val textDrawable: TextDrawable = TextDrawable(context)
    private val trailingTextDrawable: TextDrawable = TextDrawable(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Inflating first attaches the card, icon and text views as children, so the findViewById
        // calls below can find them.
        inflate(context, R.layout.vodafone_button, this)

        val styledAttributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.VodafoneButton, 0, 0
        )

        // Missing attributes read as 0, an empty string or false, which select the default
        // branches and show no icons. The finally block recycles the TypedArray even if a read
        // throws.
        try {
            size = styledAttributes.getInteger(R.styleable.VodafoneButton_size, 0)
            type = styledAttributes.getInteger(R.styleable.VodafoneButton_type, 0)
            leadingIcon = styledAttributes.getString(R.styleable.VodafoneButton_leadingIcon) ?: ""
            trailingIcon =
                styledAttributes.getString(R.styleable.VodafoneButton_trailingIcon) ?: ""
            text = styledAttributes.getString(R.styleable.VodafoneButton_text) ?: ""
            isElevated = styledAttributes.getBoolean(R.styleable.VodafoneButton_isElevated, false)
            isAllCaps = styledAttributes.getBoolean(R.styleable.VodafoneButton_textAllCaps, false)
        } finally {
            styledAttributes.recycle()
        }

        rootLayout = findViewById(R.id.root)
        leadingIconImageView = findViewById(R.id.leading_icon)
        trailingIconImageView = findViewById(R.id.trailing_icon)
        buttonTextView = findViewById(R.id.button_text)

        val buttonHeight: Int
        val iconSize: Int
        // Type 1 underlines the label in the body style at 32dp and type 2 is 40dp; both ignore
        // size. Otherwise size 1 gives 32dp, sizes 2 and 3 give 56dp (size 3 with 30dp icons and
        // the larger bold style), and anything else gives 48dp with 24dp icons.
        when (type) {
            1 -> {
                buttonHeight = Utils.dpToPx(32f, resources)
                iconSize = Utils.dpToPx(24f, resources)
                buttonTextView.setPaintFlags(buttonTextView.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
                buttonTextView.setTextAppearance(R.style.Body2TextAppearance)
            }

            2 -> {
                buttonHeight = Utils.dpToPx(40f, resources)
                iconSize = Utils.dpToPx(24f, resources)
                buttonTextView.setTextAppearance(R.style.Bold2TextAppearance)
            }

            else -> {
                when (size) {
                    1 -> {
                        buttonHeight = Utils.dpToPx(32f, resources)
                        iconSize = Utils.dpToPx(24f, resources)
                        buttonTextView.setTextAppearance(R.style.Bold2TextAppearance)
                    }

                    2 -> {
                        buttonHeight = Utils.dpToPx(56f, resources)
                        iconSize = Utils.dpToPx(24f, resources)
                        buttonTextView.setTextAppearance(R.style.Bold2TextAppearance)
                    }

                    3 -> {
                        buttonHeight = Utils.dpToPx(56f, resources)
                        iconSize = Utils.dpToPx(30f, resources)
                        buttonTextView.setTextAppearance(R.style.Bold1TextAppearance)
                    }

                    else -> {
                        buttonHeight = Utils.dpToPx(48f, resources)
                        iconSize = Utils.dpToPx(24f, resources)
                        buttonTextView.setTextAppearance(R.style.Bold2TextAppearance)
                    }
                }
            }
        }

        // Only the height is replaced; the width from the inflated layout is kept, so the card
        // must already have layout params, which inflation gives it.
        rootLayout.setLayoutParams(LayoutParams(rootLayout.layoutParams.width, buttonHeight))
        // With the corner radius at half the height the ends are fully round, e.g. 48dp height
        // gives a 24dp radius. A minimum width equal to the height keeps a label-less button at
        // least a circle.
        rootLayout.setMinimumWidth(buttonHeight)
        rootLayout.setRadius(buttonHeight / 2f)
        leadingIconImageView.setLayoutParams(LayoutParams(iconSize, iconSize))
        trailingIconImageView.setLayoutParams(LayoutParams(iconSize, iconSize))

        // textSize is read after setTextAppearance so the icon drawable follows the chosen style.
        // It is in pixels and is passed as pixels.
        textDrawable.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextView.textSize)
        trailingTextDrawable.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextView.textSize)
        // CardView takes elevation in pixels, so this is 10px at any screen density.
        if (isElevated) rootLayout.cardElevation = 10f

        // A LinearLayout skips onDraw by default; without this call none of the stored colors,
        // icons or label would reach the child views.
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Types 1 and 2 have no background and show no icons
        rootLayout.backgroundTintList = when (type) {
            1, 2 -> ColorStateList.valueOf(Color.TRANSPARENT)
            else -> bgColor
        }

        // A null color leaves the colors set by the text appearance. When set, the same color goes
        // to both icons and the label.
        contentColor?.let {
            textDrawable.setTextColor(it)
            trailingTextDrawable.setTextColor(it)
            buttonTextView.setTextColor(it)
        }

        // Both typefaces are applied only here, so setIconTypeface and setTypeface take effect the
        // next time the view draws; neither setter requests a redraw.
        iconTypeface?.let {
            textDrawable.typeface = it
            trailingTextDrawable.typeface = it
        }

        // Each icon view has its own TextDrawable instance, so both icons can be shown at once.
        if (type != 1 && type != 2) {
            // Clearing an icon to an empty string hides its view.
            if (leadingIcon.isNotEmpty()) {
                textDrawable.text = leadingIcon
                leadingIconImageView.visibility = View.VISIBLE
                leadingIconImageView.setImageDrawable(textDrawable)
            } else {
                leadingIconImageView.visibility = View.GONE
            }

            if (trailingIcon.isNotEmpty()) {
                trailingTextDrawable.text = trailingIcon
                trailingIconImageView.visibility = View.VISIBLE
                trailingIconImageView.setImageDrawable(trailingTextDrawable)
            } else {
                trailingIconImageView.visibility = View.GONE
            }
        }

        typeface?.let {
            buttonTextView.typeface = it
        }

        // The comparison is against the label as it would be shown, so an all-caps label already
        // shown is not rewritten each frame. An empty text leaves the view as inflated.
        val shownText = if (isAllCaps) text.uppercase(Locale.ROOT) else text
        // Example: with all caps on, text "Pay" is shown as "PAY", and on later frames the view
        // already holds "PAY", so it is left alone.
        if (text.isNotEmpty() && shownText != buttonTextView.text.toString()) {
            buttonTextView.visibility = View.VISIBLE
            buttonTextView.text = shownText
        }
    }

    /**
     * The tint is applied in onDraw and has no visible effect for types 1 and 2, whose background
     * is always transparent.
     */
    fun setBgColor(bgColor: ColorStateList) {
        this.bgColor = bgColor
        invalidate()
    }

    fun setContentColor(contentColor: ColorStateList) {
        this.contentColor = contentColor
        invalidate()
    }

    fun setTrailingIcon(icon: String) {
        trailingIcon = icon
        invalidate()
    }

    fun setLeadingIcon(icon: String) {
        leadingIcon = icon
        invalidate()
    }

    fun setText(text: String) {
        // A new text equal to the current one is ignored.
        if (text != this.text) {
            this.text = text
            invalidate()
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        // ViewGroup does not pass the enabled flag to its children; the card is faded to 40%
        // opacity while disabled.
        rootLayout.alpha = if (enabled) 1f else 0.4f
    }

    fun setIconTypeface(typeface: Typeface?) {
        iconTypeface = typeface
    }

    fun setTypeface(typeface: Typeface?) {
        this.typeface = typeface
    }

}
