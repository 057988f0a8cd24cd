package com.telnenix.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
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
    @get:Rule(order = 0) val fresh = Fixtures.freshViewModels
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[Vm::class.java]
    // The Vm's own Application: lifecycle's AndroidViewModelFactory keeps the first test's one.
    private val app get() = vm.getApplication<Application>()

    private fun waitText(t: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun listNewestFirstAndMessage() {
        val store = Store(app)
        store.putJob("a") { put("title", "Старая"); put("created", 1000L); put("status", "ready") }
        store.putJob("b") { put("title", "Новая"); put("created", 2000L); put("status", "error"); put("error", "сбой") }
        rule.runOnUiThread { vm.go(Screen.Jobs) }
        val top = { t: String -> rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Новая") < top("Старая"))
        rule.onNodeWithText("сбой").assertExists()
        rule.onNodeWithText("Повторить").assertExists()
        rule.runOnUiThread { vm.message = "Проверка" }
        rule.onNodeWithText("Проверка").assertExists()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Проверка").assertDoesNotExist()
        assertEquals(null, vm.message)
    }

    @Test fun newMapGalleryPhotoAndFailedSend() {
        rule.onNodeWithText("Новая карта").performClick()
        rule.onNodeWithText("Отправить").assertIsNotEnabled()
        val src = File(rule.activity.cacheDir, "map.jpg").apply { writeBytes(ByteArray(100) { 1 }) }
        rule.onNodeWithText("Выбрать из галереи").performClick()
        val shadow = shadowOf(rule.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(src)))
        rule.onNodeWithText("Сделать второй снимок?").assertExists()
        rule.onNodeWithText("Снять второй").performClick()
        val shot = shadow.nextStartedActivityForResult.intent
        val out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        File(vm.store.photos, out.lastPathSegment!!).writeBytes(ByteArray(100) { 2 }) // the "camera"
        shadow.receiveResult(shot, Activity.RESULT_OK, null)
        rule.onAllNodesWithText("Убрать").assertCountEquals(2)
        rule.onNodeWithText("Выбрать из галереи").assertIsNotEnabled()
        rule.onNodeWithText("Отправить").performClick()
        waitText("Не удалось отправить")
        assertEquals(2, vm.photos.size)
    }

    @Test fun settingsPersist() {
        rule.onNodeWithText("Настройки").performClick()
        rule.onNodeWithText("Адрес сервера").performTextReplacement("http://127.0.0.1:1")
        rule.onNodeWithText("Ключ доступа").performTextReplacement("k1")
        rule.onNodeWithText("Соседей").performTextReplacement("7")
        rule.onNodeWithText("Сохранить и проверить связь").performClick()
        val prefs = app.getSharedPreferences("app", 0)
        assertEquals("http://127.0.0.1:1", prefs.getString("server", null))
        assertEquals("k1", prefs.getString("key", null))
        assertEquals(7, RogaineSettings.load(app).neighbours)
        waitText("Не удалось проверить обновления")
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("‹ Назад").performClick()
        rule.onNodeWithText("Настройки").performClick()
        rule.onNodeWithText("k1").assertExists()
    }

    @Test fun updateBanner() {
        rule.runOnUiThread { vm.update = AppUpdate(9, "0.8.0", "Исправления", "http://x/a.apk", 1) }
        rule.onNodeWithText("Доступна версия 0.8.0").assertExists()
        rule.onNodeWithText("Обновить").assertExists()
        rule.onNodeWithText("Позже").performClick()
        rule.onNodeWithText("Доступна версия 0.8.0").assertDoesNotExist()
    }
}
