/*
 * Launches MainActivity against StubServer instances on loopback ports, each keeping its files in
 * its own temporary folder. The tests cover sending photos, polling a retried job, sharing a
 * review link, uploading a phone-made job, syncing edits, installing an update and fetching only
 * the result files still missing. Jobs are made on the server first with `Api`, or written locally
 * with `Store`/`Fixtures`, before `launch` starts the activity. The tests then drive the Compose
 * UI and read results from the Vm, the local job folders and the server folders. The main looper's
 * clock is moved by hand, because polling and the edit flush are scheduled on it.
 */
package com.telnenix.app

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** Jobs 2, 3, 14, 15, 16 from MainActivity against the stand-in server on a loopback port. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    @get:Rule(order = 0) val fresh = Fixtures.freshViewModels
    /**
     * An empty compose rule, because each test starts the activity itself with ActivityScenario
     * once its server and job files are ready.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val app get() = Fixtures.app
    /**
     * Set from inside `onActivity` during `launch`; it must not be read before then.
     */
    private lateinit var vm: Vm
    private var scenario: ActivityScenario<MainActivity>? = null
    private val servers = mutableListOf<StubServer>()

    @After fun tearDown() {
        scenario?.close()
        // A server may already be stopped by its test, so a failing stop is ignored so that the
        // remaining servers still stop.
        servers.forEach { runCatching { it.stop() } }
    }

    /** Each stand-in's folder, where it keeps jobs, photos and edits. */
    private val dirs = mutableMapOf<StubServer, File>()

    private fun server(apk: File? = null, version: Int = 0, key: String? = null): StubServer {
        // Each call gets a fresh temporary folder, so the servers within one test never share
        // files.
        val dir = Files.createTempDirectory("stub").toFile()
        return Fixtures.server(key, apk, version, dir).also { servers += it; dirs[it] = dir }
    }

    private fun StubServer.dir() = dirs.getValue(this)

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { vm = ViewModelProvider(it)[Vm::class.java] }
        rule.waitForIdle()
    }

    /** Waits for [cond], moving the main looper's clock by [stepMs] each check (pollLoop and the edit flush run on it). */
    private fun until(stepMs: Long = 0, cond: () -> Boolean) = rule.waitUntil(15_000) { advance(stepMs); cond() }

    /**
     * Runs every main-looper task that falls due within `ms`.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Creates a job on the server with one photo and returns its id, blocking the test thread
     * until the request finishes.
     */
    private fun serverJob(): String = runBlocking {
        Api(app).createJob(listOf(Fixtures.jpeg(File(app.cacheDir, "p.jpg"))), JSONObject().put("title", "x"))
    }

    private fun openMap(id: String) {
        rule.runOnUiThread { vm.go(Screen.Map(id)) }
        until { vm.session?.id == id }
    }

    /**
     * Clears the message after reading it, so the next call waits for a new one.
     */
    private fun takeMessage(): String { until { vm.message != null }; return vm.message!!.also { vm.message = null } }

    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    @Test fun sendTwoPhotosWithTitle() {
        val s = server(key = "k")
        launch()
        val photos = listOf("a", "b").map { Fixtures.jpeg(File(vm.store.photos, "$it.jpg")) }
        rule.onNodeWithText("Новая карта").performClick()
        rule.runOnUiThread { photos.forEach(vm::addPhoto) }
        rule.onNodeWithText("Название (необязательно)").performTextInput("Лес")
        // The key is changed after launch, so the 401 shows that it is read when sending.
        app.getSharedPreferences("app", 0).edit().putString("key", "bad").commit()
        rule.onNodeWithText("Отправить").performClick()
        assertTrue(takeMessage().startsWith("Не удалось отправить: HTTP 401"))
        // A failed send keeps the photos, both on disk and in the form, and creates no job.
        assertTrue(photos.all { it.exists() } && vm.photos.size == 2 && vm.jobs.isEmpty())

        app.getSharedPreferences("app", 0).edit().putString("key", "k").commit()
        rule.onNodeWithText("Отправить").performClick()
        until { vm.screen == Screen.Jobs }
        val job = vm.jobs.single()
        assertEquals("Лес" to "queued", job.title to job.status)
        rule.onNodeWithText("в очереди").assertExists()
        // After a successful send, the local photos are deleted.
        assertTrue(photos.none { it.exists() } && vm.photos.isEmpty())
        val sent = File(s.dir(), job.id)
        assertTrue(File(sent, "photo_0.jpg").exists() && File(sent, "photo_1.jpg").exists())
        assertEquals("Лес", JSONObject(File(sent, "job.json").readText()).getString("title"))
    }

    @Test fun retriedJobIsPolledToReadyOpenedAndDeleted() {
        server()
        val id = serverJob()
        // Marks the job as failed in local storage, so the list shows the error text and a retry
        // button.
        Store(app).putJob(id) { put("title", "Сбой"); put("created", 1L); put("status", "error"); put("error", "нет связи") }
        launch()
        rule.onNodeWithText("нет связи").assertExists()
        rule.onNodeWithText("Повторить").performClick()
        assertEquals("running", vm.store.jobJson(id).getString("status"))
        // Polls in 500 ms clock steps until the job is ready, which requires its result, base
        // image and codes image to be present locally.
        until(500) { vm.jobs.single().status == "ready" }
        assertTrue(listOf("result.json", "base.jpg", "codes.png").all { File(vm.store.dir(id), it).exists() })
        rule.onNodeWithText("готова · готово").assertExists()
        rule.onNodeWithText("Сбой").performClick()
        until { vm.session?.id == id && vm.screen == Screen.Map(id) }

        rule.runOnUiThread { vm.go(Screen.Jobs) }
        rule.onNodeWithText("Удалить").performClick()
        rule.onNodeWithText("Удалить карту с телефона?").assertExists()
        // The list also has a "Удалить" button, so the one inside the dialog is picked by its
        // dialog ancestor.
        rule.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        assertFalse(File(app.filesDir, "jobs/$id").exists())
        assertTrue(vm.jobs.isEmpty())
    }

    @Test fun reviewLinkSendsEditsCopiesLinkAndShares() {
        val s = server(key = "k")
        val id = serverJob()
        Fixtures.readyJob(id)
        launch()
        openMap(id)
        rule.onNodeWithText("Ошибки").performClick()
        assertTrue(takeMessage().startsWith("Ссылка скопирована"))
        // The map button first uploads the current edits, and the server's copy shows the scale of
        // 10000.
        assertEquals(10000, JSONObject(File(s.dir(), "$id/edits.json").readText()).getJSONObject("state").getInt("scale"))
        val url = "http://127.0.0.1:${s.port()}/review/$id"
        assertEquals(url, clip())
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(url))
        // opened as a computer's browser opens it: the link alone, no key; the jobs keep the key
        assertTrue(URL(url).readText().contains("scale&quot;:10000"))
        assertEquals(401, (URL("http://127.0.0.1:${s.port()}/jobs/$id").openConnection() as HttpURLConnection).responseCode)
    }

    @Test fun onPhoneJobIsUploadedOnceAndItsServerIdReused() {
        val s = server()
        // A job that exists only on the phone, with one photo, is uploaded the first time it is
        // shared.
        val dir = Fixtures.readyJob("off_1")
        Fixtures.jpeg(File(dir, "photo_0.jpg"))
        launch()
        openMap("off_1")
        rule.onNodeWithText("Ошибки").performClick()
        assertTrue(takeMessage().startsWith("Ссылка скопирована"))
        // The server id is stored in the local job, so a second share reuses it. The server folder
        // still holds exactly one job afterwards.
        val sid = vm.store.jobJson("off_1").getString("server_id")
        assertEquals(listOf(sid), s.dir().list()!!.toList())
        assertTrue(listOf("photo_0.jpg", "phone_result.json", "edits.json").all { File(s.dir(), "$sid/$it").exists() })
        rule.onNodeWithText("Ошибки").performClick()
        takeMessage()
        assertEquals(listOf(sid), s.dir().list()!!.toList())
        assertTrue(clip().endsWith("/review/$sid"))
    }

    @Test fun editsSavedAtOnceSentLaterAndFlaggedWhenServerDown() {
        val s = server()
        val id = serverJob()
        Fixtures.readyJob(id)
        launch()
        openMap(id)
        val remote = File(s.dir(), "$id/edits.json")
        // 0 until the first send arrives
        fun remoteScale() = runCatching { JSONObject(remote.readText()).getJSONObject("state").optInt("scale") }.getOrDefault(0)
        fun scale(v: Int) = rule.runOnUiThread { vm.edit("scale", v) { it.copy(scale = v) } }
        scale(5000)
        // An edit is written to the local folder and the log at once, before anything is sent.
        assertEquals(5000, JSONObject(File(vm.store.dir(id), "edits.json").readText()).getInt("scale"))
        assertEquals("scale", JSONArray(File(vm.store.dir(id), "log.json").readText()).getJSONObject(0).getString("action"))
        // Sending is not immediate, so the clock is moved before waiting for the server's copy.
        advance(4000)
        until { remoteScale() == 5000 }
        scale(6000)
        // Leaving the map sends the edit without moving the clock.
        rule.onNodeWithText("‹ Назад").performClick()
        until { remoteScale() == 6000 }

        // With the server stopped, the next send fails, and the session flags its edits as unsent.
        s.stop()
        openMap(id)
        scale(7000)
        advance(4000)
        until { vm.session!!.unsent }
        rule.onNodeWithText("правки не отправлены, повторю позже").assertExists()
    }

    @Test fun updateBannerDownloadsAndInstalls() {
        // A 300 KB pattern that is not all zeros, so the byte comparison below means something.
        val bytes = ByteArray(300_000) { (it * 31).toByte() }
        val apk = File(app.cacheDir, "new.apk").apply { writeBytes(bytes) }
        server(apk, 9)
        launch()
        until { vm.update != null }
        rule.onNodeWithText("Доступна версия 0.9").assertExists()
        val pm = shadowOf(app.packageManager)
        // Without permission to install packages, the update button leads to the settings screen
        // for this package.
        pm.setCanRequestPackageInstalls(false)
        rule.onNodeWithText("Обновить").performClick()
        assertTrue(takeMessage().startsWith("Разрешите установку"))
        val perm = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:com.telnenix.app", perm.action to perm.dataString)

        pm.setCanRequestPackageInstalls(true)
        rule.onNodeWithText("Обновить").performClick()
        until { vm.updateProgress == null }
        assertEquals(null, vm.message)
        // With permission, the download finishes, and an install view with the package-archive
        // type goes to the app's file provider.
        assertTrue(Updater.apkFile(app).readBytes().contentEquals(bytes))
        val inst = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, inst.action)
        assertEquals("application/vnd.android.package-archive", inst.type)
        assertEquals("com.telnenix.app.files", inst.data!!.authority)
        val seen = mutableListOf<Float>()
        runBlocking { vm.api.downloadUrl(vm.update!!.url, File(app.cacheDir, "again.apk")) { seen += it } }
        // Progress reports rise steadily and end at exactly 1.
        assertTrue(seen.size > 2 && seen.last() == 1f && seen == seen.sorted())
        rule.onNodeWithText("Позже").performClick()
        rule.onNodeWithText("Доступна версия 0.9").assertDoesNotExist()

        // A second server, created with no APK, makes the manual check report the installed
        // version as the latest.
        server()
        rule.onNodeWithText("Настройки").performClick()
        rule.onNodeWithText("Проверить обновления").performClick()
        assertEquals("Установлена последняя версия (0.7.1)", takeMessage())
    }

    @Test fun doneJobFetchesOnlyMissingFilesAndStaysDoneUntilAllArrive() {
        val s = server()
        val id = serverJob()
        val later = serverJob()
        // Waits until the server has finished `later`, so its status changes on the first poll.
        rule.waitUntil(15_000) { runBlocking { Api(app).status(later).getString("status") == "done" } }
        val codes = File(s.dir(), "$id/codes.png")
        val hidden = File(s.dir(), "$id/codes.bak")
        // Hides one result file on the server, leaving the job's set of files incomplete.
        codes.renameTo(hidden)
        val store = Store(app)
        store.putJob(id) { put("title", "x"); put("created", 2L); put("status", "done") }
        // polled after id in the same pass: once its status moves, id's attempt is over
        store.putJob(later) { put("title", "y"); put("created", 1L); put("status", "queued") }
        val mine = JSONObject(File(s.dir(), "$id/result.json").readText()).put("scale", 5000).toString()
        File(store.dir(id), "result.json").writeText(mine)
        launch()
        until(500) { store.jobJson(later).getString("status") != "queued" }
        // With codes.png missing, the job stays "done": the base image is fetched and the absent
        // file is not.
        assertEquals("done", store.jobJson(id).getString("status"))
        assertTrue(File(store.dir(id), "base.jpg").exists() && !File(store.dir(id), "codes.png").exists())
        hidden.renameTo(codes)
        // When the file appears again, the next poll fetches it and the job becomes ready.
        until(500) { store.jobJson(id).getString("status") == "ready" }
        assertTrue(File(store.dir(id), "codes.png").exists())
        // The local result.json, changed here to scale 5000, is never downloaded again.
        assertEquals(mine, File(store.dir(id), "result.json").readText())
    }
}
