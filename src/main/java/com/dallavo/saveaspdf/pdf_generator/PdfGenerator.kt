/*
 * Renders trees of PdfView nodes into a PDF using Android's PdfDocument. addPage only queues (page
 * size, root layout) pairs. saveDocument then handles each pair in turn: it builds a LinearLayout
 * view tree from the root, measures and lays it out to the page canvas size, draws it, and finally
 * writes the whole document to the stream. The singleton holds the open document and the page
 * queue as shared state, so calls must run in the order createDocument, addPage, saveDocument,
 * closeDocument before a new document can be created.
 */
package com.dallavo.saveaspdf.pdf_generator

import android.content.Context
import android.graphics.pdf.PdfDocument
import android.view.View
import android.widget.LinearLayout
import com.dallavo.saveaspdf.pdf_generator.layouts.PdfLayout
import com.dallavo.saveaspdf.pdf_generator.views.PdfView
import java.io.OutputStream

object PdfGenerator {
    private var document: PdfDocument? = null
    /**
     * Pages stay here as plain descriptions until saveDocument renders them, so addPage does not
     * need an open document.
     */
    private val documentPages = mutableListOf<Pair<PageSize, PdfLayout>>()

    class PDFDocumentAlreadyCreatedException(msg: String): Exception(msg)
    class PDFNoDocumentException(msg: String): Exception(msg)

    fun createDocument() {
        if (document != null) throw PDFDocumentAlreadyCreatedException("A document already exists. Call closeDocument() to close it before creating a new one.")
        document = PdfDocument()
    }

    fun addPage(root: PdfLayout, pageSize: PageSize = PageSize.A4_PORTRAIT) {
        documentPages.add(pageSize to root)
    }

    fun saveDocument(context: Context, outputStream: OutputStream) {

        if (document == null) throw PDFNoDocumentException("No document found. Call createDocument() to create a new one.")

        // Each page is finished before the next one starts, because PdfDocument allows only one
        // open page at a time.
        for ((size, root) in documentPages) {
            val page = startPage(size)
            fillPage(context, page, root)
            finishPage(page)
        }
        document!!.writeTo(outputStream)
    }

    private fun startPage(pageSize: PageSize = PageSize.A4_PORTRAIT): PdfDocument.Page {

        // Page numbers follow the count of finished pages, so the third queued page gets number 3.
        val pageInfo = PdfDocument.PageInfo.Builder(pageSize.width, pageSize.height, document!!.pages.size + 1).create()

        return document!!.startPage(pageInfo)
    }

    private fun fillPage(context: Context, currentPage: PdfDocument.Page, root: PdfLayout) {
        val canvas = currentPage.canvas
        if (canvas != null) {
            // The root must produce a LinearLayout, as both shown layouts do; any other view makes
            // this cast throw.
            val rootContent = root.getAsView(context) as LinearLayout
            createLayout(context, rootContent, root.children.iterator())
            val width = canvas.width
            val height = canvas.height
            // EXACTLY specs make the detached root fill the whole canvas; without measure and
            // layout its views would have no size and nothing would be drawn.
            rootContent.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            )
            rootContent.layout(0, 0, width, height)
            rootContent.draw(canvas)
        }
    }


    // Recursively adds each child view to its parent, descending into nested layouts
    private fun createLayout(context: Context, parent: LinearLayout, childIterator: Iterator<PdfView>) {
        // Each call consumes one sibling and then recurses for the rest, so the call depth grows
        // with the number of children as well as with nesting.
        if (childIterator.hasNext()) {
            val nextChild = childIterator.next()
            val view = nextChild.getAsView(context)
            parent.addView(view)

            if (nextChild is PdfLayout) {
                createLayout(context, view as LinearLayout, nextChild.children.iterator())
            }
            createLayout(context, parent, childIterator)
        }
    }

    private fun finishPage(currentPage: PdfDocument.Page) {
        document?.finishPage(currentPage)
    }

    fun closeDocument() {
        if (document == null) throw PDFNoDocumentException("No document found. Call createDocument() to create a new one.")
        // Closing also empties the page queue, so pages from one document never carry over into
        // the next.
        document?.close()
        documentPages.clear()
        document = null
    }

}
