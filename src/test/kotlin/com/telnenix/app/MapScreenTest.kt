/*
 * Drives MainActivity through Compose under Robolectric to test the map screen. It covers opening
 * a job from the list, panning, pinching and layer toggles, and placing, editing, dragging,
 * deleting and undoing controls. It also covers start and finish, road strokes and the scale
 * dialog. Each test writes a ready job with Fixtures.readyJob, opens it by title, and turns
 * base-image coordinates into canvas pixels through an Xf built from the fitted view. Robolectric
 * does not draw, so frame() renders the decor view into a bitmap, which both triggers the map's
 * first fit and lets tests read pixels. Results are read from the activity's Vm, its session state
 * and the session's action log.
 */
package com.telnenix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// 320 dp wide: at 400 dp an M3 AlertDialog with a text field never gets idle under Robolectric
@Config(qualifiers = "w320dp-h900dp")
class MapScreenTest {
    /**
     * Order 0 clears the static caches before the activity rule starts, so the Vm is built for
     * this test's Application.
     */
    @get:Rule(order = 0) val fresh = Fixtures.freshViewModels
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[Vm::class.java]
    /**
     * Both getters look up afresh on every use, so they follow whatever session the Vm holds now.
     * st throws while no map is open.
     */
    private val st get() = vm.session!!.state

    /** screen = base * s + o, in the canvas' own pixels */
    private class Xf(val s: Float, val ox: Float, val oy: Float) {
        /**
         * Example: with s = 1.6, ox = 0 and oy = 144, base point (100, 0) lands at canvas point
         * (160, 144).
         */
        fun at(x: Float, y: Float) = Offset(x * s + ox, y * s + oy)
    }

    // the map Canvas: the only node without semantics of its own that takes pointer input
    private val canvas get() = rule.onNode(SemanticsMatcher("map canvas") { n ->
        !n.config.iterator().hasNext() &&
            n.layoutInfo.getModifierInfo().any { it.modifier.javaClass.simpleName == "SuspendPointerInputElement" }
    })

    /** Opens the map by its title (= id) in the list; returns the fitted view of a 400 x 320 base. */
    private fun open(id: String): Xf {
        rule.runOnUiThread { vm.go(Screen.Jobs) }
        rule.onNodeWithText(id).performClick()
        rule.waitUntil(10_000) { vm.session != null }
        // The map fits its view on the first drawn frame, so the canvas size is read only after
        // that frame.
        frame()
        val sz = canvas.fetchSemanticsNode().size
        // The default base is 100 x 4 by 80 x 4 = 400 x 320, and it is fitted whole and centred.
        // For example, a 640 x 800 canvas gives s = min(1.6, 2.5) = 1.6, ox = 0 and oy = (800 -
        // 512) / 2 = 144.
        val s = minOf(sz.width / 400f, sz.height / 320f)
        return Xf(s, (sz.width - 400 * s) / 2, (sz.height - 320 * s) / 2)
    }

    /** The view after the control panel of [c] opened: [c] centred, zoomed to at least 1/8 of the view per radius. */
    private fun centred(prev: Xf, c: Control): Xf {
        frame()
        val sz = canvas.fetchSemanticsNode().size
        // Example: a 640 px short side and r = 14 ask for 640 / 112 ≈ 5.7, clamped to 0.3..6. The
        // panel only zooms in, never below prev.s.
        val s = maxOf(prev.s, (minOf(sz.width, sz.height) / (c.r * 8f)).coerceIn(0.3f, 6f))
        return Xf(s, sz.width / 2f - c.x * s, sz.height / 2f - c.y * s)
    }

