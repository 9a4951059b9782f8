/*
 * Base node of the PDF layout tree: it stores size, weight, margins, padding, background color and
 * parent, and each subclass builds its own Android View in getAsView. applyBaseStyle turns the
 * stored values into LinearLayout parameters, so every node is meant to sit inside the
 * LinearLayout containers that the layouts produce. The values are read only when getAsView runs,
 * so later changes do not affect views that were already built.
 */
package com.dallavo.saveaspdf.pdf_generator.views

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.dallavo.saveaspdf.pdf_generator.layouts.PdfLayout

abstract class PdfView(
    private val width: Int,
    private val height: Int,
    private val weight: Float = 0f
) {
    companion object {
        const val MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    var backgroundColor = Color.TRANSPARENT

    /**
     * Set only through PdfLayout.addChild, which uses it to stop a node from being added twice.
     */
    var parent: PdfLayout? = null

    var marginStart: Int = 0
    var marginTop: Int = 0
    var marginEnd: Int = 0
    var marginBottom: Int = 0

    var paddingStart: Int = 0
    var paddingTop: Int = 0
    var paddingEnd: Int = 0
    var paddingBottom: Int = 0

    abstract fun getAsView(context: Context): View

    /**
     * Each subclass calls this while building its view, so every node gets the same size, margins,
     * padding and background.
     */
    fun applyBaseStyle(view: View) {
        view.layoutParams = LinearLayout.LayoutParams(width, height, weight).apply {
            // The this@PdfView qualifier is needed because LayoutParams has its own marginStart
            // and marginEnd; start and end are passed as left and right here.
            setMargins(this@PdfView.marginStart, marginTop, this@PdfView.marginEnd, marginBottom)
        }
        // Start and end padding are likewise applied as left and right.
        view.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom)
        view.setBackgroundColor(backgroundColor)
    }

    fun setMargin(size: Int) {
        marginStart = size
        marginTop = size
        marginEnd = size
        marginBottom = size
    }

    fun setMargin(start: Int, top: Int, end: Int, bottom: Int) {
        marginStart = start
        marginTop = top
        marginEnd = end
        marginBottom = bottom
    }

    fun setMarginHorizontal(size: Int) {
        marginStart = size
        marginEnd = size
    }

    fun setMarginVertical(size: Int) {
        marginTop = size
        marginBottom = size
    }

    fun setPadding(size: Int) {
        paddingStart = size
        paddingTop = size
        paddingEnd = size
        paddingBottom = size
    }

    fun setPadding(start: Int, top: Int, end: Int, bottom: Int) {
        paddingStart = start
        paddingTop = top
        paddingEnd = end
        paddingBottom = bottom
    }

    fun setPaddingHorizontal(size: Int) {
        paddingStart = size
        paddingEnd = size
    }

    fun setPaddingVertical(size: Int) {
        paddingTop = size
        paddingBottom = size
    }
}
