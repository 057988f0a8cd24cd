/*
 * Holds the app's screen state in Compose snapshot fields and coordinates photo jobs, opened maps,
 * edits, route planning and app updates. A job starts from photos: it is either uploaded to the
 * server or recognized on the phone by RecognizeOfflineRun. A loop polls server jobs every 3
 * seconds and downloads their result files once they are done. Opening a map builds a MapSession
 * on an IO thread, and every change then passes through edit or undo. These keep the undo stack
 * and action log, save to Store, rerun routing and schedule a delayed send of the edits to the
 * server.
 */
package com.telnenix.app

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.telnenix.app.upload as uploadPhotos
import com.telnenix.app.reroute as rerouteSession

class Vm(app: Application) : AndroidViewModel(app) {
    val api = Api(app)
    val store = Store(app)

    var screen: Screen by mutableStateOf(Screen.Jobs)
    /**
     * A copy of store.jobs() that does not follow Store by itself, so every path that changes jobs
     * reassigns it: go to Jobs, the poll loop, delete, retry and the offline run.
     */
    var jobs: List<Store.Job> by mutableStateOf(store.jobs())
    var message: String? by mutableStateOf(null)

    /** Профили скоростей. */
    var profiles: Profiles by mutableStateOf(Profiles.load(app))
        private set
    var rogaineSettings: RogaineSettings by mutableStateOf(RogaineSettings.load(app))
        private set
    /**
     * Read from the active profile on every access, so switching profiles changes it without any
     * assignment here.
     */
    val speeds: Speeds get() = profiles.active.speeds

    /** Скорости карты, если заданы, иначе скорости активного профиля. */
    fun speedsFor(s: MapSession?): Speeds = s?.state?.speeds ?: speeds

    /**
     * Passing null removes the map's own speeds, so speedsFor falls back to the profile. It goes
     * through edit, so it is undoable and logged, and it does nothing when no map is open.
     */
    fun setMapSpeeds(sp: Speeds?) {
        edit("map_speeds", sp?.toJson()) { it.copy(speeds = sp) }
    }

    /** Поправочный коэффициент времени перегона; ~1 убирает поправку. */
    fun setLegFactor(key: String, f: Float) {
        // Factors within 0.01 of 1 remove the key instead of storing it: 1.005 drops the leg's
        // entry, while 1.2 stores key to 1.2.
        edit("leg_time", JSONObject().put("leg", key).put("factor", f.toDouble())) {
            it.copy(
                legAdjust = if (abs(f - 1f) < 0.01f) it.legAdjust - key
                else it.legAdjust + (key to f)
            )
        }
    }

    // фото для нового задания
    val photos = mutableStateListOf<File>()
    var uploading by mutableStateOf(false)
    /** Сколько задач распознаётся на телефоне прямо сейчас. */
    var offlineRunning by mutableStateOf(0)
        private set

    /**
     * Fetched on every access; it is the same "app" file that the initial values of offline, paper
     * and offlineModel are read from.
     */
    private val prefs: SharedPreferences
        get() = getApplication<Application>().getSharedPreferences("app", Context.MODE_PRIVATE)

    var offline by mutableStateOf(
        app.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("offline", false))
        private set
    /**
     * The stored name must match an enum constant, otherwise valueOf throws and the ViewModel
     * cannot be built. With no stored value, it uses A3.
     */
    var paper by mutableStateOf(
        Offline.Paper.valueOf(app.getSharedPreferences("app", Context.MODE_PRIVATE).getString("paper", "A3")!!))
        private set
    var offlineModel by mutableStateOf(
        Offline.Model.valueOf(app.getSharedPreferences("app", Context.MODE_PRIVATE).getString("offline_model", "FULL8")!!))
        private set

    /**
     * Each argument defaults to the current value, so a caller can change one option; all three
     * are written together with an asynchronous apply.
     */
    fun setOfflineOptions(on: Boolean = offline, p: Offline.Paper = paper, m: Offline.Model = offlineModel) {
        offline = on
        paper = p
        offlineModel = m
        prefs.edit().putBoolean("offline", on).putString("paper", p.name)
            .putString("offline_model", m.name).apply()
    }

