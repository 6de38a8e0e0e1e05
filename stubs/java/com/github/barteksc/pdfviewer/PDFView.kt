// Stand-in for AndroidPdfViewer's PDFView, written from this app's calls: an empty View that opens
// the asset on load() (logging an error if it is missing, as the real one reports) and renders nothing.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.github.barteksc.pdfviewer.util.FitPolicy
import java.io.IOException

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    fun fromAsset(assetName: String) = Configurator(assetName)

    inner class Configurator(private val assetName: String) {
        fun pageFitPolicy(pageFitPolicy: FitPolicy) = this

        fun load() {
            try {
                context.assets.open(assetName).close()
            } catch (e: IOException) {
                Log.e("PDFView", "load pdf error", e)
            }
        }
    }
}
