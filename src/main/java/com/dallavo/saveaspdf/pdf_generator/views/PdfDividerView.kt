/*
 * One-pixel-high plain view for drawing a line; its color is stored as the background color, which
 * applyBaseStyle paints across the given width.
 */
package com.dallavo.saveaspdf.pdf_generator.views

import android.content.Context
import android.view.View

class PdfDividerView(width: Int): PdfView(width, 1) {
    /**
     * This value is copied from backgroundColor only at construction and in setColor; setting
     * backgroundColor directly later leaves color unchanged.
     */
    private var colorValue: Int = backgroundColor

    val color: Int get() = colorValue

    fun setColor(value: Int) {
        backgroundColor = value
        colorValue = value
    }

    override fun getAsView(context: Context): View {
        return View(context).apply {
            applyBaseStyle(this)
        }
    }
}
