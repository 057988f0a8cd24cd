/*
 * Drives MainActivity through the Compose UI on a fixture job and checks how legs are routed, how
 * the speeds dialog and speed profiles change leg times, and how a typed leg time becomes a
 * per-leg factor. Each UI test opens the job from the Jobs screen, then waits until the session
 * has finished routing all three legs before it reads `s.legs`, `s.state` or the session log.
 * RoutingRulesTest calls Router, Speeds, Leg and Profiles directly on small synthetic grids, with
 * no UI. Rule order 0 puts the fresh-view-model rule outside the activity rule.
 */
package com.telnenix.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import kotlin.math.sqrt
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp") // a width qualifier makes dialogs with text fields never idle (robolectric#8460)
class RoutingTest {
    @get:Rule(order = 0) val fresh = Fixtures.freshViewModels
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Looked up on every access from the current activity's ViewModelProvider, not cached.
     */
    private val vm get() = ViewModelProvider(rule.activity)[Vm::class.java]
    /**
     * Throws unless a map session is open, so it is only used after `openClassic`.
     */
    private val s get() = vm.session!!
    /**
     * Legs without a path carry NaN seconds (see `routerLegShapes`), so they are left out of the
     * sum instead of making it NaN.
     */
    private val total get() = s.legs.filterNot { it.seconds.isNaN() }.sumOf { it.seconds }

    /**
     * Turns a cell into the pixel centre of that cell: cells are 4 px, and +2 is half a cell, so
     * kp(1, 50, 50) sits at (202, 202).
     */
    private fun kp(id: Int, x: Int, y: Int) = Control(id, x * 4f + 2, y * 4f + 2, 8f, listOf(id), null, false)

    // 100x80 cells of 10 m: a lake (x 25..35, y >= 20) between С and 1, a road U from 1 to 2, a fence across the map between 2 and 3.
    private fun openClassic() {
        // The start (42, 202) is cell (10, 50), 40 cells or 400 m west of control 1. Branches are
        // tried in order, so the fence at x 90 wins over every other terrain.
        Fixtures.readyJob("c1", title = "Классика", start = Pt(42f, 202f),
            controls = listOf(kp(1, 50, 50), kp(2, 80, 50), kp(3, 95, 50))) { x, y ->
            when {
                x == 90 -> Terrain.FENCE
                // `&&` binds tighter than `||`, so the road is the two uprights x 50 and x 80 for
                // y 46..50, joined by row 46: a U from control 1 to control 2.
                x in 25..35 && y >= 20 -> Terrain.WATER
                (x == 50 || x == 80) && y in 46..50 || y == 46 && x in 50..80 -> Terrain.ROAD
                else -> Terrain.FOREST
            }
        }
        // Navigation must run on the UI thread. Clicking the job title then opens the map, which
        // starts routing.
        rule.runOnUiThread { vm.go(Screen.Jobs) }
        rule.onNodeWithText("Классика").performClick()
        waitRouted()
    }

    /**
     * The first idle wait lets the click take effect, and the condition waits up to 10 s for
     * routing to stop with one leg per control. The last idle wait lets the screen recompose with
     * the new legs.
     */
    private fun waitRouted() {
        rule.waitForIdle()
        rule.waitUntil(10_000) { vm.session?.let { !it.routing && it.legs.size == 3 } == true }
        rule.waitForIdle()
    }

