/*
 * Image node: it becomes an ImageView that shows a drawable resource, tinted by imageColor through
 * a color filter, with the shared size and spacing settings applied.
 */
package com.dallavo.saveaspdf.pdf_generator.views

import android.content.Context
import android.graphics.Color
import android.widget.ImageView

class PdfImageView(
    width: Int,
    height: Int,
    weight: Float = 0f,
): PdfView(width, height, weight) {
    var imageResource: Int = 0
    var imageColor: Int = Color.BLACK

    override fun getAsView(context: Context): ImageView {
        return ImageView(context).apply {
            applyBaseStyle(this)
            setImageResource(imageResource)
            // The single-color filter uses SRC_ATOP mode, so every visible pixel of the image
            // takes imageColor, which defaults to black.
            setColorFilter(imageColor)
        }
    }
}