    /** Сессия открытой карты. */
    var session: MapSession? by mutableStateOf(null)
        private set
    /** Идёт загрузка изображений карты. */
    var loadingMap by mutableStateOf(false)

    var update: AppUpdate? by mutableStateOf(null)
    var updateProgress: Float? by mutableStateOf(null)
    /** Пользователь отложил обновление. */
    var updateLater by mutableStateOf(false)

    /**
     * The poll loop lives as long as viewModelScope does, and the startup update check stays
     * silent.
     */
    init {
        viewModelScope.launch { pollLoop() }
        checkUpdate(false)
    }

    /** Перепроверить релизы; manual — сообщить и тогда, когда обновления нет. */
    fun checkUpdate(manual: Boolean) {
        viewModelScope.launch {
            try {
                val latest = api.latestApp()
                // An update is offered only when the release's versionCode is above 8. A manual
                // check also clears updateLater so the prompt shows again.
                if (latest != null && latest.versionCode > 8) {
                    update = latest
                    if (manual) updateLater = false
                } else if (manual) {
                    message = "Установлена последняя версия (0.7.1)"
                }
            } catch (e: Exception) {
                // On a silent check, errors are dropped.
                if (manual) message = "Не удалось проверить обновления: ${e.message}"
            }
        }
    }

    fun installUpdate() {
        val pending = update ?: return
        val ctx = getApplication<Application>()
        // Without install permission it opens the system settings and stops; the user has to tap
        // again afterwards.
        if (!Updater.canInstall(ctx)) {
            message = "Разрешите установку приложений для «Rogaine Assistant» и нажмите «Обновить» ещё раз"
            Updater.openInstallPermission(ctx)
            return
        }
        // A non-null progress means a download is running. Setting it to 0 before launching makes
        // a second tap return here at once.
        if (updateProgress != null) return
        updateProgress = 0f
        viewModelScope.launch {
            try {
                // The callback streams progress into the UI; the finally block resets it to null
                // after success or failure.
                api.downloadUrl(pending.url, Updater.apkFile(ctx)) { updateProgress = it }
                Updater.install(ctx)
            } catch (e: Exception) {
                message = "Не удалось скачать обновление: ${e.message}"
            } finally {
                updateProgress = null
            }
        }
    }

    fun go(s: Screen) {
        // уходим с карты — сбросить несохранённые правки на сервер
        if (s !is Screen.Map) session?.let { flushEdits(it) }
        screen = s
        if (s is Screen.Map) openMap(s.id)
        if (s is Screen.Jobs) jobs = store.jobs()
    }

    fun newPhotoFile(): File = File(store.photos, "p_${System.currentTimeMillis()}.jpg")

    /** Добавить непустой снимок (не больше двух). */
    fun addPhoto(f: File) {
        // Missing or zero-length files are ignored, and a third photo is silently dropped.
        if (!f.exists() || f.length() <= 0 || photos.size >= 2) return
        photos.add(f)
    }

    fun importPhoto(uri: Uri) {
        val dst = newPhotoFile()
        // If the resolver returns no stream, nothing is written, dst does not exist, and addPhoto
        // rejects it.
        getApplication<Application>().contentResolver.openInputStream(uri)?.use { input ->
            dst.outputStream().use { input.copyTo(it) }
        }
        addPhoto(dst)
    }

    fun upload(title: String) {
        if (photos.isEmpty() || uploading) return
        // Offline mode does not use the uploading flag; its busy state is offlineRunning.
        if (offline) { recognizeOffline(title); return }
        uploading = true
        viewModelScope.launch { uploadPhotos(title) }
    }

    /** Бенчмарк распознавания на телефоне. */
    fun benchOffline(src: List<File>, m: Offline.Model, p: Offline.Paper) {
        // The model and paper are swapped only in memory, not in prefs. recognizeOffline reads
        // them before it returns, so restoring them right after does not affect the run.
        val prevM = offlineModel; val prevP = paper
        offlineModel = m; paper = p
        photos.clear()
        src.forEachIndexed { i, f -> photos.add(f.copyTo(File(store.photos, "bench_$i.jpg"), true)) }
        recognizeOffline("тест ${m.title} ${p.title}")
        offlineModel = prevM; paper = prevP
    }