    /**
     * Scrolling fails when the node is not inside a scrollable container, so that failure is
     * ignored. Every click then waits for routing, because many of them reroute; this only works
     * while a session is open.
     */
    private fun click(text: String) {
        val n = rule.onNodeWithText(text, substring = true)
        runCatching { n.performScrollTo() }
        n.performClick(); waitRouted()
    }
    // switches of the speeds dialog: 0 the map's own speeds, 1 fence crossing, 2 water crossing
    private fun switch(i: Int) = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))[i]
    /**
     * Scans the session's JSON log array for an entry whose "action" field matches.
     */
    private fun logged(action: String) = (0 until s.log.length()).any { s.log.getJSONObject(it).getString("action") == action }

    /**
     * Opens the time dialog by tapping the leg's row, whose text starts with the label and a
     * colon. It then replaces the only text field and confirms; the OK click also waits for
     * rerouting.
     */
    private fun legTime(leg: String, time: String) {
        rule.onNodeWithText("$leg:", substring = true).performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement(time)
        click("OK")
    }

    /**
     * Covers a detour round the lake, a leg along the road, an impassable leg that gains a path
     * once fence crossing is switched on, and a typed time.
     */
    @Test fun classicCourseLegs() {
        openClassic()
        val (l1, l2, l3) = s.legs
        assertEquals(listOf("С>1", "1>2", "2>3"), s.legs.map { classicLegKey(it.from, it.to) })
        // straight С→1 is 400 m through the lake; the way round its north end is far longer
        assertTrue(l1.meters > 600 && l1.path!!.minOf { it.y } < 80f)
        // Most of leg 1→2 follows the road U.
        assertTrue(l2.fastShare > 0.8)
        // The fence covers the whole column x 90, and fences are impassable by default (see
        // `speedsRules`), so 2→3 gets no path.
        assertNull(l3.path)
        click("без пути: 1")
        rule.onNodeWithText("2 → 3: пути нет (непроходимо)").assertExists()
        click("Скорости")
        switch(1).performScrollTo().performClick()
        waitRouted()
        click("Готово")
        // With fence crossing on, leg 2→3 is routed and gets a finite time.
        assertTrue(s.legs[2].path != null && s.legs[2].seconds.isFinite())
        rule.onNodeWithText("Итого", substring = true).assertExists()
        rule.onNodeWithText("без пути", substring = true).assertDoesNotExist()
        val c1 = s.legs[0].seconds
        // Types twice the computed time as m:ss. For example, c1 = 250 s gives 500 s, which is
        // typed as "8:20". Truncating to whole seconds is why the next check allows 2 s.
        legTime("С → 1", "%d:%02d".format((2 * c1).toInt() / 60, (2 * c1).toInt() % 60))
        assertEquals(2f, s.state.legAdjust.getValue("С>1"), 0.01f)
        assertEquals(2 * c1, s.legs[0].seconds, 2.0)
        assertTrue(logged("leg_time"))
    }

    /**
     * Checks the accepted time formats, the bounds on the factor, reset and a preset button.
     */
    @Test fun legTimeDialogParsesTimes() {
        openClassic()
        click("Итого")
        val c1 = s.legs[0].seconds
        fun f() = s.state.legAdjust["С>1"] ?: 1f
        // A bare number counts as minutes. For c1 = 250 s, 375 / 60 truncates to "6", which is 360
        // s and a factor of 1.44.
        legTime("С → 1", "${(c1 * 1.5 / 60).toInt()}")
        assertEquals((c1 * 1.5 / 60).toInt() * 60 / c1, f().toDouble(), 1e-3)
        // the dialog works on the computed time, not the adjusted one
        for (t in listOf("%d:%02d", "%d,%02d", "%d.%02d")) {
            legTime("С → 1", t.format(c1.toInt() / 60 * 2, c1.toInt() % 60))
            // The expected factor divides by c1 on every pass, even though the previous pass left
            // the leg adjusted.
            assertEquals((c1.toInt() / 60 * 120 + c1.toInt() % 60) / c1, f().toDouble(), 1e-3)
        }
        // One second gives the lower bound 0.2, and 999 minutes gives the upper bound 5. "0"
        // leaves the previous 5 in place instead of dropping to 0.2.
        legTime("С → 1", "0:01"); assertEquals(0.2f, f(), 1e-6f)
        legTime("С → 1", "999"); assertEquals(5f, f(), 1e-6f)
        legTime("С → 1", "0"); assertEquals(5f, f(), 1e-6f)
        rule.onNodeWithText("С → 1:", substring = true).performClick()
        click("сброс")
        // Reset removes the leg's key instead of storing 1.
        assertFalse("С>1" in s.state.legAdjust)
        rule.onNodeWithText("С → 1:", substring = true).performClick()
        click("×1.25")
        assertEquals(1.25f, f(), 1e-6f)
    }

    /**
     * Checks that ±5 % changes the active profile, that profiles can be added, renamed, removed
     * and saved, and that map-specific speeds take over from the profile.
     */
    @Test fun speedsDialogAndProfiles() {
        openClassic()
        click("Скорости")
        val t0 = total
        // The default forest pace of 6.3 min/km times 1.05 is 6.615, which is stored as 6.6.
        click("+5 %")
        assertEquals(6.6f, vm.speeds.minPerKm[Terrain.FOREST], 1e-6f)
        val t1 = total
        // Every routed leg slows by about 5 %, so the total rises by more than 4 %.
        assertTrue(t1 > t0 * 1.04)
        click("−5 %")
        assertTrue(total < t1)
        click("+ Профиль")
        // Adding a profile copies the active one and appends it with a suffix.
        assertEquals(listOf("Бегом", "Пешком", "Бегом (копия)"), vm.profiles.list.map { it.name })
        rule.onNode(hasSetTextAction()).performTextReplacement("Свой")
        click("Done")
        assertEquals("Свой", vm.profiles.active.name)
        // The first delete removes the new active profile "Свой", and the second removes "Бегом".
        // The button is disabled once only one profile is left.
        click("Удалить"); click("Удалить")
        assertEquals(listOf("Пешком"), vm.profiles.list.map { it.name })
        rule.onNodeWithText("Удалить").assertIsNotEnabled()
        // The profiles stored on disk must match what is in memory.
        val saved = Profiles.load(Fixtures.app)
        assertEquals(vm.profiles.activeId, saved.activeId)
        assertArrayEquals(vm.speeds.minPerKm, saved.active.speeds.minPerKm, 0f)
        switch(0).performScrollTo().performClick()
        waitRouted()
        rule.onNodeWithText("Свои скорости для этой карты", substring = true).assertExists()
        assertTrue(logged("map_speeds"))
        // Once map speeds are on, ±5 % changes the session's speeds and leaves the active profile
        // as it was.
        val profile = vm.speeds.minPerKm.copyOf()
        click("+5 %")
        assertArrayEquals(profile, vm.speeds.minPerKm, 0f)
        // walking forest 6.3 × 1.8 = 11.34, +5 % → 11.9
        assertEquals(11.9f, s.state.speeds!!.minPerKm[Terrain.FOREST], 1e-6f)
    }
}

