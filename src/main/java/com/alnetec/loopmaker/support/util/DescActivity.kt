/*
 * Shows a bundled PDF asset full screen, fitted to the page width, chosen by the "file" extra.
 */
package com.alnetec.loopmaker.support.util

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.alnetec.loopmaker.R

class DescActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_desc)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        var fileName = intent.getStringExtra("file") ?: ""
        // Names containing "howto" load from the asset root and force landscape. Any other name is
        // read from the desc folder, so "intro.pdf" becomes "desc/intro.pdf".
        if (fileName.contains("howto"))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else
            fileName = "desc/$fileName"

        val pdfView: PDFView = findViewById(R.id.pdfView)
        pdfView.fromAsset(fileName)
                .pageFitPolicy(FitPolicy.WIDTH)
                .load()
    }
}