    /** Распознавание на телефоне: сразу переходим к списку заданий, очередь не блокируем. */
    private fun recognizeOffline(title: String) {
        val ctx = getApplication<Application>()
        // The "off_" prefix marks a phone-side job: pollLoop skips it, and serverId resolves it
        // through the stored server_id.
        val localId = "off_${System.currentTimeMillis()}"
        // перекладываем снимки в папку задания и отпускаем «Новое задание» сразу
        val files = photos.mapIndexed { i, f ->
            File(store.dir(localId), "photo_$i.jpg").also { f.copyTo(it, true) }
        }
        photos.forEach { it.delete() }
        photos.clear()
        store.putJob(localId) {
            // A blank title is replaced by a label with the day, Russian month abbreviation and
            // time.
            put("title", title.ifBlank { "Без интернета " +
                SimpleDateFormat("d MMM HH:mm", Locale("ru")).format(Date()) })
            put("created", System.currentTimeMillis())
            put("status", "running"); put("stage", "лист"); put("offline", true)
        }
        go(Screen.Jobs)
        // Taken before the launch so that later option changes, including benchOffline's restore,
        // cannot reach this run.
        val paperNow = paper
        val modelNow = offlineModel
        offlineRunning++
        viewModelScope.launch {
            try {
                val r = withContext(Dispatchers.Default) {
                    RecognizeOfflineRun(ctx, files, this@Vm, localId, paperNow, modelNow).run()
                }
                // Both reads happen before the job is marked ready. A result without timings or
                // sheet therefore throws, and the job ends as error instead of ready.
                val timings = r.getJSONObject("timings")
                val merge = r.getJSONObject("sheet").optJSONObject("merge")
                store.putJob(localId) { put("status", "ready"); put("stage", "") }
                val mergeNote = when {
                    merge == null -> ""
                    merge.optBoolean("merged") -> "Снимки склеены. "
                    else -> "Второй снимок не совместился — взят первый. "
                }
                // For example, a total of 42.3 s with 12 tiles at 0.84 s gives "за 42 с (сеть …:
                // 12 кусков по 0.8 с)", where the decimal separator follows the default locale.
                message = "Распознано на телефоне за %.0f с (сеть %s: %d кусков по %.1f с). "
                    .format(timings.getDouble("total"), modelNow.title,
                            timings.getInt("tiles"), timings.getDouble("per_tile")) +
                    mergeNote + "Задайте масштаб и проверьте КП."
            } catch (e: Throwable) {
                store.putJob(localId) { put("status", "error"); put("error", "$e") }
                message = "Не удалось распознать на телефоне: $e"
            } finally {
                offlineRunning--
            }
            jobs = store.jobs()
        }
    }

    /** Опрос серверных заданий каждые 3 с, пока жива ViewModel. */
    private suspend fun pollLoop() {
        while (viewModelScope.isActive) {
            for (job in store.jobs()) {
                // Finished jobs and phone-side jobs are skipped. "done" means the server finished
                // but the result files may not all be downloaded yet.
                if (job.status == "ready" || job.status == "error" || job.id.startsWith("off_")) continue
                try {
                    if (job.status == "done") {
                        fetchResult(job.id)
                        continue
                    }
                    val st = api.status(job.id)
                    // optString gives "" for absent keys, so a status without an error clears any
                    // earlier error text.
                    store.putJob(job.id) {
                        put("status", st.optString("status"))
                        put("stage", st.optString("stage"))
                        put("error", st.optString("error"))
                    }
                    // The result is fetched in the same round, without waiting three more seconds.
                    if (st.optString("status") == "done") fetchResult(job.id)
                } catch (e: Exception) {
                    // ошибку опроса пропускаем — задание проверится на следующем круге
                }
            }
            jobs = store.jobs()
            delay(3000)
        }
    }

