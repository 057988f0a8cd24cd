/*
 * Tests the rogaine side of the app. Through the Compose UI it covers the plan, the codes bar and
 * the time limit field on a 100 x 80 cell ready job. Without UI it covers RogaineSolver,
 * TimeMatrix, MultiDijkstra, score and clock rules, and how rogaine state is read from a result.
 * The UI tests open the job from the list and then wait on the session's plan and progress fields
 * before asserting. The rule tests build tiny matrices and grids by hand, so that times, points
 * and penalties can be worked out exactly.
 */
package com.telnenix.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp") // a width qualifier makes dialogs with text fields never idle (robolectric#8460)
class RogaineTest {
    @get:Rule(order = 0) val fresh = Fixtures.freshViewModels
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[Vm::class.java]
    private val s get() = vm.session!!

    /**
     * Places a control at the centre of cell (x, y) with 4 px cells and radius 8. For example,
     * (20, 15) becomes (82, 62).
     */
    private fun kp(id: Int, x: Int, y: Int, code: Int) = Control(id, x * 4f + 2, y * 4f + 2, 8f, emptyList(), null, false, code = code)
    /**
     * True on a band two cells wide at Chebyshev distance 3 or 4 from the centre cell. It encloses
     * the control without touching it.
     */
    private fun ring(x: Int, y: Int, cx: Int, cy: Int) = maxOf(Math.abs(x - cx), Math.abs(y - cy)) in 3..4

    // 100x80 cells of 10 m, start in the middle; 99 sits in a no-go ring, 88 in a lake ring
    private fun openRogaine() {
        // The job is unordered, so the map opens in rogaine mode. The start (202, 162) is the
        // centre of cell (50, 40).
        Fixtures.readyJob("r1", title = "Рогейн", ordered = false, start = Pt(202f, 162f), controls = listOf(
            kp(1, 20, 15, 31), kp(2, 80, 15, 52), kp(3, 90, 60, 93), kp(4, 15, 65, 7), kp(5, 50, 72, 45),
            kp(6, 65, 30, 45), kp(7, 35, 50, 24), kp(8, 70, 45, 99), kp(9, 10, 35, 88))) { x, y ->
            when {
                ring(x, y, 70, 45) -> Terrain.NOGO
                ring(x, y, 10, 35) -> Terrain.WATER
                else -> Terrain.FOREST
            }
        }
        // Opens the job through the list by its title, then waits for the session to load.
        rule.runOnUiThread { vm.go(Screen.Jobs) }
        rule.onNodeWithText("Рогейн").performClick()
        rule.waitUntil(10_000) { vm.session != null }
        rule.waitForIdle()
    }

    private fun limit() = rule.onNode(hasText("Лимит (ч:мм)") and hasSetTextAction())
    private fun logged(action: String) = (0 until s.log.length()).any { s.log.getJSONObject(it).getString("action") == action }

