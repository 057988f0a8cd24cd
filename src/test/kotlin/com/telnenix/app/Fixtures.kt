package com.telnenix.app

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import stubs.server.StubServer

/** Test input made on the spot: photos, ready jobs as a server or Offline writes them, the stand-in server. */
object Fixtures {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * lifecycle keeps its AndroidViewModelFactory, and so the first test's Application, in a static
     * field, and FileProvider its roots (the first test's folders): both cleared before each test
     * (as `@get:Rule(order = 0)`), so Vm and FileProvider see this test's Application.
     */
    val freshViewModels = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                    .apply { isAccessible = true }.set(null, null)
                (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
                    .get(null) as MutableMap<*, *>).clear()
                base.evaluate()
            }
        }
    }

    /** A JPEG of w x h, white unless [draw] paints it. */
    fun jpeg(file: File, w: Int = 800, h: Int = 600, draw: (Canvas) -> Unit = {}): File {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /**
     * A "ready" job in Store: base.jpg (gw*cell x gh*cell px), codes.png (grey, R = code of each cell,
     * from [code]) and result.json with 4 base px per mm.
     */
    fun readyJob(
        id: String, gw: Int = 100, gh: Int = 80, cell: Int = 4, scale: Int? = 10000,
        ordered: Boolean = true, start: Pt? = null, controls: List<Control> = emptyList(),
        relief: Boolean = false, title: String = id, code: (Int, Int) -> Int = { _, _ -> Terrain.FOREST },
    ): File {
        val store = Store(app)
        val dir = store.dir(id)
        jpeg(File(dir, "base.jpg"), gw * cell, gh * cell)
        val px = IntArray(gw * gh) { val c = code(it % gw, it / gw); Color.rgb(c, c, c) }
        val codes = Bitmap.createBitmap(px, gw, gh, Bitmap.Config.ARGB_8888)
        File(dir, "codes.png").outputStream().use { codes.compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (relief) File(dir, "relief.png").outputStream().use {
            Bitmap.createBitmap(IntArray(gw * gh) { 0x40aa5014 }, gw, gh, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val r = JSONObject()
            .put("base", JSONObject().put("file", "base.jpg").put("w", gw * cell).put("h", gh * cell))
            .put("codes", JSONObject().put("file", "codes.png").put("w", gw).put("h", gh).put("cell_base_px", cell))
            .put("base_px_per_mm", 4.0).put("scale", scale ?: JSONObject.NULL).put("ordered", ordered)
            .put("start", start?.toJson() ?: JSONObject.NULL)
            .put("controls", JSONArray(controls.map { it.toJson() }))
        if (relief) r.put("relief", JSONObject().put("file", "relief.png"))
        File(dir, "result.json").writeText(r.toString())
        store.putJob(id) { put("title", title); put("created", System.currentTimeMillis()); put("status", "ready") }
        return dir
    }

    /** Starts the stand-in server on a free loopback port and points the app's settings at it. */
    fun server(key: String? = null, apk: File? = null, version: Int = 0,
               dir: File = Files.createTempDirectory("stub").toFile()): StubServer {
        val s = StubServer.start(0, dir, key, apk, version)
        app.getSharedPreferences("app", 0).edit()
            .putString("server", "http://127.0.0.1:${s.port()}").putString("key", key ?: "").commit()
        return s
    }
}