    private fun tap(xf: Xf, x: Float, y: Float) = canvas.performTouchInput { click(xf.at(x, y)) }
    /**
     * Chips may sit off screen in a scrolling row, so each is scrolled into view before the click.
     */
    private fun chip(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()
    /**
     * Returns the action names of the session log, oldest first, so a test can tell which edit a
     * gesture recorded.
     */
    private fun actions() = vm.session!!.log.let { l -> (0 until l.length()).map { l.getJSONObject(it).getString("action") } }
    private fun near(a: Float, b: Float, tol: Float = 1.5f) = assertTrue("$a ≈ $b", abs(a - b) <= tol)

    private fun ctl(id: Int, x: Float, y: Float, r: Float, vararg n: Int) = Control(id, x, y, r, n.toList(), null, true)

    /** Draws the window as a device frame would (Robolectric does not draw by itself); the map fits its view on the first one. */
    private fun frame(): Bitmap {
        rule.waitForIdle()
        val v = rule.activity.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        // Drawing has to run on the UI thread. The idle waits before and after let layout settle
        // and let any state changed during drawing settle too.
        rule.runOnUiThread { v.draw(Canvas(b)) }
        rule.waitForIdle()
        return b
    }

    /** The canvas row through its middle, as drawn on the window. */
    private fun midRow(): IntArray {
        val b = frame()
        val r = canvas.fetchSemanticsNode().boundsInWindow
        // Reads window pixels along the canvas' horizontal midline, indexed from its left edge, so
        // each index is a canvas x.
        return IntArray(r.width.toInt()) { b.getPixel(r.left.toInt() + it, (r.top + r.height / 2).toInt()) }
    }
    // road overlay (teal) over the white base
    private fun teal(p: Int) = Color.green(p) - Color.red(p) > 25
    /**
     * Roads cover cells x < 25, which is base x < 100. So the last teal pixel marks where base x =
     * 100 is drawn, and the result is -1 when no teal is found.
     */
    private fun roadEdge() = midRow().indexOfLast(::teal).toFloat()

    @Test fun job6OpenPanZoomToggleBack() {
        // The controls carry numbers 1, 3 and 3, so the check bar reports 3 as repeated and 2 as
        // absent.
        Fixtures.readyJob("j6", relief = true,
            controls = listOf(ctl(0, 300f, 40f, 10f, 1), ctl(1, 350f, 40f, 10f, 3), ctl(2, 250f, 40f, 10f, 3)),
        ) { x, _ -> if (x < 25) Terrain.ROAD else Terrain.FOREST }
        // The second job, slow, gets no relief.png, so opening it has to fetch relief from the
        // server.
        File(Fixtures.readyJob("slow", relief = true), "relief.png").delete()
        val xf = open("j6")
        listOf("местность", "маршрут", "рельеф").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Проверьте: повторяются номера 3; нет номеров 2").assertExists()
        val w = canvas.fetchSemanticsNode().size.width.toFloat()
        val cy = canvas.fetchSemanticsNode().size.height / 2f
        val e0 = roadEdge()
        near(e0, xf.at(100f, 0f).x, 2f)
        // The swipe covers 60 px, but the gesture starts only after the touch slop. So the road
        // edge moves between 60 - slop and about 60 px.
        canvas.performTouchInput { swipe(Offset(w / 2, cy), Offset(w / 2 + 60, cy), 300) }
        val e1 = roadEdge()
        val slop = android.view.ViewConfiguration.get(rule.activity).scaledTouchSlop
        assertTrue("pan $e0 -> $e1", e1 - e0 in 56f - slop..61f)
        canvas.performTouchInput {
            // The fingers start 80 px apart and end 160 px apart around the centre. That is a 2x
            // zoom about w/2, so the edge goes to w/2 + 2(e1 - w/2).
            pinch(Offset(w / 2 - 40, cy), Offset(w / 2 - 80, cy), Offset(w / 2 + 40, cy), Offset(w / 2 + 80, cy), 300)
        }
        near(roadEdge(), w / 2 + 2 * (e1 - w / 2), 4f)
        // The toggle beside the terrain layer label hides the terrain overlay, which leaves no
        // teal on the midline.
        rule.onAllNodes(isToggleable() and hasAnySibling(hasText("местность")))[0].performClick()
        assertTrue(midRow().none(::teal))
        rule.onNodeWithText("‹ Назад").performClick()
        assertEquals(Screen.Jobs, vm.screen)
        rule.onNodeWithText("j6").assertExists()
        // a map opened while an earlier one still loads (its relief download held) stays open
        val hold = CountDownLatch(1)
        // Acts as a one-connection-at-a-time HTTP stub. A request whose first line mentions relief
        // waits on the latch, and every request gets an empty 404. The loop ends when the socket
        // closes at the end of use.
        ServerSocket(0).use { srv ->
            thread(isDaemon = true) { runCatching { while (true) srv.accept().use { c ->
                if (c.getInputStream().bufferedReader().readLine().contains("relief")) hold.await()
                c.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
            } } }
            Fixtures.app.getSharedPreferences("app", 0).edit().putString("server", "http://127.0.0.1:${srv.localPort}").commit()
            // Opens slow, whose relief request now hangs, leaves it, and opens j6 while slow's
            // load is still pending.
            rule.onNodeWithText("slow").performClick()
            rule.onNodeWithText("‹ Назад").performClick()
            open("j6")
            // Releasing the latch lets slow's load finish late, and the open session must still be
            // j6.
            hold.countDown()
            Thread.sleep(1000)
            rule.waitForIdle()
            assertEquals("j6", vm.session?.id)
        }
    }

    @Test fun job7Controls() {
        val c2 = ctl(2, 80f, 240f, 30f, 3)
        Fixtures.readyJob("j7", controls = listOf(ctl(0, 80f, 80f, 10f, 1), ctl(1, 320f, 80f, 14f, 2), c2))
        var xf = open("j7")
        chip("КП")
        // In control mode, a tap on empty map adds a control with the next id, 3, and radius 14 at
        // the tapped base point. The tap also opens that control's panel.
        tap(xf, 130f, 240f)
        val added = st.controls.last()
        assertEquals(4, st.controls.size)
        assertEquals(3, added.id)
        assertEquals(14f, added.r)
        near(added.x, 130f); near(added.y, 240f)
        rule.onNodeWithText("КП в рамке (добавлен вами)").assertExists()
        // Opening the panel centres and zooms the view on the new control, so later taps must use
        // the recomputed transform.
        xf = centred(xf, added)
        rule.onNodeWithText("Номера (через /)").performTextReplacement("31/32")
        rule.onNodeWithText("Назначить").performClick()
        assertEquals(listOf(31, 32), st.controls.last().numbers)
        rule.onNodeWithText("Назначить").assertDoesNotExist()

        // Ten moves of (3, 2) px drag the control 30 x 20 canvas px, which is 30/s by 20/s in base
        // units.
        canvas.performTouchInput { down(xf.at(130f, 240f)); repeat(10) { moveBy(Offset(3f, 2f)) }; up() }
        assertEquals("kp_move", actions().last())
        near(st.controls.last().x, 130f + 30f / xf.s, 0.5f); near(st.controls.last().y, 240f + 20f / xf.s, 0.5f)
        // Here Отмена is the undo chip. The panel's Отмена button further down only closes the
        // panel.
        chip("Отмена")
        assertEquals(Pt(added.x, added.y), st.controls.last().let { Pt(it.x, it.y) })

        // This switches to rogaine mode. Afterwards c2's code field shows 3, taken from its single
        // number, and the points label shows 4 once the code is 45.
        rule.onNodeWithText("Рогейн").performClick()
        tap(xf, c2.x, c2.y)
        xf = centred(xf, c2)
        rule.onNode(hasText("Код КП") and hasSetTextAction()).assert(hasText("3")).performTextReplacement("45")
        rule.onNode(hasText("Очки (4)") and hasSetTextAction()).performTextReplacement("7")
        rule.onNodeWithText("Назначить").performClick()
        // One press of Назначить saves the code and the points together.
        assertEquals(45 to 7, st.controls[2].let { it.code to it.points })
        tap(xf, c2.x, c2.y)
        rule.onNodeWithText("Отмена").performClick()
        rule.onNodeWithText("Назначить").assertDoesNotExist()
        tap(xf, c2.x, c2.y)
        rule.onNodeWithText("Удалить КП").performClick()
        assertTrue(st.controls[2].deleted)
        chip("Отмена")
        // The first undo brings back the deleted control, and the second drops the 45/7
        // assignment. That leaves code 3 from the mode switch.
        chip("Отмена")
        assertEquals(false to 3, st.controls[2].let { it.deleted to it.code })
    }

    @Test fun job8StartFinish() {
        Fixtures.readyJob("j8")
        val xf = open("j8")
        // Finish is offered only in rogaine mode.
        rule.onNodeWithText("Финиш").assertDoesNotExist()
        chip("Старт")
        tap(xf, 100f, 100f)
        near(st.start!!.x, 100f); near(st.start!!.y, 100f)
        rule.onNodeWithText("Рогейн").performClick()
        chip("Финиш")
        tap(xf, 300f, 200f)
        near(st.finish!!.x, 300f); near(st.finish!!.y, 200f)
        // The finish = start switch is off while a separate finish is set, and switching it on
        // clears finish.
        val same = rule.onNode(isToggleable() and hasAnySibling(hasText("финиш = старт")))
        same.assertIsOff().performClick()
        assertNull(st.finish)
    }

    @Test fun job9RoadStroke() {
        // Cells x < 10, which is base x < 40, are outside the map.
        Fixtures.readyJob("j9") { x, _ -> if (x < 10) Terrain.OUT else Terrain.FOREST }
        val xf = open("j9")
        chip("Дорога")
        // Draws a straight stroke along base y = 162 (cell row 40), from x = 20 to 300 in 20 px
        // steps.
        canvas.performTouchInput { down(xf.at(20f, 162f)); repeat(14) { moveTo(xf.at(20f + 20f * (it + 1), 162f)) }; up() }
        val sk = st.strokes.single()
        assertEquals(Terrain.ROAD to 1f, sk.code to sk.widthMm)
        assertEquals("stroke", actions().last())
        val g = vm.session!!.grid
        // Cell (4, 40) stays out, and cells (20, 40) and (70, 40) on the line become road. Cell
        // (40, 30), ten rows off, stays forest, since a 1 mm stroke at 4 px per mm is only 4 base
        // px wide.
        assertEquals(listOf(Terrain.OUT, Terrain.ROAD, Terrain.ROAD, Terrain.FOREST), listOf(g.code(4, 40), g.code(20, 40), g.code(70, 40), g.code(40, 30)))
        chip("Отмена")
        assertTrue(st.strokes.isEmpty())
        // After undo, the grid reads forest again at a cell the stroke had covered.
        assertEquals(Terrain.FOREST, vm.session!!.grid.code(20, 40))
    }

    @Test fun job10Scale() {
        Fixtures.readyJob("j10", scale = null)
        open("j10")
        val inDialog = hasAnyAncestor(isDialog())
        rule.onNodeWithText("Масштаб не распознан").assertExists()
        // 250 is typed and confirmed, but the scale stays null and nothing is logged, as the count
        // of one scale entry below shows.
        rule.onNode(hasSetTextAction() and inDialog).performTextReplacement("250")
        rule.onNode(hasText("OK") and inDialog).performClick()
        assertNull(st.scale)
        rule.onNodeWithText("Масштаб?").performClick()
        // Picks the 7500 preset rather than the text field, and the text field then holds 7500.
        rule.onNode(hasText("7500") and inDialog and hasSetTextAction().not()).performClick()
        rule.onNode(hasSetTextAction() and inDialog).assert(hasText("7500"))
        rule.onNode(hasText("OK") and inDialog).performClick()
        assertEquals(7500, st.scale)
        assertEquals(1, actions().count { it == "scale" })
        rule.onNodeWithText("1:7500").performClick()
        rule.onNodeWithText("Масштаб карты").assertExists()
        // Cancelling the map scale dialog keeps 7500 and adds no log entry.
        rule.onNode(hasText("Отмена") and inDialog).performClick()
        assertEquals(7500, st.scale)
        assertEquals(1, actions().count { it == "scale" })
    }
}
