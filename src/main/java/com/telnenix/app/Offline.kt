/*
 * Turns photos of a sheet into a map and a list of control rings, all on the device. Sheet.prepare
 * gives one bitmap, which is white balanced and then cut into overlapping tiles for the ONNX line
 * model. The per-pixel output of each channel is counted into CELL×CELL cells, and those counts
 * are merged with a colour class into one class grid. Channel 7 and red pixels drive the ring
 * search, then each ring is refined at pixel scale and its number is read by a second OCR model.
 * The loaded sessions live in object fields and are reused across run calls, and the results are
 * written as base.jpg, codes.png, relief.png and result.json.
 */
package com.telnenix.app

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import ai.onnxruntime.providers.NNAPIFlags
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.io.FileOutputStream
import java.nio.FloatBuffer
import java.util.EnumSet
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Автономная обработка фотографий листа на телефоне:
 * нейросеть по тайлам → карта местности → кружки КП и их номера → result.json.
 */
object Offline {

    /**
     * asset is the file name both in the APK assets and in the copy under filesDir; title is what
     * result.json stores under "model".
     */
    enum class Model(val asset: String, val title: String) {
        LITE("lines_lite.onnx", "лёгкая"),
        LITE8("lines_lite8.onnx", "лёгкая 8 бит"),
        FULL("lines_full.onnx", "полная"),
        FULL8("lines_full8.onnx", "полная 8 бит")
    }

    /** Движок инференса: AUTO — выбор по модели. */
    var engine = "AUTO"   // AUTO / CPU<n> / XNNPACK / NNAPI / NNAPI16

    /** Формат листа. Длинная сторона, мм. */
    enum class Paper(val longMm: Float, val title: String) {
        /**
         * longMm goes to Sheet.prepare together with PPM, and title is stored under "paper" in
         * result.json.
         */
        A4(297f, "A4"), A3(420f, "A3")
    }

    /**
     * sessionKey is the model name joined to the resolved engine, for example "FULLCPU8", so a
     * change to either one forces a new session.
     */
    private var session: OrtSession? = null
    private var sessionKey = ""
    /**
     * rec and recDigits are set together by recogniser and then kept for the life of the process.
     */
    private var rec: OrtSession? = null
    private var recDigits: IntArray? = null

    /**
     * With AUTO, FULL maps to CPU8, LITE to XNNPACK, and LITE8 and FULL8 to CPU4; any other value
     * is returned as is. A CPU value must carry a thread count, because session() passes the
     * suffix through toInt.
     */
    private fun engineFor(m: Model): String {
        if (engine != "AUTO") return engine
        return when (m) {
            Model.FULL -> "CPU8"
            Model.LITE -> "XNNPACK"
            else -> "CPU4"
        }
    }

    /** Сессия onnxruntime под выбранный движок, пересоздаётся только если модель или движок сменились */
    private fun session(ctx: Context, m: Model): OrtSession {
        val eng = engineFor(m)
        val key = m.name + eng
        // A key mismatch closes the old session before a new one is built; a match returns the
        // cached one.
        if (sessionKey != key) { session?.close(); session = null }
        else session?.let { return it }
        val file = File(ctx.filesDir, m.asset)
        // The asset is copied to a ".part" file and renamed only once complete, so an interrupted
        // copy never leaves a file under the name that exists() checks.
        if (!file.exists()) {
            ctx.assets.open(m.asset).use { input ->
                FileOutputStream(File(file.path + ".part")).use { input.copyTo(it) }
            }
            File(file.path + ".part").renameTo(file)
        }
        val options = OrtSession.SessionOptions().apply {
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            when {
                // "CPU8" drops its first three characters to give 8 intra-op threads.
                eng.startsWith("CPU") -> setIntraOpNumThreads(eng.drop(3).toInt())
                // onnxruntime itself gets one thread here, and the XNNPACK provider is given its
                // own four.
                eng == "XNNPACK" -> {
                    setIntraOpNumThreads(1)
                    addXnnpack(mapOf("intra_op_num_threads" to "4"))
                }
                eng == "NNAPI" -> addNnapi()
                eng == "NNAPI16" -> addNnapi(EnumSet.of(NNAPIFlags.USE_FP16))
            }
        }
        val env = OrtEnvironment.getEnvironment()
        // use closes the SessionOptions once the session has been created from them.
        val s = options.use { env.createSession(file.path, it) }
        session = s
        sessionKey = key
        return s
    }

    /**
     * True only when the model asset can be opened from the APK; the copy in filesDir is not
     * checked.
     */
    fun available(ctx: Context, m: Model) =
        try { ctx.assets.open(m.asset).close(); true } catch (e: Exception) { false }

    /**
     * Each tile is TILE pixels wide, but only its central STEP square is counted. Tile x starts at
     * x*STEP-PAD, so tile 0 counts pixels 0..575 and tile 1, starting at 480, counts 576..1151;
     * the centres tile the sheet without overlap. A cell therefore gets at most 9 hits per
     * channel, which fits in a Byte.
     */
    private const val CELL = 3
    private const val NCH = 10
    private const val TILE = 768
    private const val PAD = 96
    private const val STEP = TILE - 2 * PAD // 576
    private const val PPM = 11.8f // пикселей на мм листа
    private const val VIEW = 3600 // длинная сторона фонового изображения для просмотра

