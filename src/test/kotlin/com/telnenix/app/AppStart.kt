/*
 * Launches MainActivity against the local server and prints the server address and every text on
 * the first screen. It then draws the window into a PNG under target and asserts that «Новая
 * карта» is among the texts.
 */
package com.telnenix.app

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: MainActivity against the stand-in server; prints the first screen and saves it as a PNG. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule(order = 0) val fresh = Fixtures.freshViewModels
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test fun start() {
        val server = Fixtures.server()
        try {
            ActivityScenario.launch(MainActivity::class.java).use { sc ->
                rule.waitForIdle()
                // The unmerged tree and an always-true matcher collect text from every node,
                // including text inside buttons.
                val texts = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
                    .fetchSemanticsNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
                println("Server: http://127.0.0.1:${server.port()}")
                texts.forEach { println("  $it") }
                val png = File("target/start-screen.png")
                sc.onActivity { a ->
                    val v = a.window.decorView
                    // The bitmap matches the decor view size and receives the whole window through
                    // draw.
                    val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                    v.draw(android.graphics.Canvas(bmp))
                    png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Screenshot: ${png.absolutePath}")
                assertTrue(texts.toString(), "Новая карта" in texts)
            }
        } finally {
            // Stopped in finally, so a failed launch or assertion still shuts the server down.
            server.stop()
        }
    }
}
