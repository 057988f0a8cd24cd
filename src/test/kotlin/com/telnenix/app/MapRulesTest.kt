/*
 * Checks the map editing rules without any screen: hit testing of controls, which control codes
 * need checking, stamping a road stroke into the terrain grid, and how Vm.edit keeps the undo
 * stack, the action log and the plan's stale flag. The last two tests open a real ready job
 * through Vm.go. They then call vm.edit with lambdas that copy the state, and read MapSession
 * fields after each call.
 */
package com.telnenix.app

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapRulesTest {
    private fun kp(id: Int, x: Float, r: Float = 10f, code: Int? = null, points: Int? = null, deleted: Boolean = false) =
        Control(id, x, 0f, r, emptyList(), null, true, deleted = deleted, code = code, points = points)

    /** A Vm with the map [id] open, as Vm.go loads it. */
    private fun open(id: String, controls: List<Control>): Pair<Vm, MapSession> {
        Fixtures.readyJob(id, ordered = false, controls = controls)
        val vm = Vm(Fixtures.app)
        vm.go(Screen.Map(id))
        // Loading finishes on the main looper, so the looper is idled between 10 ms sleeps for up
        // to about 4 s. If the session never appears, the !! below fails the test.
        repeat(400) { if (vm.session == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        return vm to vm.session!!
    }

    @Test fun hitReachesOnePointFourRadiiOrTheFloor() {
        val a = kp(0, 0f); val b = kp(1, 30f)
        val st = EditState(listOf(a, b, kp(2, 12f, deleted = true)), null, emptyList(), null)
        // The hit radius is 1.4 x r, which is 14 for r = 10. At 13.9 from a the point hits a, and
        // the deleted control at 12 is skipped although it is nearer. At -14.5 the point misses. A
        // floor of 24 widens the reach so that 20 hits.
        assertEquals(a, hitControl(st, Pt(13.9f, 0f), 0f))
        assertEquals(b, hitControl(st, Pt(16.1f, 0f), 0f))
        assertNull(hitControl(st, Pt(-14.5f, 0f), 0f))
        assertEquals(a, hitControl(st, Pt(-20f, 0f), 24f))
    }

    @Test fun codesToCheckFlagsMissingServiceAndRepeatedCodes() {
        val cs = listOf(
            kp(0, 0f), kp(1, 0f, code = 5), kp(2, 0f, code = 31), kp(3, 0f, code = 31), kp(4, 0f, code = 45),
            kp(5, 0f, points = 3), kp(6, 0f, deleted = true), kp(7, 0f, code = 45, deleted = true), kp(8, 0f, code = 45, points = 2),
        )
        // Expected ids: 0 has no code, 1 has a one-digit code, and 2 and 3 repeat 31. Deleted
        // controls and those with points set (5, 8) are left out, and 4 is not flagged although 8
        // also carries 45.
        assertEquals(listOf(0, 1, 2, 3), codesToCheck(EditState(cs, null, emptyList(), null)).map { it.id })
    }

    @Test fun strokeStampsADiscOfHalfItsWidth() {
        val base = Grid(10, 10, ByteArray(100) { Terrain.FOREST.toByte() }, 4f)
        // 4 mm at 4 base px per mm and 4 px cells: radius 2 cells around cell (5, 5)
        val g = Grid.withStrokes(base, listOf(Stroke(Terrain.ROAD, 4f, listOf(Pt(22f, 22f)))), 4f)
        val road = Terrain.ROAD; val forest = Terrain.FOREST
        // The width is 4 mm x 4 px per mm = 16 base px, so the radius is 8 px, or 2 cells. The
        // point (22, 22) falls in cell (5, 5). Cells at distance 2 and about 1.41 turn to road,
        // while those at 3 and about 2.83 stay forest.
        assertEquals(listOf(road, road, road, forest, forest), listOf(g.code(5, 5), g.code(7, 5), g.code(6, 6), g.code(8, 5), g.code(7, 7)))
    }

    @Test fun planGoesStaleOnlyWhenARoutingInputChanges() {
        val (vm, s) = open("stale", listOf(kp(0, 100f, code = 31), kp(1, 200f, code = 45, deleted = true)))
        fun move(id: Int) = vm.edit("kp_move") { st -> st.copy(controls = st.controls.map { if (it.id == id) it.copy(x = it.x + 5) else it }) }
        fun code(c: Int) = vm.edit("kp_code") { st -> st.copy(controls = st.controls.map { if (it.id == 0) it.copy(code = c) else it }) }
        // Codes 31 and 39 both score 3, and moving a deleted control changes no routed input. So
        // neither edit marks the plan stale, yet both are pushed for undo.
        code(39)
        move(1)
        assertFalse(s.planStale)
        assertEquals(2, s.undo.size)
        move(0)
        assertTrue(s.planStale)
        s.planStale = false
        // Code 45 scores 4, so this code change does reach the plan.
        code(45)
        assertTrue(s.planStale)
    }

    @Test fun undoKeepsTheLast100States() {
        val (vm, s) = open("undo", emptyList())
        for (i in 1..101) vm.edit("start_set") { it.copy(start = Pt(i.toFloat(), 0f)) }
        val logged = s.log.length()
        // Setting the start it already has changes nothing. No undo entry and no log entry are
        // added, and the stack stays capped at 100.
        vm.edit("start_set") { it.copy(start = Pt(101f, 0f)) }
        assertEquals(100 to logged, s.undo.size to s.log.length())
        // Only 100 states are kept, so the 101st undo finds nothing. The start ends at 1, the
        // state after the first edit, and only the 100 real undos are logged.
        repeat(101) { vm.undo() }
        assertEquals(Pt(1f, 0f), s.state.start)
        assertEquals(logged + 100, s.log.length())
    }
}
