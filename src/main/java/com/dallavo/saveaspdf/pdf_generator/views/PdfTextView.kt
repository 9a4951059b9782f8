/*
 * Text node: it becomes a TextView with the stored text, pixel size and color, and can be limited
 * to a fixed number of lines.
 */
package com.dallavo.saveaspdf.pdf_generator.views

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.widget.TextView

class PdfTextView(width: Int, height: Int, weight: Float = 0f): PdfView(width, height, weight) {
    var text: String = ""
    var textSize: Float = 10f
    var textColor: Int = Color.BLACK
    /**
     * -1 means no line limit.
     */
    var numLines = -1

    override fun getAsView(context: Context): TextView {
        return TextView(context).apply {
            applyBaseStyle(this)
            text = this@PdfTextView.text
            // The size is in raw pixels rather than scaled units, so 10f draws 10 px text on the
            // page canvas.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, this@PdfTextView.textSize)
            setTextColor(textColor)
            // Any value of 0 or more fixes the view to exactly that many lines and ends cut-off
            // text with an ellipsis; for example, 2 shows two lines and then "…".
            if (numLines > -1) {
                setLines(numLines)
                ellipsize = TextUtils.TruncateAt.END
            }
        }
    }
}
