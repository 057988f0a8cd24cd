/*
 * Runs on-phone recognition end to end under Robolectric. A synthetic photo of a sheet with
 * coloured areas, a dark line, a brown circle and magenta control rings goes through the New map
 * screen. The test checks the written result.json, base.jpg, codes.png and relief.png against
 * where each shape was drawn. A second test drives failing, LITE and two-photo merged runs through
 * Vm.upload, and a third calls Sheet.prepare directly to check how a sheet outline is found and
 * flattened. Stages and results arrive on the main looper, so until() keeps idling it while
 * polling the Vm.
 */
package com.telnenix.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.io.File
import kotlin.math.hypot
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    @get:Rule(order = 0) val fresh = Fixtures.freshViewModels
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[Vm::class.java]
    /**
     * Centres of the three control rings, in photo pixels.
     */
    private val rings = listOf(400f to 900f, 1500f to 700f, 1100f to 350f)

    /** 2000x1500 photo, A3 sheet 1600x1131 at (200, 185); [turn] turns it 90°. */
    private fun photo(name: String, turn: Boolean = false) = Fixtures.jpeg(
        File(Fixtures.app.cacheDir, name), if (turn) 1500 else 2000, if (turn) 2000 else 1500) { c ->
        if (turn) { c.translate(1500f, 0f); c.rotate(90f) }
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        c.drawColor(Color.rgb(90, 85, 80))
        // The sheet is 1600 x 1131 px, close to the 420 : 297 side ratio of A3.
        p.color = Color.WHITE; c.drawRect(200f, 185f, 1800f, 1316f, p)
        val rnd = Random(5); p.color = Color.GRAY; p.strokeWidth = 2f
        repeat(800) {
            // Short grey scratches give the sheet texture, and the fixed seed makes every run's
            // photo identical.
            val x = 230 + rnd.nextFloat() * 1540; val y = 215 + rnd.nextFloat() * 1070
            c.drawLine(x, y, x + rnd.nextInt(-12, 12), y + rnd.nextInt(-12, 12), p)
        }
        // These areas are checked below: the yellow block must read as open, the green block as
        // one of the green classes, and the blue oval as water.
        p.color = Color.rgb(250, 220, 90); c.drawRect(300f, 300f, 800f, 700f, p)
        p.color = Color.rgb(140, 210, 120); c.drawRect(900f, 900f, 1400f, 1200f, p)
        p.color = Color.rgb(60, 140, 230); c.drawOval(700f, 500f, 1300f, 850f, p)
        p.style = Paint.Style.STROKE; p.strokeWidth = 3f
        // A dark line runs from (300, 1250) to (1700, 1000) and must yield fence cells. The brown
        // circle of radius 60 at (1550, 450) must show in relief along its outline.
        p.color = Color.rgb(20, 20, 20); c.drawLine(300f, 1250f, 1700f, 1000f, p)
        p.color = Color.rgb(190, 120, 60); c.drawCircle(1550f, 450f, 60f, p)
        p.color = Color.rgb(230, 0, 200); p.strokeWidth = 2f
        for ((x, y) in rings) c.drawCircle(x, y, 13f, p)
        // decoys: too small, too large, an open arc
        c.drawCircle(600f, 1000f, 6f, p); c.drawCircle(1650f, 1180f, 28f, p)
        c.drawArc(1687f, 287f, 1713f, 313f, 0f, 280f, false, p)
    }

    /** Waits, running the main looper, where the run's stages and result arrive. */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 300_000
        // Fails after 300 s and reports the current screen and message. Until then it sleeps 20 ms
        // and runs pending main-looper work.
        while (!cond()) { check(System.currentTimeMillis() < end) { "${vm.screen} ${vm.message}" }; Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun finish(): Store.Job {
        // A run is over once a message is posted and the newest job has left the running status.
        until { vm.message != null && vm.jobs.firstOrNull()?.status != "running" }
        return vm.jobs.first()
    }

    private fun png(dir: File, name: String) = File(dir, name).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    @Test fun recognisesAPhotoOnThePhone() {
        val v = vm
        v.setOfflineOptions(on = true, p = Offline.Paper.A3, m = Offline.Model.FULL8)
        rule.onNodeWithText("Новая карта").performClick()
        rule.runOnIdle { v.addPhoto(photo("p.jpg")) }
        rule.onNodeWithText("Название (необязательно)").performTextInput("Лес")
        rule.onNodeWithText("Распознать на телефоне").performClick()
        // Waits for the neural network stage, so the list's running status text can be checked
        // while the run is still going.
        until { v.jobs.firstOrNull()?.stage?.startsWith("нейросеть") == true }
        rule.onNodeWithText("распознаётся · нейросеть", substring = true).assertExists()
        val job = finish()
        assertEquals("ready", job.status)
        // The tile count in the message must match the count written under timings.
        assertTrue(v.message!!, v.message!!.startsWith("Распознано на телефоне за ") && "63 кусков" in v.message!!)
        val dir = v.store.dir(job.id)
        val r = JSONObject(File(dir, "result.json").readText())
        assertTrue(r.getBoolean("offline") && !r.getBoolean("ordered") && r.getJSONObject("sheet").getBoolean("sheet_found"))
        assertEquals(63, r.getJSONObject("timings").getInt("tiles"))
        val base = png(dir, "base.jpg")
        assertEquals(r.getJSONObject("base").getInt("w"), base.width)
        val cs = r.getJSONArray("controls")
        val found = List(cs.length()) { cs.getJSONObject(it).let { c -> c.getDouble("x") to c.getDouble("y") } }
        assertEquals(3, found.size)
        // Maps photo to base by subtracting the sheet corner (200, 185) and scaling by base size
        // over 1600 x 1131. For example, ring (400, 900) maps to (200W/1600, 715H/1131), and each
        // ring needs a control within 15 px.
        for ((x, y) in rings) assertTrue(found.toString(), found.any { (fx, fy) ->
            hypot(fx - (x - 200) * base.width / 1600, fy - (y - 185) * base.height / 1131) < 15 })
        val codes = png(dir, "codes.png")
        val relief = png(dir, "relief.png")
        // Uses the same mapping into the coarser codes and relief bitmaps, and the code is read
        // from the red channel.
        fun at(b: Bitmap, x: Int, y: Int) = b.getPixel((x - 200) * b.width / 1600, (y - 185) * b.height / 1131)
        fun code(x: Int, y: Int) = at(codes, x, y) and 255
        // the lake row crosses three tile seams: every cell water, none just outside
        assertTrue((720..1280).all { code(it, 675) == Terrain.WATER })
        assertTrue(listOf(680 to 675, 1320 to 675, 1000 to 480, 1000 to 870).none { code(it.first, it.second) == Terrain.WATER })
        assertEquals(Terrain.OPEN, code(450, 400))
        assertTrue(code(1000, 950) in Terrain.GREEN1..Terrain.GREEN3)
        // At x = 500 the line sits at y = 1250 - 250 x 200 / 1400 ≈ 1214, so a fence cell should
        // lie within ±10 of it.
        assertTrue((1204..1224).any { code(500, it) == Terrain.FENCE })
        // The circle's outline crosses x = 1610 at y = 450, so relief is drawn there but not at
        // the circle's centre.
        assertTrue((1600..1620).any { Color.alpha(at(relief, it, 450)) > 0 } && Color.alpha(at(relief, 1550, 450)) == 0)
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Лес").performClick()
        until { v.session?.id == job.id }
    }

    @Test fun mergeNoteAndFailures() {
        val v = vm
        // caches a FULL8 session: the stage callback stops the run once the network starts
        runCatching { Offline.run(Fixtures.app, listOf(photo("a.jpg")), Fixtures.app.cacheDir,
            Offline.Paper.A3, Offline.Model.FULL8) { check(!it.startsWith("нейросеть")) } }
        // Each run first clears the message, so finish() waits for this run's own outcome rather
        // than the previous one.
        fun run(m: Offline.Model, vararg photos: File): Store.Job {
            rule.runOnIdle { v.message = null; v.setOfflineOptions(on = true, m = m); photos.forEach(v::addPhoto); v.upload("") }
            return finish()
        }
        // 5000 random bytes that do not form a readable image.
        val junk = File(Fixtures.app.cacheDir, "junk.jpg").apply { writeBytes(Random(1).nextBytes(5000)) }
        assertEquals("error", run(Offline.Model.FULL8, junk).status)
        assertTrue(v.message!!.startsWith("Не удалось распознать на телефоне: "))
        // pollLoop never picks up an on-phone job, so it offers no retry
        rule.onNodeWithText("Повторить").assertDoesNotExist()
        // the host has no XNNPACK, so LITE fails; the cached FULL8 session must not be left closed
        run(Offline.Model.LITE, photo("b.jpg"))
        // The second photo is the same sheet drawn turned 90° in a 1500 x 2000 frame. A ready
        // status also shows that the FULL8 run still works after the LITE one.
        val merged = run(Offline.Model.FULL8, photo("c.jpg"), photo("d.jpg", turn = true))
        // merged.error is the assertion message, shown only when the status is not ready.
        assertEquals(merged.error, "ready", merged.status)
        assertTrue(v.message!!, "Снимки склеены." in v.message!!)
    }

    @Test fun sheetIsFlattenedByItsOutline() {
        // Paints the shape white on grey and asks Sheet.prepare to flatten this one photo to 420
        // px on the long side.
        fun prep(w: Int, h: Int, draw: Canvas.(Paint) -> Unit): Pair<Bitmap, JSONObject> {
            val f = Fixtures.jpeg(File(Fixtures.app.cacheDir, "s.jpg"), w, h) {
                it.drawColor(Color.rgb(70, 70, 70)); it.draw(Paint().apply { color = Color.WHITE })
            }
            return Sheet.prepare(listOf(f), 420f, 1f, 1)
        }
        // A skewed quad with a red mark near its top-left corner and a blue mark near its
        // bottom-right corner.
        val (flat, m) = prep(800, 600) { p ->
            drawPath(Path().apply { moveTo(150f, 120f); lineTo(650f, 140f); lineTo(670f, 480f); lineTo(130f, 460f); close() }, p)
            p.color = Color.RED; drawRect(180f, 150f, 230f, 200f, p)
            p.color = Color.BLUE; drawRect(580f, 400f, 630f, 440f, p)
        }
        assertTrue(m.getBoolean("sheet_found"))
        assertEquals(420 to 297, flat.width to flat.height)
        fun redness(x: Int, y: Int) = flat.getPixel(x, y).let { Color.red(it) - Color.blue(it) }
        // After flattening, red sits near (40, 40) and blue near (385, 260), so the corners were
        // mapped the right way round.
        assertTrue(redness(40, 40) > 150 && redness(385, 260) < -150)
        val (portrait, _) = prep(600, 800) { drawRect(100f, 100f, 500f, 666f, it) }
        // A 400 x 566 portrait sheet stays portrait, at 297 x 420.
        assertEquals(297 to 420, portrait.width to portrait.height)
        val (square, sm) = prep(800, 600) { drawRect(200f, 100f, 600f, 500f, it) }
        // A 400 x 400 square is a quad but lacks a sheet's proportions, and it is flattened to a
        // near-square.
        assertTrue(sm.getBoolean("quad") && !sm.getBoolean("sheet_found"))
        assertTrue(square.width - square.height in -2..2)
        val (whole, wm) = prep(800, 600) { drawRect(300f, 200f, 500f, 400f, it) }
        assertFalse(wm.getBoolean("quad"))
        // A 200 x 200 shape is not taken as a quad, so the whole 800 x 600 photo is scaled to 420
        // x 315.
        assertEquals(420 to 315, whole.width to whole.height)
    }
}
