/*
 * Base for container nodes: it keeps an ordered list of children that is read-only from outside,
 * plus a gravity that subclasses copy onto their LinearLayout; addChild links each child back to
 * this layout.
 */
package com.dallavo.saveaspdf.pdf_generator.layouts

import android.view.Gravity
import com.dallavo.saveaspdf.pdf_generator.views.PdfView

abstract class PdfLayout(
    width: Int,
    height: Int,
    weight: Float = 0f,
): PdfView(width, height, weight) {

    private val mutableChildren = mutableListOf<PdfView>()
    val children: List<PdfView> = mutableChildren

    var gravity: Int = Gravity.TOP

    fun addChild(pdfView: PdfView) {
        // A node can belong to only one layout; adding it a second time, even to the same layout,
        // throws.
        if (pdfView.parent != null) throw Exception("$pdfView has already a parent.")
        pdfView.parent = this
        mutableChildren.add(pdfView)
    }
}
