/*
 * Horizontal container node: it becomes a LinearLayout that places its children left to right,
 * using this node's gravity and the shared size, margin, padding and background settings.
 */
package com.dallavo.saveaspdf.pdf_generator.layouts

import android.content.Context
import android.view.View
import android.widget.LinearLayout

class PdfRowLayout(
    width: Int,
    height: Int,
    weight: Float = 0f,
) : PdfLayout(width, height, weight) {

    override fun getAsView(context: Context): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = this@PdfRowLayout.gravity
            applyBaseStyle(this)
        }
    }
}
