/*
 * Vertical container node: it becomes a LinearLayout that stacks its children top to bottom, using
 * this node's gravity and the shared size, margin, padding and background settings.
 */
package com.dallavo.saveaspdf.pdf_generator.layouts

import android.content.Context
import android.view.View
import android.widget.LinearLayout

class PdfColumnLayout(
    width: Int,
    height: Int,
    weight: Float = 0f,
) : PdfLayout(width, height, weight) {
    override fun getAsView(context: Context): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = this@PdfColumnLayout.gravity
            applyBaseStyle(this)
        }
    }
}