    /** Скачать недостающие файлы результата и отметить задание готовым. */
    private suspend fun fetchResult(id: String) {
        val dir = store.dir(id)
        for (name in listOf("result.json", "base.jpg", "codes.png")) {
            if (File(dir, name).exists()) continue
            api.download(id, name, File(dir, name))
        }
        fetchRelief(id)
        store.putJob(id) { put("status", "ready") }
    }

    fun deleteJob(id: String) { store.delete(id); jobs = store.jobs() }

    fun retryJob(id: String) {
        // Setting the status to running makes pollLoop ask the server about this job again.
        store.putJob(id) { put("status", "running") }
        jobs = store.jobs()
    }

    // ---- результат + редактор ----

    private fun openMap(id: String) {
        // Reopening the same map keeps its session, including the undo stack; otherwise the old
        // session is cleared so the UI shows loading.
        if (session?.id == id) return
        session = null
        loadingMap = true
        // An earlier load still running is cancelled, so it cannot finish last and replace this map.
        mapLoad?.cancel()
        mapLoad = viewModelScope.launch {
            try {
                session = withContext(Dispatchers.IO) { OpenMapSessionLoader(this@Vm, id).run() }
                reroute()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = "Не удалось открыть карту: ${e.message}"
                screen = Screen.Jobs
            } finally {
                // When cancelled by a newer openMap, the flag is left for that newer load, which
                // has already set it to true.
                if (isActive) loadingMap = false
            }
        }
    }

    /**
     * Set and cancelled only by openMap.
     */
    private var mapLoad: Job? = null

