// Stand-in for AndroidPdfViewer's FitPolicy, written from this app's calls.
package com.github.barteksc.pdfviewer.util

enum class FitPolicy { WIDTH, HEIGHT, BOTH }
