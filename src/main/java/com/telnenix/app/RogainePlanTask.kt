/*
 * Builds a rogaine plan off the main thread and publishes it into the session. RogainePlanCompute
 * runs on Dispatchers.Default and advances s.planProgress; then the plan, leg paths and view flags
 * are stored, a log entry is added and edits are saved. Failures become vm.message, and
 * planProgress returns to null in every outcome.
 */
package com.telnenix.app

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Задача расчёта плана рогейна:
 * 1) расчёт [RogainePlanCompute] — на Dispatchers.Default;
 * 2) запись результата в сессию и в журнал, сохранение правок;
 * 3) при ошибке — сообщение; прогресс в конце сбрасывается.
 */
class RogainePlanTask(
    private val s: MapSession,
    private val vm: Vm,
    private val rs: RogaineSettings,
    private val start: Pt,
    private val st: EditState,
    private val finish: Pt,
    private val ctrls: List<Control>,
    private val scale: Int,
    private val grid: Grid,
    private val sp: Speeds,
) {
    suspend fun run() {
        try {
            // Only the computation leaves the caller's dispatcher; the session writes below run
            // back on it.
            val pair = withContext(Dispatchers.Default) {
                RogainePlanCompute(start, st, finish, ctrls, s, scale, grid, sp, rs).compute()
            }
            s.plan = pair.first
            s.planPaths = pair.second
            s.planStale = false
            s.showVariant = 1
            val p = pair.first
            // The controls count includes only plan nodes tied to a control, so start and finish
            // are excluded.
            s.log.put(
                JSONObject().put("t", System.currentTimeMillis()).put("action", "rogaine_plan")
                    .put(
                        "data",
                        JSONObject().put("points", p.full.points).put("score", p.full.net)
                            .put("time_s", p.full.time.toInt())
                            .put("controls", p.full.seq.count { p.nodes[it].controlId != null })
                            .put("profile", vm.profiles.active.name)
                            .put(
                                "settings",
                                JSONObject().put("k", rs.neighbours)
                                    .put("fatigue", rs.fatiguePctPerHour)
                                    .put("margin", rs.marginPct),
                            ),
                    ),
            )
            // Saving happens only after a successful plan and persists the log entry just added.
            vm.store.saveEdits(s.id, s.state, s.log)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends cancelled rather than being reported
            // as a failed plan.
            throw e
        } catch (e: Exception) {
            vm.message = "Не удалось построить план: ${e.message}"
        } finally {
            // сброс прогресса
            s.planProgress = null
        }
    }
}