    /**
     * Hop rows of the plan are the text nodes whose text starts with an arrow.
     */
    private fun hops() = rule.onAllNodes(SemanticsMatcher("hop") { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith(" → ") } })

    @Test fun rogainePlan() {
        openRogaine()
        assertTrue(s.state.rogaine)
        // 0:15 is 900 s, so 675 s, three quarters of it, is the decision threshold checked below.
        limit().performTextReplacement("0:15")
        rule.onNodeWithText("Рассчитать план").performClick()
        rule.waitUntil(60_000) { s.plan != null && s.planProgress == null }
        rule.waitForIdle()
        val p = s.plan!!
        val f = p.full
        val names = f.seq.map { p.nodes[it].name }
        // The route starts and ends at the start node С.
        assertEquals(listOf("С", "С"), listOf(names.first(), names.last()))
        // 43 points lie outside the lake; the limit takes fewer
        assertTrue(f.points < 43 && f.points == f.seq.distinct().sumOf { p.nodes[it].score })
        assertTrue(f.time <= 900 && f.late == 0 || f.net == f.points - f.late && f.late > 0)
        rule.onNodeWithText("План: ${f.points} очк", substring = true).assertExists()
        rule.onNodeWithText("из 0:15", substring = true).assertExists()
        // 88 sits inside a water ring, so no route can reach it.
        rule.onNodeWithText("Недостижимы: 88").assertExists()
        val i99 = names.indexOf("99")
        // The leg into 99 must cross the no-go ring, so it is soft and drawn dashed. The first leg
        // from the start is not soft.
        assertTrue(p.matrix.isSoft(f.seq[i99 - 1], f.seq[i99]) && !p.matrix.isSoft(f.seq[0], f.seq[1]))
        rule.onNodeWithText("пунктиром идут через забор или запретную зону", substring = true).assertExists()
        val d = p.decision!!
        // The decision falls at the first stop reached at or after 675 s, unless the stop before
        // it is one with no control id.
        assertTrue(f.arrive[d] >= 675 && f.arrive[d - 1] < 675 || p.nodes[f.seq[d - 1]].controlId == null)
        assertEquals(3, p.variants.size)
        rule.onNodeWithText("▸ подробно", substring = true).performClick()
        rule.onNodeWithText("Решение на КП ${names[d]}", substring = true).assertExists()
        // The third variant, C, is index 2.
        rule.onNodeWithText("C. пришли после", substring = true).performClick()
        assertEquals(2, s.showVariant)
        hops()[0].performScrollTo().performClick()
        rule.onNodeWithText("Перегон С → ${names[1]}").assertExists()
        // 5:00 is 300 s, entered for the first hop.
        rule.onNode(hasSetTextAction() and hasText("моё время: мм:сс")).performTextReplacement("5:00")
        rule.onNodeWithText("OK").performClick()
        val key = rogaineHopKey(p.nodes[f.seq[0]], p.nodes[f.seq[1]])
        // The hop's adjust factor is the entered time over the planned leg time. For example, 300
        // s against a planned 120 s gives 2.5.
        assertEquals(300 / (f.arrive[1] - f.arrive[0]), s.state.legAdjust.getValue(key).toDouble(), 1e-3)
        assertTrue(logged("leg_time"))
        // A changed leg time marks the plan stale until it is recomputed.
        rule.onNodeWithText("(устарел)", substring = true).assertExists()
        rule.onNodeWithText("Пересчитать").performClick()
        rule.waitUntil(60_000) { !s.planStale && s.planProgress == null }
        rule.onNodeWithText("(устарел)", substring = true).assertDoesNotExist()
    }

    @Test fun codesBar() {
        openRogaine()
        // Three codes need checking: control 4 has the one-digit code 7, and controls 5 and 6
        // share 45.
        rule.onNodeWithText("Проверить коды (3)").performClick()
        val field = rule.onNode(hasText("Код") and hasSetTextAction())
        rule.onNodeWithText("Код КП 1 из 3 (в рамке): код 7 однозначный").assertExists()
        field.performTextReplacement("71")
        rule.onNodeWithText("ОК").performClick()
        assertEquals(71, s.state.controls.first { it.id == 4 }.code)
        assertTrue(logged("kp_code"))
        rule.onNodeWithText("Код КП 2 из 3 (в рамке): код 45 встречается дважды").assertExists()
        field.performTextReplacement("46")
        rule.onNodeWithText("ОК").performClick()
        // Control 6 stays in the list even though 46 made its 45 unique, but no reason is shown
        // any more.
        rule.onNodeWithText("Код КП 3 из 3 (в рамке)").assertExists()
        rule.onNodeWithText("Назад").performClick()
        rule.onNodeWithText("Код КП 2 из 3 (в рамке)").assertExists()
        // Going back shows the code already saved for control 5.
        field.assert(hasText("46"))
        rule.onNodeWithText("Вперёд").performClick()
        rule.onNodeWithText("Вперёд").performClick()
        // Stepping past the last entry closes the bar, and the button now shows no count because
        // no code needs checking.
        rule.onNodeWithText("Проверить коды").assertExists()
        assertEquals(listOf(71, 46, 45), listOf(4, 5, 6).map { id -> s.state.controls.first { it.id == id }.code })
    }

    @Test fun limitFieldReadsClockForms() {
        openRogaine()
        // Each pair gives the text typed and the minutes expected afterwards, and a refused text
        // keeps the previous value. The refused ones are 1:75, 0:05, 1:2:3 and 48:01. A bare
        // number up to 24 is read as hours (2 → 120, 24 → 1440) and above that as minutes (25,
        // 90). A dot or a space works as the separator (16.30 and 16 30 → 990).
        for ((t, m) in listOf("1:30" to 90, "1:75" to 90, "16.30" to 990, "0:05" to 990, "2" to 120, "1:2:3" to 120,
                "90" to 90, "24" to 1440, "25" to 25, "48:00" to 2880, "48:01" to 2880, "16 30" to 990)) {
            limit().performTextReplacement(t)
            assertEquals(t, m, s.state.timeLimitMin)
        }
    }
}