    /**
     * @param photos снимки листа
     * @param out папка результата
     * @param stage статус для экрана
     */
    fun run(
        ctx: Context,
        photos: List<File>,
        out: File,
        paper: Paper,
        model: Model,
        stage: (String) -> Unit,
    ): JSONObject {
        val t0 = System.currentTimeMillis()
        // The returned bitmap is measured in PPM pixels per millimetre of sheet, and sheetNote is
        // copied into result.json unchanged.
        val (sheet, sheetNote) = Sheet.prepare(photos, paper.longMm, PPM, CELL, stage)
        val W = sheet.width
        val H = sheet.height
        val px = IntArray(W * H)
        sheet.getPixels(px, 0, W, 0, 0, W, H)
        // px is balanced in place; it feeds every later stage and is written back into the bitmap
        // before base.jpg is saved.
        whiteBalance(px)
        val tSheet = System.currentTimeMillis()

        // Floor division drops the last W%3 columns and H%3 rows, e.g. W=3500 gives gw=1166,
        // covering 3498 pixels.
        val gw = W / CELL
        val gh = H / CELL
        val counts = Array(NCH) { ByteArray(gw * gh) }
        val s = session(ctx, model)
        val env = OrtEnvironment.getEnvironment()
        // A single planar RGB buffer is refilled for every tile.
        val input = FloatBuffer.allocate(3 * TILE * TILE)
        // Ceiling division, e.g. W=3500 gives (3500+575)/576 = 7 tiles, and 7×576 = 4032 ≥ 3500.
        val tx = (W + STEP - 1) / STEP
        val ty = (H + STEP - 1) / STEP
        var tNet = System.currentTimeMillis()
        var done = 0
        for (y in 0 until ty) for (x in 0 until tx) {
            stage("нейросеть ${100 * done / (tx * ty)}%")
            val x0 = x * STEP - PAD
            val y0 = y * STEP - PAD
            input.clear()
            for (c in 0..2) {
                // Shift 16, 8, 0 takes red, green, blue in that order; pixels off the sheet are
                // fed as white 255.
                val shift = 16 - 8 * c
                for (py in 0 until TILE) {
                    val sy = y0 + py
                    for (ppx in 0 until TILE) {
                        val sx = x0 + ppx
                        input.put(
                            if (sx in 0 until W && sy in 0 until H)
                                ((px[sy * W + sx] shr shift) and 255).toFloat()
                            else 255f
                        )
                    }
                }
            }
            input.rewind()
            // The input is named "rgb" with shape 1×3×768×768. The output is read as bytes, one
            // TILE×TILE plane per channel, so plane c starts at c*TILE*TILE.
            OnnxTensor.createTensor(env, input, longArrayOf(1, 3, TILE.toLong(), TILE.toLong())).use { tensor ->
                s.run(mapOf("rgb" to tensor)).use { r ->
                    val od = (r[0] as OnnxTensor).byteBuffer
                    // по каждому каналу считаем в клетках пиксели центральной части тайла, где выход больше 127
                    for (c in 0 until NCH) {
                        val cb = counts[c]
                        val base = c * TILE * TILE
                        var yy = PAD
                        // The limits stop at gh*CELL and gw*CELL so every counted pixel lands
                        // inside the cell grid; y0+yy is never negative because yy starts at PAD.
                        val ylim = gh * CELL - y0
                        while (yy < TILE - PAD && yy < ylim) {
                            val cell = (y0 + yy) / CELL * gw
                            var xx = PAD
                            val xlim = gw * CELL - x0
                            while (xx < TILE - PAD && xx < xlim) {
                                // The byte is masked to 0..255 before the test against 127.
                                if ((od.get(base + yy * TILE + xx).toInt() and 255) > 127) cb[cell + (x0 + xx) / CELL]++
                                xx++
                            }
                            yy++
                        }
                    }
                }
            }
            done++
        }
        tNet = System.currentTimeMillis() - tNet
        stage("местность")

        // assemble overlays network classes on the smoothed colour classes.
        val veg = assemble(counts, vegetation(px, W, gw, gh), gw, gh)
        stage("кружки КП")

        // Cells where channel 7 fired, together with cells with enough red pixels, form the mask
        // searched for rings.
        val op = BooleanArray(gw * gh) { counts[7][it] > 0 }
        val red = redCells(px, W, gw, gh)
        val islands0 = BooleanArray(gw * gh) { op[it] || red[it] }
        // it[0] and it[1] are the ring centre in cells; rings centred on class 12 or 13 are
        // dropped.
        val rings = findCircles(islands0, gw, gh).filter {
            val cc = veg[it[1].toInt() * gw + it[0].toInt()].toInt()
            cc != 13 && cc != 12
        }
        val t = System.currentTimeMillis()
        // labelCircles also returns the text turn in quarter turns, or null.
        val (islands, turn) = labelCircles(ctx, rings, px, W, H, op, gw, gh, stage)
        val tCircles = System.currentTimeMillis() - t
        stage("сохраняю")
        // f scales the longer side to VIEW, e.g. 3500×2480 gives f≈1.0286 and a 3600×2551 image.
        val f = VIEW.toFloat() / maxOf(W, H)
        val bw = (W * f).roundToInt()
        val bh = (H * f).roundToInt()
        sheet.setPixels(px, 0, W, 0, 0, W, H) // фон сохраняется уже с балансом белого
        val small = Bitmap.createScaledBitmap(sheet, bw, bh, true)
        val jpeg = File(out, "base.jpg")
        jpeg.outputStream().use { small.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        small.recycle()
        sheet.recycle()
        var png = File(out, "codes.png")
        // Each class byte becomes an opaque grey whose R, G and B all equal the class value.
        val map = Bitmap.createBitmap(IntArray(gw * gh) { val v = veg[it].toInt() and 255; (0xff000000).toInt() or (v shl 16) or (v shl 8) or v }, gw, gh, Bitmap.Config.ARGB_8888)
        png.outputStream().use { map.compress(Bitmap.CompressFormat.PNG, 100, it) }
        map.recycle()

        // рельеф (канал 1) на клетках с ненулевым классом
        png = File(out, "relief.png")
        // A fixed semi-opaque colour marks relief cells; every other cell is fully transparent.
        val reliefPng = Bitmap.createBitmap(IntArray(gw * gh) { if (counts[1][it] > 0 && veg[it].toInt() != 0) 0xebaa5014.toInt() else 0 }, gw, gh, Bitmap.Config.ARGB_8888)
        png.outputStream().use { reliefPng.compress(Bitmap.CompressFormat.PNG, 100, it) }
        reliefPng.recycle()

        // Координаты result.json — в пикселях фонового изображения.
        val k = CELL * f
        // k = CELL*f turns cell units into base image pixels, e.g. 3×1.0286≈3.086.
        val r = JSONObject()
        r.put("version", 1)
        r.put("offline", true)
        r.put("sheet", sheetNote)
        r.put("model", model.title)
        r.put("paper", paper.title)
        r.put("engine", engineFor(model))
        // turn counts quarter turns, so the stored value is in degrees. It is null when the vote
        // never settled.
        r.put("text_turn", if (turn == null) JSONObject.NULL else turn * 90)
        r.put("base", JSONObject().put("file", "base.jpg").put("w", bw).put("h", bh))
        r.put("codes", JSONObject().put("file", "codes.png").put("w", gw).put("h", gh).put("cell_base_px", (k).toDouble()))
        r.put("relief", JSONObject().put("file", "relief.png"))
        r.put("base_px_per_mm", (f * PPM).toDouble())
        r.put("scale", JSONObject.NULL)
        r.put("start", JSONObject.NULL)
        r.put("ordered", false)
        val cc = JSONArray()
        for ((i, isl) in islands.withIndex()) {
            // id is the position in the returned list, where numbered rings come first in numeric
            // order and unnumbered ones follow. The +0.5 moves from the cell corner to its centre.
            cc.put(JSONObject().put("id", i)
                .put("x", ((isl.x + 0.5f) * k).toDouble())
                .put("y", ((isl.y + 0.5f) * k).toDouble())
                .put("r", (isl.r * k).toDouble())
                .put("p", isl.conf.toDouble())
                .put("label", isl.code ?: JSONObject.NULL)
                .put("numbers", JSONArray())
                .put("code", isl.code?.toInt() ?: JSONObject.NULL)
                .put("round", isl.round.toDouble()))
        }
        r.put("controls", cc)
        // Times are in seconds; per_tile divides network time by the tile count.
        r.put("timings", JSONObject().put("sheet", (tSheet - t0) / 1e3).put("network", tNet / 1e3)
            .put("tiles", tx * ty).put("per_tile", tNet / 1e3 / (tx * ty))
            .put("controls", tCircles / 1e3).put("rings", rings.size).put("total", (System.currentTimeMillis() - t0) / 1e3))
        File(out, "result.json").writeText(r.toString(1))
        return r
    }

    /**
     * For each channel, every seventh pixel is sampled to find the value at which the brightest 5%
     * begin, and that value is then mapped to 245. For example, top=200 sends 200 to 245 and 220
     * to 269, which is clamped to 255. The floor of 60 limits the gain to 245/60≈4.1, and alpha is
     * forced opaque.
     */
    private fun whiteBalance(px: IntArray) {
        val lut = Array(3) { c ->
            val hist = IntArray(256)
            var i = 0
            while (i < px.size) { hist[(px[i] shr (16 - 8 * c)) and 255]++; i += 7 }
            val n = hist.sum()
            var acc = 0
            var top = 255
            // If there are no samples the loop never breaks and top stays 255.
            for (v in 255 downTo 0) { acc += hist[v]; if (acc > n * 0.05) { top = v; break } }
            IntArray(256) { minOf(255, it * 245 / maxOf(60, top)) }
        }
        for (i in px.indices) {
            val p = px[i]
            px[i] = (lut[0][(p shr 16) and 255] shl 16) or (lut[1][(p shr 8) and 255] shl 8) or lut[2][p and 255] or (0xff shl 24)
        }
    }

    /**
     * Pixels whose brightest channel is under 100 are left out of a cell's average, so dark ink
     * does not shift the colour. A cell with only dark pixels, or one that matches no colour rule,
     * gets class 15.
     */
    private fun vegetation(px: IntArray, W: Int, gw: Int, gh: Int): ByteArray {
        val out = ByteArray(gw * gh)
        val hsv = FloatArray(3)
        // Сначала класс по цвету на каждой клетке
        for (y in 0 until gh) for (x in 0 until gw) {
            var r = 0; var g = 0; var b = 0; var n = 0
            for (dy in 0 until CELL) for (dx in 0 until CELL) {
                val p = px[(y * CELL + dy) * W + x * CELL + dx]
                val pr = (p shr 16) and 255; val pg = (p shr 8) and 255; val pb = p and 255
                if (maxOf(pr, pg, pb) < 100) continue
                r += pr; g += pg; b += pb; n++
            }
            if (n == 0) { out[y * gw + x] = 15; continue }
            Color.RGBToHSV(r / n, g / n, b / n, hsv)
            val (hue, sat, bri) = Triple(hsv[0], hsv[1], hsv[2])
            out[y * gw + x] = when {
                // White is tested first, so a bright, low-saturation cell is 4 whatever its hue.
                sat < 0.13f && bri > 0.72f -> 4 // белый
                hue in 33f..68f && sat > 0.22f -> 3 // жёлтый
                hue in 70f..170f && sat > 0.15f -> when { // зелёный
                    bri > 0.82f -> 5
                    bri > 0.62f -> 6
                    else -> 7
                }
                else -> 15
            }
        }
        // Окном 5×5 берём самый частый класс (кроме 15), чтобы убрать одиночные клетки
        val sm = ByteArray(out.size)
        val hist = IntArray(16)
        for (y in 0 until gh) for (x in 0 until gw) {
            hist.fill(0)
            for (dy in -2..2) for (dx in -2..2) {
                val xx = x + dx; val yy = y + dy
                if (yy in 0 until gh && xx in 0 until gw) hist[out[yy * gw + xx].toInt()]++
            }
            // Zeroing bin 15 leaves 15 only when nothing else is in the window. Because the
            // comparison is strict, ties go to the lower class, e.g. ten cells of 6 and ten of 5
            // give 5.
            hist[15] = 0
            var bestN = 0
            var best = 15
            for (c in 0 until 16) if (hist[c] > bestN) { best = c; bestN = hist[c] }
            sm[y * gw + x] = best.toByte()
        }
        return sm
    }

    /**
     * Rules run in order and later ones win; ">4" means at least 5 of a cell's 9 pixels, while
     * ">0" means any pixel. For example, channels 0 and 9 set give 9, but channel 2 above 4 then
     * turns it into 12. Channel 8 gives 13 unless the cell is already 9 or 10, and the channel 6
     * spread runs last, overriding everything.
     */
    private fun assemble(counts: Array<ByteArray>, veg: ByteArray, gw: Int, gh: Int): ByteArray {
        val out = veg.copyOf()
        val op = BooleanArray(gw * gh) { counts[6][it] > 0 }
        for (i in out.indices) {
            var best = out[i].toInt()
            if (counts[5][i] > 4) best = 1
            if (counts[3][i] > 0) best = 11
            if (counts[4][i] > 4) best = 10
            if (counts[0][i] > 0) best = if (counts[9][i] > 0) 9 else 10
            if (counts[2][i] > 4) best = 12
            if (counts[8][i] > 4 && best != 10 && best != 9) best = 13
            out[i] = best.toByte()
        }
        // клетки канала 6 вместе с соседями 3×3 получают класс 14
        for (y in 0 until gh) for (x in 0 until gw) {
            if (!op[y * gw + x]) continue
            for (dy in -1..1) for (dx in -1..1) {
                val xx = x + dx; val yy = y + dy
                if (xx in 0 until gw && yy in 0 until gh) out[yy * gw + xx] = 14
            }
        }
        return out
    }

    /**
     * Ищет кольца КП на маске op (клетки gw×gh). Возвращает [x, y, радиус, уверенность]
     * в клетках, не больше 400 штук, по убыванию уверенности.
     */
    private fun findCircles(op: BooleanArray, gw: Int, gh: Int): List<FloatArray> {
        // A half-resolution cell is set when any of its 2×2 full cells is set; an odd last row or
        // column is dropped.
        val sw = gw / 2; val sh = gh / 2
        // маска в половинном разрешении
        val core = BooleanArray(sw * sh)
        for (y in 0 until sh * 2) {
            val row = y * gw
            for (x in 0 until sw * 2) if (op[row + x]) core[y / 2 * sw + x / 2] = true
        }
        // расширение 3×3
        val small = BooleanArray(sw * sh)
        // The outermost ring of core cells is not dilated, because the loop skips the border.
        for (y in 1 until sh - 1) for (x in 1 until sw - 1) {
            if (!core[y * sw + x]) continue
            for (dy in -1..1) for (dx in -1..1) small[(y + dy) * sw + x + dx] = true
        }
        // проверяемые радиусы в половинных клетках
        val radii = (5..9).map { it / 2f / 0.5084746f }.distinctBy { it.roundToInt() }
        // таблица cos/sin с шагом 10°
        val cosT = FloatArray(36) { cos(2 * Math.PI * it / 36).toFloat() }
        val sinT = FloatArray(36) { sin(2 * Math.PI * it / 36).toFloat() }
        val conf = FloatArray(sw * sh)
        val bestR = FloatArray(sw * sh)
        // Centres stay more than r2max from the border, so rim samples need no bounds check. Edge
        // samples reach 1.4R+1, beyond that margin, so they are checked at their own step.
        val r2max = radii.max().roundToInt()
        for (y in r2max + 1 until sh - r2max - 1) for (x in r2max + 1 until sw - r2max - 1) {
            val c = y * sw + x
            // A candidate centre must itself be empty, as the hole of a ring is.
            if (core[c]) continue
            for (R in radii) {
                var hit = 0
                for (a in 0 until 36) {
                    val xx = x + (R * cosT[a]).roundToInt()
                    val yy = y + (R * sinT[a]).roundToInt()
                    if (small[yy * sw + xx]) hit++
                }
                // не меньше 27 из 36 точек окружности на расширенной маске
                if (hit < 27) continue
                // внутри кольца и снаружи за ним маска должна быть почти пустой
                var coreHit = 0
                var edgeHit = 0
                val RE = 1.4f * R + 1f
                // Twelve directions are sampled at half the radius and at 1.4R+1; more than 2 core
                // hits inside or more than 4 outside rejects that radius.
                for (a in 0 until 36 step 3) {
                    val xx = x + (0.5f * R * cosT[a]).roundToInt()
                    val yy = y + (0.5f * R * sinT[a]).roundToInt()
                    if (core[yy * sw + xx]) coreHit++
                    val xx2 = x + (RE * cosT[a]).roundToInt()
                    val yy2 = y + (RE * sinT[a]).roundToInt()
                    if (xx2 in 0 until sw && yy2 in 0 until sh && core[yy2 * sw + xx2]) edgeHit++
                }
                if (coreHit > 2 || edgeHit > 4) continue
                // Confidence is the rim fraction, 0.75 to 1. Each centre keeps its best radius,
                // and on a tie the earlier, smaller radius stays.
                val v = hit / 36f
                if (v > conf[c]) { conf[c] = v; bestR[c] = R }
            }
        }

        val idx = (0 until sw * sh).filter { conf[it] > 0f }.sortedByDescending { conf[it] }
        val out = mutableListOf<FloatArray>()
        for (i in idx) {
            val fx = (i % sw).toFloat(); val fy = (i / sw).toFloat()
            val r = bestR[i]
            // отбрасываем кольца, перекрывающие уже принятые
            var overlap = false
            // Accepted rings are stored in full cells, so they are halved back. A candidate closer
            // than 1.5 times the larger radius to an accepted ring is dropped.
            for (c in out) {
                val dx = c[0] / 2f - fx; val dy = c[1] / 2f - fy
                val md = maxOf(r, c[2] / 2f) * 1.5f
                if (dx * dx + dy * dy < md * md) { overlap = true; break }
            }
            if (overlap) continue
            // координаты отдаём в полном масштабе клеток gw×gh
            out += floatArrayOf(fx * 2 + 1f, fy * 2 + 1f, r * 2f, conf[i])
            if (out.size >= 400) break
        }
        return out
    }

    /**
     * Red means a hue of at least 290° or at most 20°, saturation above 0.31 and value above 0.27;
     * hsv is a caller-owned scratch array.
     */
    private fun isRed(p: Int, hsv: FloatArray): Boolean {
        Color.RGBToHSV((p shr 16) and 255, (p shr 8) and 255, p and 255, hsv)
        val h = hsv[0]
        return (h >= 290 || h <= 20) && hsv[1] > 0.31f && hsv[2] > 0.27f
    }

    /** Клетки, где красных пикселей не меньше трёх из девяти. */
    private fun redCells(px: IntArray, W: Int, gw: Int, gh: Int): BooleanArray {
        val hsv = FloatArray(3)
        // Each cell tests the same 3×3 pixel block that the network counts use.
        return BooleanArray(gw * gh) {
            val x = it % gw; val y = it / gw
            var n = 0
            for (dy in 0 until CELL) for (dx in 0 until CELL) {
                if (isRed(px[(y * CELL + dy) * W + x * CELL + dx], hsv)) n++
            }
            n >= 3
        }
    }


    /** Красная маска полного разрешения, вычисляемая по мере обращения. */
    private class RedMask(val px: IntArray, val W: Int, val H: Int) {
        /**
         * One byte per pixel: 0 not yet tested, 1 not red, 2 red. Coordinates off the image read
         * as not red.
         */
        private val cached = ByteArray(W * H)
        private val hsv = FloatArray(3)

        fun at(x: Int, y: Int): Boolean {
            if (x !in 0 until W || y !in 0 until H) return false
            val i = y * W + x
            if (cached[i].toInt() == 0) {
                cached[i] = if (isRed(px[i], hsv)) 2 else 1
            }
            return cached[i].toInt() == 2
        }
    }

    /**
     * The OCR model is copied out of the assets the same way as the line model and then kept in
     * rec.
     */
    private fun recogniser(ctx: Context): OrtSession {
        rec?.let { return it }
        val file = File(ctx.filesDir, "ocr_rec.onnx")
        if (!file.exists()) {
            ctx.assets.open("ocr_rec.onnx").use { input ->
                FileOutputStream(File(file.path + ".part")).use { input.copyTo(it) }
            }
            File(file.path + ".part").renameTo(file)
        }
        val env = OrtEnvironment.getEnvironment()
        val s = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(4)
        }.use { env.createSession(file.path, it) }
        // классы модели: blank, символы из метаданных, пробел
        val charset = listOf("blank") + s.metadata.customMetadata.getValue("character").lines() + listOf(" ")
        recDigits = IntArray(10) { charset.indexOf("$it") }
        rec = s
        return s
    }

