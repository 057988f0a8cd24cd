/*
 * Robolectric Compose tests that drive MainActivity through its Vm. They cover list order and the
 * message dialog, the new-map photo flow with gallery and camera results fed through the shadow
 * activity, and the settings screen with persistence across recreation and the speed bench.
 * Fixtures.server provides the HTTP server and writes its address into the "app" preferences,
 * where the settings test reads it back.
 */
package com.telnenix.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppScreensTest {
    /**
     * Order 0 makes this rule wrap the activity rule, so it is in effect before MainActivity
     * starts.
     */
    @get:Rule(order = 0) val fresh = Fixtures.freshViewModels
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Looked up from the current activity each time, so after recreate() it returns the Vm the new
     * activity holds.
     */
    private val vm get() = ViewModelProvider(rule.activity)[Vm::class.java]
    private val app get() = vm.getApplication<Application>()

    private fun waitText(t: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun listNewestFirstAndMessage() {
        val store = Store(app)
        // The older job is stored first, so its lower position proves sorting by "created" rather
        // than insertion order.
        store.putJob("a") { put("title", "Старая"); put("created", 1000L); put("status", "ready") }
        store.putJob("b") { put("title", "Новая"); put("created", 2000L); put("status", "error"); put("error", "сбой") }
        rule.runOnUiThread { vm.go(Screen.Jobs) }
        // Compares the top edges of the two titles in root coordinates.
        val top = { t: String -> rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Новая") < top("Старая"))
        rule.onNodeWithText("сбой").assertExists()
        // The failed job's id has no "off_" prefix, so Retry is shown.
        rule.onNodeWithText("Повторить").assertExists()
        rule.runOnUiThread { vm.message = "Проверка" }
        rule.onNodeWithText("Проверка").assertExists()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Проверка").assertDoesNotExist()
        assertEquals(null, vm.message)
    }

    @Test fun newMapGalleryPhotoAndFailedSend() {
        rule.onNodeWithText("Новая карта").performClick()
        // Disabled while no photo is added.
        rule.onNodeWithText("Отправить").assertIsNotEnabled()
        val src = File(rule.activity.cacheDir, "map.jpg").apply { writeBytes(ByteArray(100) { 1 }) }
        rule.onNodeWithText("Выбрать из галереи").performClick()
        val shadow = shadowOf(rule.activity)
        // Answers the gallery intent with a file URI, as the picker would.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(src)))
        // The first photo triggers the second-photo question.
        rule.onNodeWithText("Сделать второй снимок?").assertExists()
        rule.onNodeWithText("Снять второй").performClick()
        val shot = shadow.nextStartedActivityForResult.intent
        // The camera output URI names a file in the photos folder. The test writes that file
        // itself and then reports success.
        val out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        File(vm.store.photos, out.lastPathSegment!!).writeBytes(ByteArray(100) { 2 }) // the "camera"
        shadow.receiveResult(shot, Activity.RESULT_OK, null)
        rule.onAllNodesWithText("Убрать").assertCountEquals(2)
        rule.onNodeWithText("Выбрать из галереи").assertIsNotEnabled()
        // No server has been started yet, so sending fails and the photos are kept.
        rule.onNodeWithText("Отправить").performClick()
        waitText("Не удалось отправить")
        rule.onNodeWithText("OK").performClick()
        assertEquals(2, vm.photos.size)
        rule.runOnUiThread { vm.addPhoto(Fixtures.jpeg(vm.newPhotoFile())) } // a third is refused
        assertEquals(2, vm.photos.size)
        rule.onAllNodesWithText("Убрать")[0].performClick()
        rule.onAllNodesWithText("Убрать").assertCountEquals(1)
        rule.runOnUiThread { vm.addPhoto(vm.newPhotoFile().apply { createNewFile() }) } // empty: refused
        assertEquals(1, vm.photos.size)
        // From here sends reach the local server.
        val server = Fixtures.server()
        rule.onNodeWithText("Отправить").performClick()
        rule.waitUntil(10_000) { vm.store.jobs().isNotEmpty() }
        server.stop()
        vm.store.jobs().single().let { assertEquals(it.id, it.title) } // an empty title falls back to the id
    }

    @Test fun settingsPersistCheckAndBench() {
        val server = Fixtures.server(key = "k1")
        val prefs = app.getSharedPreferences("app", 0)
        // The address is read, then the preferences are cleared, so the settings screen must enter
        // it again.
        val url = prefs.getString("server", null)!!
        prefs.edit().clear().commit()
        // An offline job with one photo for benchAll to use.
        val off = vm.store.dir("off_1")
        Fixtures.jpeg(File(off, "photo_0.jpg"), 600, 450)
        vm.store.putJob("off_1") { put("title", "снято"); put("created", 1L); put("status", "ready") }
        rule.runOnUiThread { vm.go(Screen.Jobs) }
        rule.onNodeWithText("Настройки").performClick()
        rule.onNodeWithText("Адрес сервера").performTextReplacement(url)
        rule.onNodeWithText("Ключ доступа").performTextReplacement("k2")
        rule.onNodeWithText("Соседей").performTextReplacement("7")
        rule.onNodeWithText("Сохранить и проверить связь").performClick()
        // The key k2 is refused, and the update check reports the 401.
        waitText("Не удалось проверить обновления: HTTP 401")
        rule.onNodeWithText("OK").performClick()
        // The key field now shows k2 and is edited back to k1.
        rule.onNodeWithText("k2").performTextReplacement("k1")
        rule.onNodeWithText("Сохранить и проверить связь").performClick()
        waitText("Установлена последняя версия")
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("A4").performClick()
        // Recreation checks that server, neighbours, paper and key were stored, not just held in
        // the old screen.
        rule.activityRule.scenario.recreate()
        assertEquals(url, prefs.getString("server", null))
        assertEquals(7, RogaineSettings.load(app).neighbours)
        assertEquals(Offline.Paper.A4, Vm(app).paper)
        rule.onNodeWithText("k1").assertExists()
        // one run per available network, one at a time
        rule.onNodeWithText("Тест скорости распознавания").performClick()
        // The loop pumps snapshot notifications and the main looper by hand so Vm state updates
        // during the wait. It records the largest offlineRunning seen.
        val end = System.currentTimeMillis() + 240_000
        var most = 0
        while (vm.store.jobs().size < 5 || vm.offlineRunning > 0) {
            check(System.currentTimeMillis() < end)
            most = maxOf(most, vm.offlineRunning)
            Thread.sleep(20); Snapshot.sendApplyNotifications(); shadowOf(Looper.getMainLooper()).idle()
        }
        server.stop()
        // A peak of 1 shows the runs never overlapped.
        assertEquals(1, most)
        // Bench jobs are titled "тест <network> A4", using the paper chosen above.
        assertEquals(Offline.Model.entries.map { "тест ${it.title} A4" }.toSet(),
            vm.store.jobs().filter { it.id != "off_1" }.map { it.title }.toSet())
    }
}