/**
 * Unit checks of the planner's parts on hand-built inputs; no activity is started.
 */
@RunWith(RobolectricTestRunner::class)
class RogaineRulesTest {
    /**
     * Every node sits at the origin, and its control id defaults to its score.
     */
    private fun node(name: String, score: Int, id: Int? = score) = RNode(name, Pt(0f, 0f), score, id)
    private val inf = Double.POSITIVE_INFINITY

    // 0 start; 1 (3 pts) lies on the way from 0 to 2 (5 pts); 3 (7 pts) apart
    private val line = TimeMatrix(4,
        arrayOf(doubleArrayOf(0.0, 100.0, 200.0, 300.0), doubleArrayOf(100.0, 0.0, 100.0, 300.0),
            doubleArrayOf(200.0, 100.0, 0.0, 300.0), doubleArrayOf(300.0, 300.0, 300.0, 0.0)),
        arrayOf(intArrayOf(0, 1, 1, 3), intArrayOf(0, 1, 2, 3), intArrayOf(1, 1, 2, 3), intArrayOf(0, 1, 2, 3)),
        emptySet(), Array(4) { BooleanArray(4) })
    /**
     * Score 0 and no control id mark the start С.
     */
    private val nodes = listOf(node("С", 0, null), node("a", 3), node("b", 5), node("c", 7))
    /**
     * The limit is in seconds. The 2 passed after it is the penalty per late minute, as the 8 - 22
     * for 11 late minutes below shows.
     */
    private fun solver(limit: Double, margin: Double = 0.0, fatigue: Double = 0.0) =
        RogaineSolver(line, nodes, limit, 2, fatigue, margin, iterations = 30)

    @Test fun evalScoresPassesAndLateness() {
        // Route 0 → 2 → 0 passes node 1 each way, giving seq 0, 1, 2, 1, 0, and takes 400 s. It
        // scores 3 + 5 = 8 with node 1 counted once. Being 60 s over 340 is 1 late minute costing
        // 2, so the score is 6.
        val p = solver(340.0).eval(0, 0, listOf(2), 0.0, BooleanArray(4))
        assertEquals(listOf(0, 1, 2, 1, 0), p.seq.toList())
        assertEquals(8, p.points)
        assertEquals(1, p.late)
        assertEquals(6, p.score)
        // 61 s over rounds up to 2 late minutes.
        assertEquals(2, solver(339.0).eval(0, 0, listOf(2), 0.0, BooleanArray(4)).late)
        // With node 1 marked as already visited it adds nothing, leaving 5.
        assertEquals(5, solver(1e4).eval(0, 0, listOf(2), 0.0, booleanArrayOf(false, true, false, false)).points)
        // 11 minutes late is past the 10-minute cut-off: ranked below any plan, net keeps the plain penalty
        val cut = solver(400.0 - 660).eval(0, 0, listOf(2), 0.0, BooleanArray(4))
        // 400 s against a limit of -260 is 660 s, or 11 minutes, late.
        assertEquals(Int.MIN_VALUE / 2 - 11, cut.score)
        assertEquals(8 - 22, cut.net)
        // 10 % margin on every leg, 50 %/h fatigue by the time a leg starts
        val tired = solver(1e4, margin = 0.1, fatigue = 0.5).eval(0, 0, listOf(1), 0.0, BooleanArray(4)).arrive
        // With the margin, 100 s legs become 110 s. The second leg starts at 110 s, so fatigue
        // adds 0.5 x 110 / 3600 of it on top.
        assertArrayEquals(doubleArrayOf(0.0, 110.0, 110 + 110 * (1 + 0.5 * 110 / 3600)), tired, 1e-9)
    }