    /** Читает цифры в прямоугольнике (x0, y0, w, h) изображения px шириной W: текст и средняя уверенность. */
    private fun read(ctx: Context, px: IntArray, W: Int, x0: Int, y0: Int, w: Int, h: Int): Pair<String, Float> {
        val s = recogniser(ctx)
        val digits = recDigits!!
        // The crop is scaled to height 48 with proportional width, clamped to 16..320; e.g. 60×30
        // becomes 96×48.
        val rw = (w * 48f / h).roundToInt().coerceIn(16, 320)
        val crop = Bitmap.createBitmap(px, y0 * W + x0, W, w, h, Bitmap.Config.ARGB_8888)
        val scaled = Bitmap.createScaledBitmap(crop, rw, 48, true)
        // createScaledBitmap can return its input when no scaling is needed, so the crop is
        // recycled only if it is a different bitmap.
        if (scaled != crop) crop.recycle()
        val n = rw * 48
        val pix = IntArray(n)
        scaled.getPixels(pix, 0, rw, 0, 0, rw, 48)
        scaled.recycle()
        val input = FloatBuffer.allocate(rw * 144)
        for (c in 0..2) {
            val shift = 16 - 8 * c
            // Channels are planar RGB, mapped from 0..255 to -1..1.
            for (i in 0 until n) input.put(((pix[i] shr shift) and 255) / 127.5f - 1f)
        }
        input.rewind()
        return OnnxTensor.createTensor(OrtEnvironment.getEnvironment(), input, longArrayOf(1, 3, 48, rw.toLong())).use { tensor ->
            s.run(mapOf(s.inputNames.first() to tensor)).use { res ->
                val out = res[0] as OnnxTensor
                // The output is steps×classes scores; only blank (class 0) and the ten digit
                // classes are compared, and all other characters are ignored.
                val shape = (out.info as TensorInfo).shape
                val steps = shape[1].toInt()
                val classes = shape[2].toInt()
                val probs = out.floatBuffer
                val sb = StringBuilder()
                var prev = 0
                var sum = 0f
                for (t in 0 until steps) {
                    val base = t * classes
                    var best = probs.get(base)
                    var k = 0
                    for (d in 0 until 10) {
                        val v = probs.get(digits[d] + base)
                        if (v > best) { k = d + 1; best = v }
                    }
                    // blank и повторы подряд пропускаются
                    if (k != 0 && k != prev) { sb.append(k - 1); sum += best }
                    prev = k
                }
                // Confidence is the mean winning score over the emitted digits, or 0 when none is
                // read.
                sb.toString() to (if (sb.isNotEmpty()) sum / sb.length else 0f)
            }
        }
    }

