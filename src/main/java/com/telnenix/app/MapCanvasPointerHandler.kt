/*
 * Turns each touch gesture on the map canvas into a pinch zoom, a pan, a freehand stroke, a
 * control drag or a tap, depending on the mode. Screen positions are mapped to base-map
 * coordinates through the shared transform xf, and pinching and panning change xf in place. While
 * a gesture runs, current holds the stroke preview and drag holds the dragged control with its new
 * point. Both are cleared when the gesture ends, after any stroke or control move is committed
 * through vm.edit.
 */
package com.telnenix.app

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import org.json.JSONObject

class MapCanvasPointerHandler(
    private val mode: Mode,
    private val sess: MapSession,
    private val xf: ViewXf,
    private val result: MapResult,
    private val slop: Float,
    private val vm: Vm,
    private val onTap: (Pt) -> Unit,
    private val current: MutableState<List<Pt>?>,
    private val drag: MutableState<Pair<Control, Pt>?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            // Converts a screen position into base-map coordinates.
            fun toBase(p: Offset) = Pt((p.x - xf.ox) / xf.s, (p.y - xf.oy) / xf.s)
            // Once the pointer strays more than slop pixels from the down point, moved stays true,
            // so coming back does not turn the gesture into a tap.
            var moved = false
            val pts = mutableListOf<Pt>()
            // In KP mode, the hitControl result at the down point becomes the drag target. It is
            // searched with a 24-pixel radius scaled to base units, which is 12 at s = 2.
            val dragKp =
                if (mode == Mode.KP) hitControl(sess.state, toBase(down.position), 24f / xf.s) else null
            // Draw modes start the stroke at the down point.
            if (mode.draws) pts.add(toBase(down.position))
            var pinching = false
            do {
                val event = awaitPointerEvent()
                val ptrs = event.changes.filter { it.pressed }
                // Two or more fingers switch to pinching for the rest of the gesture. This drops
                // any preview or drag and skips the end-of-gesture actions.
                if (ptrs.size >= 2) {
                    pinching = true
                    drag.value = null
                    current.value = null
                    val z = event.calculateZoom()
                    val pan = event.calculatePan()
                    val cen = event.calculateCentroid()
                    val fit = minOf(size.width.toFloat() / result.baseW, size.height.toFloat() / result.baseH)
                    // Scale is clamped between half the fit-to-screen scale and 6. A 1080x1920
                    // view of a 2000x3000 map fits at 0.54, so the floor is 0.27.
                    val ns = (xf.s * z).coerceIn(fit * 0.5f, 6f)
                    val k = ns / xf.s
                    // Offsets are scaled about the centroid so the point under the fingers stays
                    // put, and then the pan is added.
                    xf.ox = cen.x - (cen.x - xf.ox) * k + pan.x
                    xf.oy = cen.y - (cen.y - xf.oy) * k + pan.y
                    xf.s = ns
                    event.changes.forEach { it.consume() }
                } else if (ptrs.size == 1 && !pinching) {
                    val ch = ptrs[0]
                    if ((ch.position - down.position).getDistance() > slop) moved = true
                    if (mode.draws) {
                        if (moved) {
                            pts.add(toBase(ch.position))
                            current.value = pts.toList()
                        }
                    } else if (dragKp != null) {
                        if (moved) drag.value = dragKp to toBase(ch.position)
                    } else if (moved) {
                        // With no draw mode and no drag target, one finger pans by its movement
                        // since the last event.
                        val pp = ch.positionChange()
                        xf.ox += pp.x
                        xf.oy += pp.y
                    }
                    ch.consume()
                }
            } while (ptrs.isNotEmpty())
            // The drag is read here because it is cleared at the end of the gesture.
            val d = drag.value
            if (!pinching) {
                // A stroke needs movement and at least two points. Otherwise the gesture falls
                // through to the drag and tap checks.
                if (mode.draws && moved && pts.size >= 2) {
                    val st = Stroke(mode.code, mode.widthMm, pts.toList())
                    vm.edit("stroke", st.toJson()) { it.copy(strokes = it.strokes + st) }
                } else if (d != null) {
                    vm.edit(
                        "kp_move",
                        JSONObject().put("id", d.first.id).put("x", d.second.x).put("y", d.second.y),
                    ) { s ->
                        s.copy(
                            controls =
                                s.controls.map {
                                    if (it.id == d.first.id) {
                                        it.copy(x = d.second.x, y = d.second.y)
                                    } else {
                                        it
                                    }
                                },
                        )
                    }
                } else if (!moved) {
                    // The tap is reported at the down point, in base coordinates.
                    onTap(toBase(down.position))
                }
            }
            current.value = null
            drag.value = null
        }
    }

}