@RunWith(RobolectricTestRunner::class)
class RoutingRulesTest {
    /**
     * Builds a row-major grid: cell index `it` is column it % w and row it / w, with 4 px cells.
     */
    private fun grid(w: Int, h: Int, code: (Int, Int) -> Int) =
        Grid(w, h, ByteArray(w * h) { code(it % w, it / w).toByte() }, 4f)
    /**
     * Pixel centre of a cell, as in `kp`.
     */
    private fun at(x: Int, y: Int) = Pt(x * 4f + 2, y * 4f + 2)
    private val sp = Speeds.defaults()

    @Test fun routerFindsTheCheapestPath() {
        val rnd = Random(3)
        val kinds = intArrayOf(Terrain.FOREST, Terrain.ROAD, Terrain.GREEN2, Terrain.WATER, Terrain.PATH)
        val g = grid(24, 18) { _, _ -> kinds[rnd.nextInt(kinds.size)] }
        // 10.0 is metres per cell; `routerLegShapes` shows 9 cell steps giving 90 m. The seeded
        // random makes the terrain the same on every run.
        val leg = Router(g, sp, 10.0).route("a", "b", at(1, 2), at(22, 15))
        // reference: plain relaxation over the 8-neighbour grid with the same step cost
        val t = DoubleArray(g.w * g.h) { sp.paceSecPerCell(g.code(it % g.w, it / g.w), 10.0) }
        val a = 2 * g.w + 1; val b = 15 * g.w + 22
        // The reference gives both end cells the forest pace whatever their terrain, and the
        // router must match that.
        t[a] = sp.paceSecPerCell(Terrain.FOREST, 10.0); t[b] = t[a]
        val d = DoubleArray(t.size) { Double.POSITIVE_INFINITY }; d[a] = 0.0
        // Repeats the relaxation once per cell, which is more than the longest possible path
        // needs. A step costs its length (1 cell, or √2 diagonally) times the mean of the two
        // cells' paces.
        repeat(t.size) { for (i in t.indices) if (d[i].isFinite()) for (dy in -1..1) for (dx in -1..1) {
            val x = i % g.w + dx; val y = i / g.w + dy; val j = y * g.w + x
            if ((dx != 0 || dy != 0) && x in 0 until g.w && y in 0 until g.h && t[j].isFinite())
                d[j] = minOf(d[j], d[i] + (if (dx != 0 && dy != 0) sqrt(2.0) else 1.0) * (t[i] + t[j]) / 2)
        } }
        assertEquals(d[b], leg.seconds, 1e-6)
    }

    @Test fun routerLegShapes() {
        // 10 cells in a row: 3 road, 2 path, 5 forest
        val row = Router(grid(10, 1) { x, _ -> if (x < 3) Terrain.ROAD else if (x < 5) Terrain.PATH else Terrain.FOREST }, sp, 10.0)
            .route("a", "b", at(0, 0), at(9, 0))
        // The 3 road and 2 path cells count as fast and make up half the row.
        assertEquals(0.5, row.fastShare, 1e-9)
        // From the centre of cell 0 to the centre of cell 9 is 9 cells of 10 m.
        assertEquals(90.0, row.meters, 1e-9)
        assertEquals(listOf(at(0, 0), at(9, 0)), row.path)
        // an L-shaped corridor (cut diagonally at the corner) keeps its turns only
        val l = Router(grid(6, 6) { x, y -> if (y == 0 || x == 5) Terrain.FOREST else Terrain.WATER }, sp, 10.0)
            .route("a", "b", at(0, 0), at(5, 5))
        // Water fills everything except the top row and the right column. The path is reduced to
        // its turning points, and the corner is cut by one diagonal step from (4, 0) to (5, 1).
        assertEquals(listOf(at(0, 0), at(4, 0), at(5, 1), at(5, 5)), l.path)
        // the target inside a lake ring
        val cut = Router(grid(9, 9) { x, y -> if (maxOf(Math.abs(x - 6), Math.abs(y - 6)) == 1) Terrain.WATER else Terrain.FOREST }, sp, 10.0)
            .route("a", "b", at(0, 0), at(6, 6))
        // An unreachable leg has no path, and both its seconds and its metres are NaN.
        assertTrue(cut.path == null && cut.seconds.isNaN() && cut.meters.isNaN())
    }