    // таблицы cos/sin с шагом 5°
    private val cosLut = FloatArray(72) { Math.cos(2 * Math.PI * it / 72).toFloat() }
    private val sinLut = FloatArray(72) { Math.sin(2 * Math.PI * it / 72).toFloat() }

    /**
     * For each of 72 directions, one hit is counted if any of five radii from r-4 to r+4 lands on
     * red at the shifted centre, so the result is 0..72.
     */
    private fun fineHits(cx: Float, cy: Float, red: RedMask, dx: Int, dy: Int, r: Float): Int {
        var hit = 0
        for (a in 0 until 72) {
            for (rr in listOf(r - 4, r - 2, r, r + 2, r + 4))
                if (red.at((dx + cx + rr * cosLut[a]).roundToInt(), (dy + cy + rr * sinLut[a]).roundToInt())) { hit++; break }
        }
        return hit
    }

    /**
     * Уточнённое кольцо: share — доля направлений, где на окружности есть красное,
     * inside — доля красного внутри кольца, центр и радиус в пикселях.
     */
    private class Fine(val share: Float, val inside: Float, val cx: Float, val cy: Float, val r: Float)

    /**
     * First the radius is scanned from r0-12 to r0+12 in steps of 2, keeping the first best. Below
     * 30 of 72 hits the ring is returned with inside=1, which later fails the rim test. Otherwise
     * 26 shifts of ±3 px in centre and ±2 in radius are tried, and red is sampled at 54 points
     * inside the ring.
     */
    private fun fine(red: RedMask, cx0: Float, cy0: Float, r0: Float): Fine {
        var best = -1
        var br = r0
        var r = r0 - 12f
        while (r <= r0 + 12.01f) {
            val h = fineHits(cx0, cy0, red, 0, 0, r)
            if (h > best) { best = h; br = r }
            r += 2f
        }
        if (best < 30) return Fine(best / 72f, 1f, cx0, cy0, br)
        val r1 = br
        var bx = 0; var by = 0
        for (dy in -3..3 step 3) for (dx in -3..3 step 3) for (dr in -2..2 step 2) {
            if (dx == 0 && dy == 0 && dr == 0) continue
            val rr = r1 + dr
            val h = fineHits(cx0, cy0, red, dx, dy, rr)
            if (h > best) { best = h; bx = dx; by = dy; br = rr }
        }
        var inside = 0; var iT = 0
        for (fr in floatArrayOf(0.35f, 0.55f, 0.75f)) {
            for (a in 0 until 72 step 4) {
                iT++
                val rr = br * fr
                if (red.at((cx0 + bx + rr * cosLut[a]).roundToInt(), (cy0 + by + rr * sinLut[a]).roundToInt())) inside++
            }
        }
        return Fine(best / 72f, inside.toFloat() / iT, cx0 + bx, cy0 + by, br)
    }

