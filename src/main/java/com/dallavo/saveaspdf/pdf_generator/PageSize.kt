package com.dallavo.saveaspdf.pdf_generator

/** Page sizes in PostScript points (1/72 inch). */
enum class PageSize(val width: Int, val height: Int) {
    A4_PORTRAIT(595, 842)
}
