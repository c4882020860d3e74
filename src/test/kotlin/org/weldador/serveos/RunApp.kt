package org.weldador.serveos

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.robolectric.annotation.Config

/** The start: `mvn -B test-compile exec:exec@run` runs this class in Robolectric, the app's host here. */
fun main() {
    val result = JUnitCore.runClasses(RunApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Launches MainActivity as Android launches a home app, with the stub servers running, waits past
 * the startup animation, prints the texts on the screen and writes a PNG of it.
 */
@Config(qualifiers = "xhdpi")
class RunApp : AppTestBase() {
    @Test fun run() {
        val act = launch(null)
        // The longest startup animation runs 9 s.
        rule.mainClock.advanceTimeBy(10_000)
        rule.waitForIdle()
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        println("Texts on the screen:")
        texts.forEach { println("  $it") }
        val view = act.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/serveos-home.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
    }
}
