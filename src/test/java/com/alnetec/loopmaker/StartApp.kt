package com.alnetec.loopmaker

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: runs the app from its launcher under Robolectric and shows the screen it reaches. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val screen = AppHost.start()
        val shot = File(System.getProperty("basedir", "."), "target/start.png")
        AppHost.screenshot(screen, shot)
        System.err.println("Reached ${screen.javaClass.simpleName}; screenshot: ${shot.absolutePath}")
    }
}