    /** Тяжёлая часть открытия карты (декод изображений) — в IO-потоке. */
    internal fun loadSession(id: String): MapSession {
        val dir = store.dir(id)
        val r = store.result(id)
        // RGB_565 needs half the memory of ARGB_8888 for the photo, which has no alpha.
        val base = BitmapFactory.decodeFile(
            File(dir, "base.jpg").path,
            BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
        )
        // codes несёт пиксельные данные — декодировать строго один-в-один (без скейла)
        val codesBmp = BitmapFactory.decodeFile(
            File(dir, "codes.png").path,
            BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inScaled = false
            }
        )
        val codesPx = IntArray(codesBmp.width * codesBmp.height)
        codesBmp.getPixels(codesPx, 0, codesBmp.width, 0, 0, codesBmp.width, codesBmp.height)
        codesBmp.recycle()
        // Each cell code is the red channel capped at 15: a pixel with red 10 gives 10, and red
        // 200 gives 15.
        val cells = ByteArray(codesPx.size) { (codesPx[it] shr 16 and 0xFF).coerceAtMost(15).toByte() }
        val grid = Grid(r.codesW, r.codesH, cells, r.cellBasePx)
        // правки: свои, если есть; иначе первичные из результата распознавания
        val state = store.edits(id, r) ?: EditState.fromResult(r)
        val relief = File(dir, "relief.png")
            .takeIf { it.exists() }
            ?.let { BitmapFactory.decodeFile(it.path, BitmapFactory.Options().apply { inScaled = false }) }
        // A failed base decode throws here and reaches openMap as an error. rebuildGrid is the
        // same call that edit and undo make when strokes change.
        return MapSession(id, r, base!!, grid, state, store.log(id), relief).also { it.rebuildGrid() }
    }

    /** Скачать рельеф с сервера, если он есть в результате и ещё не скачан. */
    internal suspend fun fetchRelief(id: String) {
        val out = File(store.dir(id), "relief.png")
        // Stops if relief.png already exists or the result has no relief.
        if (out.exists() || !store.result(id).hasRelief) return
        // A failed download deletes the partial file, so the existence check will not treat it as
        // complete; the map then opens without relief.
        try { api.download(id, "relief.png", out) } catch (e: Exception) { out.delete() }
    }

    /** Успешная правка: в стек отмены, в лог с таймстемпом, в файл, перепланировать. */
    fun edit(action: String, data: Any? = null, change: (EditState) -> EditState) {
        // With no map open the edit is dropped. An unchanged state adds no undo entry, log record
        // or save.
        val s = session ?: return
        val before = s.state
        val after = change(before)
        if (after == before) return
        s.undo.addLast(before)
        // The undo stack holds at most 100 states; the oldest is dropped first.
        if (s.undo.size > 100) s.undo.removeFirst()
        s.state = after
        s.log.put(JSONObject().put("t", System.currentTimeMillis())
            .put("action", action).put("data", data ?: JSONObject.NULL))

        if (after.strokes != before.strokes) s.rebuildGrid()

        // Only the fields in planInputs count. Moving or rescoring a live control marks the plan
        // stale, while changing a deleted control does not.
        val replan = planInputs(after) != planInputs(before)
        if (replan) s.planStale = true
        afterEdit(s)
    }

    private fun planInputs(st: EditState): List<Any?> =
        listOf(st.controls.filter { !it.deleted }.map { Triple(it.x, it.y, it.score) },
               st.start, st.finishPt, st.strokes, st.scale, st.timeLimitMin,
               st.penaltyPerMin, st.speeds, st.legAdjust)

    /**
     * There is no redo. The plan is always marked stale because the restored state is not
     * compared.
     */
    fun undo() {
        val s = session ?: return
        val prev = s.undo.removeLastOrNull() ?: return
        val oldStrokes = s.state.strokes
        s.state = prev
        s.log.put(JSONObject().put("t", System.currentTimeMillis()).put("action", "undo"))
        if (oldStrokes != prev.strokes) s.rebuildGrid()
        // Set without comparing the plan inputs.
        s.planStale = true
        afterEdit(s)
    }

    /**
     * Saved locally on every change. Each edit cancels the pending send, so edits at 0, 1 and 2 s
     * produce one send at about 6 s.
     */
    private fun afterEdit(s: MapSession) {
        store.saveEdits(s.id, s.state, s.log)
        reroute()
        // лог с каждым тапом продолжает расти, но на сервер шлём отложенно —
        // одним батчем на паузе между правками
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            delay(4000)
            flushEdits(s)
        }
    }

    private var saveJob: Job? = null

    /**
     * Phone-side jobs use the server_id stored after their photos were uploaded; an empty value
     * becomes null.
     */
    private fun serverId(id: String): String? =
        if (!id.startsWith("off_")) id
        else store.jobJson(id).optString("server_id").ifEmpty { null }

    /**
     * Sends the full state and the whole log every time, together with the effective speeds and
     * the current rogaine settings.
     */
    private fun editsBody(s: MapSession) = JSONObject()
        .put("state", s.state.toJson())
        .put("log", s.log)
        .put("speeds", speedsFor(s).toJson())
        .put("profile", profiles.active.name)
        .put("rogaine_settings", JSONObject()
            .put("k", rogaineSettings.neighbours)
            .put("fatigue", rogaineSettings.fatiguePctPerHour)
            .put("margin", rogaineSettings.marginPct))
        .put("sent", System.currentTimeMillis())

    var reviewBusy by mutableStateOf(false)
        private set

    /**
     * Отправить текущие правки на сервер и поделиться ссылкой на разметку ошибок.
     */
    fun shareReviewLink() {
        val s = session ?: return
        if (reviewBusy) return
        reviewBusy = true
        val app = getApplication<Application>()
        viewModelScope.launch {
            try {
                // Without a server id, photos named photo_* are uploaded in name order and the
                // returned id is stored, so later calls reuse it.
                val server = serverId(s.id) ?: run {
                    // не распознавалось сервером — сначала выгружаем снимки
                    val dir = store.dir(s.id)
                    val photos = dir.listFiles().orEmpty()
                        .filter { it.name.startsWith("photo_") }
                        .sortedBy { it.name }
                    val title = store.jobJson(s.id).optString("title", s.id)
                    api.uploadOffline(dir, photos, JSONObject()
                        .put("app", "0.7.1").put("device", Build.MODEL)
                        .put("title", title).put("offline", true))
                        .also { id -> store.putJob(s.id) { put("server_id", id) } }
                }
                api.sendEdits(server, editsBody(s))
                s.unsent = false
                val url = api.reviewUrl(server)
                val title = store.jobJson(s.id).optString("title", "карта")
                (app.getSystemService(Context.CLIPBOARD_SERVICE)
                    as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("ссылка", url))
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT,
                        "Разметка ошибок на карте «$title» — откройте на компьютере: $url")
                // NEW_TASK is needed because the chooser is started from the application context,
                // not from an activity.
                app.startActivity(Intent.createChooser(send, "Отправить ссылку на разметку")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                message = "Ссылка скопирована. Откройте её на компьютере и отметьте ошибки."
            } catch (e: Exception) {
                message = "Не удалось подготовить разметку: ${e.message}"
            } finally {
                reviewBusy = false
            }
        }
    }

    /** Отложенная (и перед выходом) выгрузка правок: состояние + весь лог целиком. */
    private fun flushEdits(s: MapSession) {
        // A phone-side job never uploaded has no server id, so its edits stay only in Store.
        val server = serverId(s.id) ?: return
        viewModelScope.launch {
            try {
                // editsBody runs inside the coroutine, so it sends the state as it is at that
                // moment. A failure only sets unsent.
                api.sendEdits(server, editsBody(s))
                s.unsent = false
            } catch (e: Exception) {
                s.unsent = true
            }
        }
    }

    fun updateSpeeds(sp: Speeds) {
        // Replaces only the active profile's speeds; maps with their own speeds keep them.
        changeProfiles(profiles.update(profiles.active.copy(speeds = sp)))
    }

    fun changeProfiles(p: Profiles) {
        profiles = p
        p.save(getApplication())
        session?.planStale = true
        reroute()
    }

    /**
     * Unlike changeProfiles there is no reroute, because rogaine plans are computed only by
     * planRogaine.
     */
    fun changeRogaineSettings(r: RogaineSettings) {
        rogaineSettings = r
        r.save(getApplication())
        session?.planStale = true
    }

    /** Рогейн: поиск маршрута по КП с очками. */
    fun planRogaine() {
        val s = session ?: return
        val st = s.state
        val scale = st.scale
        // The checks run in order: scale, then start, then controls. Only controls that are not
        // deleted and have a score above 0 are planned.
        if (scale == null) { message = "Задайте масштаб карты"; return }
        val start = st.start
        if (start == null) { message = "Поставьте старт (режим «Старт»)"; return }
        val finish = st.finishPt!!
        val cps = st.controls.filter { !it.deleted && it.score > 0 }
        if (cps.isEmpty()) {
            message = "Нет КП с очками: задайте коды КП"
            return
        }
        // A running plan is cancelled. The state, settings, speeds and grid are captured first, so
        // edits made during planning do not reach this run.
        planJob?.cancel()
        val set = rogaineSettings
        val speeds = speedsFor(s)
        val grid = s.grid
        s.planProgress = 0f
        planJob = viewModelScope.launch {
            RogainePlanTask(s, this@Vm, set, start, st, finish, cps, scale, grid, speeds).run()
        }
    }

    private var planJob: Job? = null
    private var routeJob: Job? = null

    /** Пересчёт маршрута; предыдущий расчёт отменяется. */
    fun reroute() {
        // Does nothing when no map is open.
        val s = session ?: return
        // The earlier route job is cancelled before any early return, so a stale result cannot
        // arrive after scale is cleared or rogaine mode is turned on.
        routeJob?.cancel()
        val scale = s.state.scale
        if (scale == null) {
            s.legs = emptyList()
            return
        }
        if (s.state.rogaine) {
            // рогейн пересчитывается только через planRogaine
            s.legs = emptyList()
            s.routing = false
            return
        }
        // State, speeds and grid are captured before launch, so the route matches the state at the
        // time of the call.
        val st = s.state
        val speeds = speedsFor(s)
        val grid = s.grid
        s.routing = true
        routeJob = viewModelScope.launch {
            rerouteSession(s, grid, speeds, scale, st)
        }
    }
}