    /**
     * Номер рядом с кольцом: окно вокруг кольца поворачивается на turn × 90°,
     * из красного вне кольца собираются цифры, ближайшая к кольцу группа читается OCR.
     * Третий элемент — найдено ли окно с кандидатом.
     */
    private fun readCode(ctx: Context, red: RedMask, px: IntArray, W: Int, H: Int, cx: Float, cy: Float, r: Float, turn: Int): Triple<String, Float, Boolean> {
        // The window reaches r+106.2 around the centre and is clipped to the image; an empty clip
        // gives no candidate.
        val half = (r + 106.200005f).toInt().toFloat()
        val x0 = maxOf(0, (cx - half).toInt()); val y0 = maxOf(0, (cy - half).toInt())
        val x1 = minOf(W, (cx + half).toInt()); val y1 = minOf(H, (cy + half).toInt())
        val cw = x1 - x0; val ch = y1 - y0
        if (cw <= 0 || ch <= 0) return Triple("", 0f, false)
        // окно, повёрнутое на turn × 90°
        val sw = if (turn % 2 == 1) ch else cw
        val sh = if (turn % 2 == 1) cw else ch
        val bpx = IntArray(sw * sh)
        val bred = BooleanArray(sw * sh)
        for (jj in 0 until sh) for (ii in 0 until sw) {
            val fi = when (turn) {
                1 -> jj; 2 -> cw - 1 - ii; 3 -> cw - 1 - jj; else -> ii
            }
            val fj = when (turn) {
                1 -> ch - 1 - ii; 2 -> ch - 1 - jj; 3 -> ii; else -> jj
            }
            bpx[ii + jj * sw] = px[(y0 + fj) * W + x0 + fi]
            bred[ii + jj * sw] = red.at(x0 + fi, y0 + fj)
        }
        val bx = cx - x0; val by = cy - y0
        // The ring centre is mapped into the turned window by the same rule as the pixels.
        val tx = when (turn) {
            1 -> ch - 1 - by; 2 -> cw - 1 - bx; 3 -> by; else -> bx
        }
        val ty = when (turn) {
            1 -> bx; 2 -> ch - 1 - by; 3 -> cw - 1 - bx; else -> by
        }
        // только красное снаружи кольца, за его полосой
        val mask = BooleanArray(sw * sh)
        for (jj in 0 until sh) for (ii in 0 until sw) {
            val dx = ii - tx; val dy = jj - ty
            val d = sqrt(dx * dx + dy * dy)
            // Pixels on the ring's band and everything inside it are cleared, leaving only red
            // outside the ring.
            if (abs(d - r) < 14.160001f) continue
            if (d < r - 14.160001f) continue
            mask[ii + jj * sw] = bred[ii + jj * sw]
        }
        // связные компоненты маски
        val lab = IntArray(sw * sh)
        val qu = IntArray(sw * sh)
        val glyphs = mutableListOf<IntArray>() // x0,y0,w,h
        var nlab = 0
        // An 8-connected flood fill labels each pixel as it is queued, so each pixel enters qu at
        // most once and qu cannot overflow.
        for (sy in 0 until sh) for (sx in 0 until sw) {
            if (!mask[sx + sy * sw] || lab[sx + sy * sw] != 0) continue
            nlab++
            var qh = 0; var qt = 0; qu[qt++] = sx + sy * sw; lab[sx + sy * sw] = nlab
            var minX = sw; var minY = sh; var maxX = 0; var maxY = 0; var n = 0
            while (qh < qt) {
                val idx = qu[qh++]; n++
                val x = idx % sw; val y = idx / sw
                if (x < minX) minX = x; if (x > maxX) maxX = x; if (y < minY) minY = y; if (y > maxY) maxY = y
                for (sdy in -1..1) for (sdx in -1..1) {
                    val x2 = x + sdx; val y2 = y + sdy
                    if (x2 !in 0 until sw || y2 !in 0 until sh) continue
                    val i2 = x2 + y2 * sw
                    if (mask[i2] && lab[i2] == 0) { lab[i2] = nlab; qu[qt++] = i2 }
                }
            }
            val ww = maxX - minX + 1; val hh = maxY - minY + 1
            // компоненты размера цифры
            if (hh < 15.34f || hh > 70.8f || ww > 59 || n < 4) continue
            glyphs += intArrayOf(minX, minY, ww, hh)
        }
        // соседние по горизонтали цифры с общей высотой объединяем в одну группу
        glyphs.sortBy { it[0] }
        val merged = mutableListOf<IntArray>()
        for (g in glyphs) {
            val i = merged.indexOfFirst { m ->
                val gap = g[0] - (m[0] + m[2])
                val ov = minOf(m[1] + m[3], g[1] + g[3]) - maxOf(m[1], g[1])
                gap < 14.160001f && ov > 0.4f * minOf(m[3], g[3])
            }
            if (i < 0) merged += g.copyOf()
            else { val x2 = maxOf(merged[i][0] + merged[i][2], g[0] + g[2])
                val y2 = maxOf(merged[i][1] + merged[i][3], g[1] + g[3])
                merged[i][0] = minOf(merged[i][0], g[0]); merged[i][1] = minOf(merged[i][1], g[1])
                merged[i][2] = x2 - merged[i][0]; merged[i][3] = y2 - merged[i][1]
            }
        }
        // ближайшая к кольцу группа
        val picks = merged.filter { readCodeDist(tx, ty, it) < r + 70.8f }
            .minByOrNull { readCodeDist(tx, ty, it) } ?: return Triple("", 0f, false)
        // поля по 4 пикселя вокруг группы
        val gx = maxOf(0, picks[0] - 4); val gy = maxOf(0, picks[1] - 4)
        val gw = minOf(sw - gx, picks[2] + 8); val gh = minOf(sh - gy, picks[3] + 8)
        // Once a group is chosen the third value is true, even if it turns out too small to read.
        if (gw <= 2 || gh <= 2) return Triple("", 0f, true)
        val (s, p) = read(ctx, bpx, sw, gx, gy, gw, gh)
        return Triple(s, p, true)
    }