    @Test fun planWithoutAndWithDecision() {
        // With 10 000 s there is room for every node, 3 + 5 + 7 = 15, so there is no decision and
        // no variant.
        val easy = solver(1e4).plan(0, 0, 0.1)
        assertEquals(null, easy.decision)
        assertTrue(easy.variants.isEmpty())
        assertEquals(15, easy.full.points)
        // all three take 800 s: 3 minutes late over 650 s still beats leaving c out, and the fold comes after 487 s
        val p = solver(650.0).plan(0, 0, 0.1)
        val d = p.decision!!
        val f = p.full
        assertTrue(f.arrive[d] >= 487.5 && (1 until d).all { f.arrive[it] < 487.5 || nodes[f.seq[it]].controlId == null })
        assertEquals(15, f.points)
        assertEquals(listOf("Быстрее плана", "По плану", "Медленнее плана"), p.variants.map { it.title })
        val t2 = f.arrive[d]
        // The variant windows split the decision arrival t2 at ±5 %: faster is below 0.95 t2, on
        // plan is in between, and slower is above 1.05 t2.
        assertEquals(listOf(null, t2 * 0.95, t2 * 1.05), p.variants.map { it.arriveFrom })
        assertEquals(listOf(t2 * 0.95, t2 * 1.05, null), p.variants.map { it.arriveTo })
        // Each tail starts at the decision node, with a positive arrival time there.
        assertTrue(p.variants.all { it.tail.seq[0] == f.seq[d] && it.tail.arrive[0] > 0 })
        val tail = p.variants[1].tail
        // The on-plan tail continues exactly as the full plan does after the decision.
        assertEquals(f.seq.toList().drop(d + 1), tail.seq.toList().drop(1))
        assertEquals(p.variants[1].totalPoints, f.points)
        assertEquals(f.seq.distinct().sumOf { nodes[it].score }, f.points)
    }

    /**
     * The cell size passed to Grid is 4 base px, matching at() below.
     */
    private fun grid(w: Int, h: Int, code: (Int, Int) -> Int) = Grid(w, h, ByteArray(w * h) { code(it % w, it / w).toByte() }, 4f)
    /**
     * Centre of cell (x, y), in base px.
     */
    private fun at(x: Int, y: Int) = Pt(x * 4f + 2, y * 4f + 2)
    /**
     * A one-cell-wide square ring at Chebyshev distance 2, enclosing the centre cell.
     */
    private fun ring(x: Int, y: Int, cx: Int, cy: Int) = maxOf(Math.abs(x - cx), Math.abs(y - cy)) == 2

    @Test fun timeMatrixPasses() {
        // 1 free, 2 inside a lake ring, 3 inside a fence ring, 4 free and far
        val g = grid(40, 20) { x, y -> when {
            ring(x, y, 10, 10) -> Terrain.WATER
            ring(x, y, 20, 10) -> Terrain.FENCE
            else -> Terrain.FOREST } }
        val ns = listOf(RNode("С", at(1, 1), 0, null), RNode("a", at(5, 5), 1, 1), RNode("b", at(10, 10), 1, 2),
            RNode("c", at(20, 10), 1, 3), RNode("d", at(38, 18), 1, 4))
        var last = 0f
        // The progress callback must end at 1 once the matrix is built.
        val m = TimeMatrix.build(g, Speeds.defaults(), 10.0, ns, 1, progress = { last = it })
        assertEquals(1f, last)
        for (i in 0..4) for (j in 0..4) assertEquals(m.time[i][j], m.time[j][i], 0.0)
        // Only b, walled in by water, is unreachable, while c behind the fence can still be
        // reached.
        assertEquals(setOf(2), m.unreachable)
        assertTrue(m.time[0][4].isFinite() && m.time[0][3].isFinite())
        // Legs to c are soft because they cross the fence, and legs between free nodes are not.
        assertTrue((0..4).any { m.isSoft(3, it) } && !m.isSoft(0, 1) && !m.isSoft(0, 4))
        // With withCross(FENCE, 30f), no leg to c is soft any more and c stays reachable.
        val fenced = TimeMatrix.build(g, Speeds.defaults().withCross(Terrain.FENCE, 30f), 10.0, ns, 1, progress = {})
        assertTrue((0..4).none { fenced.isSoft(3, it) } && fenced.time[0][3].isFinite())
    }