    @Test fun speedsRules() {
        // 6.3 min/km is 0.378 s per metre, or 3.78 s for a 10 m cell.
        assertEquals(3.78, sp.paceSecPerCell(Terrain.FOREST, 10.0), 1e-6)
        // Terrain code 0 stays impassable even when it is given a speed.
        assertEquals(Double.POSITIVE_INFINITY, sp.copyWith(0, 5f).paceSecPerCell(0, 10.0), 0.0)
        assertEquals(Double.POSITIVE_INFINITY, sp.paceSecPerCell(Terrain.FENCE, 10.0), 0.0)
        assertEquals(30 / 3.0 + 6, sp.withCross(Terrain.FENCE, 30f).paceSecPerCell(Terrain.FENCE, 10.0), 1e-6)
        // A crossing time below 1 s counts as 1 s: 0.2 gives the same form as 1 / 3 + 6.
        assertEquals(1 / 3.0 + 6, sp.withCross(Terrain.FENCE, 0.2f).paceSecPerCell(Terrain.FENCE, 10.0), 1e-6)
        val up = sp.scaled(1.05f).minPerKm
        assertEquals(6.6f, up[Terrain.FOREST], 1e-6f)
        assertEquals(6.3f, sp.scaled(1.25f).minPerKm[Terrain.PATH], 0f)
        assertEquals(90f, sp.scaled(3f).minPerKm[Terrain.GREEN3], 0f)
        assertEquals(2f, sp.scaled(0.3f).minPerKm[Terrain.ROAD], 0f)
        // An infinite pace stays infinite after scaling.
        assertEquals(Float.POSITIVE_INFINITY, up[Terrain.WATER], 0f)
        val mine = sp.copyWith(Terrain.MARSH, Float.POSITIVE_INFINITY).withCross(Terrain.FENCE, 45f)
        // Round-trips through JSON text, infinite values and crossing times included.
        val back = Speeds.fromJson(JSONObject(mine.toJson().toString()))
        assertArrayEquals(mine.minPerKm, back.minPerKm, 0f)
        assertArrayEquals(mine.crossSec, back.crossSec, 0f)
        // The new factor replaces the old one instead of multiplying it: 120 s at 1.5 is 80 s
        // before adjustment, and 80 × 2 = 160.
        val leg = Leg("a", "b", null, 120.0, 100.0, 0.0, 1.5f).withFactor(2f)
        assertEquals(160.0, leg.seconds, 1e-9)
    }

    @Test fun profilesRemoveAndMigrate() {
        // Seeds a single stored "speeds" entry with forest at 7, so that loading must fold it into
        // the profiles.
        Fixtures.app.getSharedPreferences("app", 0).edit()
            .putString("speeds", Speeds.defaults().copyWith(Terrain.FOREST, 7f).toJson().toString()).commit()
        val p = Profiles.load(Fixtures.app)
        assertEquals(listOf("Бегом", "Пешком"), p.list.map { it.name })
        // The stored speeds become the first profile, and the walking profile is the defaults
        // times 1.8.
        assertEquals(7f, p.active.speeds.minPerKm[Terrain.FOREST], 0f)
        assertEquals(6.3f * 1.8f, p.list[1].speeds.minPerKm[Terrain.FOREST], 1e-5f)
        // Adding a profile makes it active, which the next two checks rely on.
        val three = p.add(SpeedProfile(9, "x", Speeds.defaults()))
        // Removing the active profile falls back to profile 1. Removing another profile keeps the
        // active one.
        assertEquals(1L, three.remove(9).activeId)
        assertEquals(9L, three.remove(2).activeId)
        // The last remaining profile is never removed.
        assertEquals(1, three.remove(9).remove(1).remove(2).list.size)
        three.withActive(2).save(Fixtures.app)
        assertEquals(2L, Profiles.load(Fixtures.app).activeId)
    }
}