    /**
     * Distance from the point to the box; 0 when the point lies inside it.
     */
    private fun readCodeDist(tx: Float, ty: Float, p: IntArray): Float {
        val dx = tx.coerceIn(p[0].toFloat(), (p[0] + p[2]).toFloat()) - tx
        val dy = ty.coerceIn(p[1].toFloat(), (p[1] + p[3]).toFloat()) - ty
        return sqrt(dx * dx + dy * dy)
    }

    /** Найденный КП: центр и радиус в клетках, номер, уверенность OCR, доля кольца. */
    class Found(val x: Float, val y: Float, val r: Float, val code: String?, val conf: Float, val round: Float = 0f)

    /** Номера КП по найденным кольцам; второй элемент — поворот текста в четвертях оборота или null. */
    private fun labelCircles(ctx: Context, rings: List<FloatArray>, px: IntArray, W: Int, H: Int, nnRing: BooleanArray, gw: Int, gh: Int, stage: (String) -> Unit): Pair<List<Found>, Int?> {
        /**
         * out keys by number and keeps the most confident ring, so a number read twice yields one
         * ring.
         */
        val out = HashMap<String, Found>()
        val band = mutableListOf<Found>() // кольца без прочитанного номера
        val mask = RedMask(px, W, H)
        val rotVotes = IntArray(4)
        var canonical: Int? = null
        for ((ii, ring) in rings.withIndex()) {
            if (ii % 10 == 0) stage("номера КП ${100 * ii / rings.size}%")
            // сколько из 36 точек окружности лежат рядом с кольцом нейросети
            var onRing = 0
            for (i in 0 until 36) {
                val a = Math.PI * i / 18
                val xx = (ring[0] + ring[2] * cos(a)).roundToInt()
                val yy = (ring[1] + ring[2] * sin(a)).roundToInt()
                var near = false
                for (sdy in -2..2) for (sdx in -2..2) {
                    val x2 = xx + sdx; val y2 = yy + sdy
                    if (x2 in 0 until gw && y2 in 0 until gh && nnRing[x2 + y2 * gw]) near = true
                }
                if (near) onRing++
            }
            // Cell coordinates become pixel centres, cell*3+1.5, and the radius becomes radius*3.
            val r = fine(mask, ring[0] * CELL + CELL / 2f, ring[1] * CELL + CELL / 2f, ring[2] * CELL)
            val rimOk = r.inside <= 0.10f
            // A ring goes on to reading if its refined rim is clean with at least 70% red, or if
            // the network ring matches 27 of 36 points; all others are dropped.
            if ((rimOk && r.share >= 0.70f) || onRing >= 27) {
                // Until a turn is settled, all four turns are read, which means four OCR passes
                // per ring.
                val best = canonical?.let { readCode(ctx, mask, px, W, H, r.cx, r.cy, r.r, it) } ?: run {
                    val bands = (0 until 4).map { readCode(ctx, mask, px, W, H, r.cx, r.cy, r.r, it) }
                    // уверенное чтение голосует за свой поворот
                    val bestIdx = bands.withIndex()
                        .filter { it.value.first.length in 2..3 && it.value.second > 0.9f }
                        .maxByOrNull { it.value.second }
                    if (bestIdx != null) {
                        rotVotes[bestIdx.index]++
                        val top = rotVotes.sortedDescending()
                        // A turn is settled at 3 or more votes that are also at least twice the
                        // runner-up plus one, e.g. [3,1,0,0] settles turn 0 but [4,2,0,0] does
                        // not.
                        if (top[0] >= 3 && top[0] >= 2 * top[1] + 1) canonical = rotVotes.indexOf(top[0])
                    }
                    // 2–3 character readings rank first, then higher confidence.
                    bands.maxWithOrNull(compareBy<Triple<String, Float, Boolean>>({ it.first.length in 2..3 }, { it.second }))!!
                }
                val (text, p) = best
                // Dividing by CELL and subtracting 0.5 undoes the cell*3+1.5 mapping.
                val cx = r.cx / CELL - 0.5f; val cy = r.cy / CELL - 0.5f; val rr = r.r / CELL
                // A number is 2–3 digits without a leading zero. Otherwise the ring is kept
                // unnumbered only if its rim is clean with at least 90% red.
                if (text.length in 2..3 && text[0] != '0') {
                    if ((out[text]?.conf ?: -1f) < p) out[text] = Found(cx, cy, rr, text, p, r.share)
                } else if (rimOk && r.share >= 0.90f) band += Found(cx, cy, rr, null, 0f, r.share)
            }
        }
        // медианный радиус круглых колец с номером
        val radii = out.values.filter { it.round >= 0.85f }.map { it.r }.sorted()
        /**
         * The median needs at least 3 round numbered rings; for an even count it takes the upper
         * middle value.
         */
        val medianRing = if (radii.size >= 3) radii[radii.size / 2] else null
        /**
         * Numbered rings more than 13% off the median radius are dropped, and the rest are sorted
         * numerically.
         */
        val coded = out.values.filter { labelCirclesSized(medianRing, it) }.sortedBy { it.code!!.toInt() }
        // кольца без номера, не перекрывающие кольца с номером
        val disc = band.filter { labelCirclesSized(medianRing, it) }
            .filter { d -> coded.none { c -> hypot(c.x - d.x, c.y - d.y) < maxOf(c.r, d.r) * 1.5f } }
        return Pair(coded + disc, canonical)
    }

    /**
     * With a median of 10, r=11.2 passes (0.12) and r=11.4 fails (0.14); with no median, every
     * ring passes.
     */
    private fun labelCirclesSized(medianRing: Float?, it: Found): Boolean =
        medianRing == null || abs(it.r / medianRing - 1f) <= 0.13f
}