    @Test fun multiDijkstraNearestTargets() {
        // a row of forest at 1 s a cell; targets cost the forest pace whatever their terrain
        val g = grid(20, 1) { x, _ -> if (x == 6) Terrain.WATER else Terrain.FOREST }
        // Seconds per cell by terrain code: forest is 1 and every other code is impassable.
        val pace = DoubleArray(16) { if (it == Terrain.FOREST) 1.0 else inf }
        // Targets by cell index: cell 3 holds id 1, cell 6 holds id 2, cell 10 holds ids 3 and 4,
        // and cell 15 holds id 5.
        val md = MultiDijkstra(g, pace, 2.0, mapOf(3 to listOf(1), 6 to listOf(2), 10 to listOf(3, 4), 15 to listOf(5)))
        // From cell 0, the two nearest are ids 1 and 2, nearest first.
        assertEquals(listOf(1 to 3.5, 2 to 7.5), md.run(0, 0, 2))
        // From cell 3, id 1 standing there is left out. Ids 3 and 4 tie at 9.0, so both come back
        // although 2 were asked for.
        assertEquals(listOf(2 to 4.0, 3 to 9.0, 4 to 9.0), md.run(3, 1, 2))
        // From the water cell 6, forest on both sides leads to every other target.
        assertEquals(listOf(1, 3, 4, 5), md.run(6, 2, 10).map { it.first }.sorted())
    }

    @Test fun smallRules() {
        // Times are shown as h:mm rounded to the nearest minute. 3569 s is 59.48 min → 0:59, 3570
        // s is 59.5 → 1:00, and 36300 s is 605 min → 10:05.
        assertEquals(listOf("0:00", "0:59", "1:00", "10:05"), listOf(0.0, 3569.0, 3570.0, 36300.0).map { fmtClock(it) })
        val c = Control(1, 0f, 0f, 5f, listOf(31), null, true)
        // No code scores 0, code 93 scores its tens digit 9, and explicit points override the
        // score to 2.
        assertEquals(listOf(0, 9, 2), listOf(c.score, c.copy(code = 93).score, c.copy(code = 93, points = 2).score))
        val r = MapResult(org.json.JSONObject("""{"base":{"w":4,"h":4},"codes":{"w":1,"h":1,"cell_base_px":4},
            "base_px_per_mm":4,"scale":5000,"ordered":false,"start":{"x":1,"y":2},"controls":[
            {"id":1,"x":1,"y":1,"r":3,"numbers":[31]},{"id":2,"x":1,"y":1,"r":3,"numbers":[5,6]},
            {"id":3,"x":1,"y":1,"r":3,"numbers":[2],"code":93}]}"""))
        // ordered false makes the state a rogaine, and the penalty comes from the argument.
        val st = EditState.fromResult(r, penalty = 3)
        assertTrue(st.rogaine && st.penaltyPerMin == 3 && st.scale == 5000 && st.start == Pt(1f, 2f))
        // A single number becomes the code (31), two numbers give none, and an explicit code (93)
        // wins over the number.
        assertEquals(listOf(31, null, 93), st.controls.map { it.code })
        assertEquals(listOf(3, 0, 9), st.controls.map { it.score })
        // In rogaine state the numbers are cleared once they have been turned into codes.
        assertTrue(st.controls.all { it.numbers.isEmpty() })
        val classic = EditState.fromResult(MapResult(r.json.put("ordered", true)))
        // With ordered true, the controls stay exactly as read from the result.
        assertTrue(!classic.rogaine && classic.controls == r.controls)
    }
}
