/*
 * Builds the Compose interface over one Vm. App shows the screen named by vm.screen, the update
 * banner and any vm.message as a dialog. Each screen reads Vm state and calls Vm methods; none
 * keeps app data of its own beyond text fields and dialog flags. The settings screen writes
 * "server" and "key" to the same "app" preferences that Api reads on every request, so saved
 * values apply to the next call. benchAll runs one offline recognition per network and waits for
 * each to finish before starting the next.
 */
package com.telnenix.app

import android.app.Application
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Корень интерфейса: текущий экран, баннер обновления и сообщение. */
@Composable
fun App(vm: Vm) {
    // Системная «Назад» с любого экрана, кроме списка, возвращает к списку карт.
    BackHandler(enabled = vm.screen != Screen.Jobs) { vm.go(Screen.Jobs) }
    // The banner sits above the screen. The screen column takes the remaining height through
    // weight(1f), so a banner pushes the screen down rather than overlapping it.
    Column(Modifier.fillMaxSize()) {
        val upd = vm.update
        // The banner shows only while an update is known and the user has not pressed «Позже»,
        // which sets updateLater.
        if (upd != null && !vm.updateLater) UpdateBanner(vm, upd)
        Column(Modifier.weight(1f)) {
            // Jobs, New and Settings are matched as values. Map is matched by type because it
            // carries a job id. MapScreen gets only vm, so it must find the id through vm.
            when (vm.screen) {
                Screen.Jobs -> JobsScreen(vm)
                Screen.New -> NewMapScreen(vm)
                Screen.Settings -> SettingsScreen(vm)
                is Screen.Map -> MapScreen(vm)
            }
        }
    }
    // The dialog sits outside the column, so it overlays any screen. Both OK and dismissing set
    // message to null, which removes the dialog; assigning a new text shows it again.
    vm.message?.let { text ->
        AlertDialog(
            onDismissRequest = { vm.message = null },
            confirmButton = { TextButton(onClick = { vm.message = null }) { Text("OK") } },
            text = { Text(text) },
        )
    }
}

/** Строка заголовка: «‹ Назад», название и кнопки экрана справа. */
@Composable
fun Header(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = AppLabels.noActions,
) {
    // Back button or spacer on the left, title in the middle, screen actions on the right.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Without onBack, an 8 dp spacer keeps the title off the screen edge.
        if (onBack != null) TextButton(onClick = onBack, content = AppLabels.backLabel)
        else Spacer(Modifier.width(8.dp))
        // weight(1f) gives the title all width left after the actions, so long titles are cut with
        // an ellipsis instead of pushing the buttons off screen.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        actions()
    }
}

@Composable
private fun UpdateBanner(vm: Vm, upd: AppUpdate) {
    Column(Modifier.fillMaxWidth().background(Color(0xFFE3F0FF)).padding(8.dp)) {
        Text("Доступна версия ${upd.versionName}", style = MaterialTheme.typography.titleSmall)
        if (upd.notes.isNotBlank()) Text(upd.notes, style = MaterialTheme.typography.bodySmall)
        // A non-null updateProgress means the download is under way. The bar then replaces the
        // buttons, so an install can't be started a second time.
        val progress = vm.updateProgress
        if (progress != null) {
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
        } else Row {
            Button(onClick = { vm.installUpdate() }, content = AppLabels.updateLabel)
            TextButton(onClick = { vm.updateLater = true }, content = AppLabels.laterLabel)
        }
    }
}

/**
 * Turns a server status code into a user-facing word; an unknown status is shown as is. "done"
 * reads as downloading because the result files still have to be fetched to the phone.
 */
private fun statusWord(status: String) = when (status) {
    "queued" -> "в очереди"
    "running" -> "распознаётся"
    "done" -> "скачивается"
    "ready" -> "готова"
    "error" -> "ошибка"
    else -> status
}

@Composable
private fun JobsScreen(vm: Vm) {
    // Id of the job waiting for delete confirmation. It is held with remember, not
    // rememberSaveable, so a pending confirmation is lost when the activity is recreated.
    var toDelete by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        Header("Карты", actions = {
            Button(onClick = { vm.go(Screen.New) }, content = AppLabels.newMapLabel)
            TextButton(onClick = { vm.go(Screen.Settings) }, content = AppLabels.settingsLabel)
        })
        // The count of recognitions running on the phone. The line disappears when it drops to 0.
        if (vm.offlineRunning > 0) Text("Распознаётся на телефоне: ${vm.offlineRunning}",
            Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.bodySmall)
        // The hint shows above an empty LazyColumn when there are no jobs.
        if (vm.jobs.isEmpty()) Text("Карт пока нет. Сфотографируйте карту: «Новая карта».",
            Modifier.padding(12.dp), color = Color.Gray)
        LazyColumn(Modifier.fillMaxSize()) {
            // Keying rows by job id keeps each row's state tied to its job when the list order
            // changes.
            items(vm.jobs, key = { it.id }) { job ->
                val ready = job.status == "ready"
                // Only jobs in status "ready" open the map; other rows ignore taps.
                Row(Modifier.fillMaxWidth().clickable(enabled = ready) { vm.go(Screen.Map(job.id)) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(job.title, style = MaterialTheme.typography.titleSmall)
                        // The stage, when present, is appended after a dot. For example, status
                        // "running" with stage "x" shows "распознаётся · x".
                        Text(statusWord(job.status) + (job.stage?.let { " · $it" } ?: ""),
                            style = MaterialTheme.typography.bodySmall,
                            color = if (ready) Color(0xFF00802A) else Color.Gray)
                        job.error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Color(0xFFB00000)) }
                    }
                    // Retry is offered only for failed jobs whose id does not start with "off_".
                    // That prefix marks jobs recognised on the phone, which benchAll also selects
                    // by.
                    if (job.status == "error" && !job.id.startsWith("off_")) TextButton(onClick = { vm.retryJob(job.id) }) { Text("Повторить") }
                    TextButton(onClick = { toDelete = job.id }, content = AppLabels.deleteLabel)
                }
                HorizontalDivider()
            }
        }
    }
    // Confirming calls deleteJob and then clears toDelete. Cancel and dismiss only clear it.
    toDelete?.let { id ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            confirmButton = {
                TextButton(onClick = { vm.deleteJob(id); toDelete = null }, content = AppLabels.deleteConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { toDelete = null }, content = AppLabels.cancelLabel) },
            title = AppLabels.deleteMapTitle,
            text = AppLabels.deleteMapText,
        )
    }
}

@Composable
private fun NewMapScreen(vm: Vm) {
    // The application context is needed to build the FileProvider URI for the camera.
    val ctx = vm.getApplication<Application>()
    var title by rememberSaveable { mutableStateOf("") }
    // Set only by added() when the first photo arrives; it drives the second-photo dialog.
    var askSecond by rememberSaveable { mutableStateOf(false) }
    // Путь файла, в который камера пишет снимок; переживает пересоздание активности.
    var shot by rememberSaveable { mutableStateOf<String?>(null) }
    // Вопрос о втором снимке — только когда появился первый.
    fun added(before: Int) { if (before == 0 && vm.photos.size == 1) askSecond = true }
    // TakePicture reports only success. The photo itself is the file whose path was saved in shot
    // before launch, and a missing path drops the result.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = shot?.let(::File)
        // The size is read before addPhoto, so added() can tell that exactly the first photo
        // appeared. If addPhoto refuses the file, the size stays the same and no dialog opens.
        if (ok && f != null) { val n = vm.photos.size; vm.addPhoto(f); added(n) }
    }
    // GetContent returns null when the picker is cancelled; nothing is imported then.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { val n = vm.photos.size; vm.importPhoto(uri); added(n) }
    }
    // The target file is created and its path stored before launching, so the result callback can
    // find it, even after the activity is recreated. The authority "<package>.files" must match
    // the FileProvider the app declares.
    fun takePhoto() {
        val f = vm.newPhotoFile()
        shot = f.path
        camera.launch(FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f))
    }
    Column(Modifier.fillMaxSize()) {
        Header("Новая карта", onBack = { vm.go(Screen.Jobs) })
        Column(Modifier.padding(horizontal = 12.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Снимите карту целиком, сверху, при ровном свете.", style = MaterialTheme.typography.bodySmall)
            // At most two photos. Both add buttons are disabled once two are present.
            val more = vm.photos.size < 2
            Row {
                Button(onClick = { takePhoto() }, enabled = more) { Text("Сфотографировать") }
                Spacer(Modifier.width(8.dp))
                OutlinedButton(onClick = { gallery.launch("image/*") }, enabled = more,
                    content = AppLabels.pickFromGalleryLabel)
            }
            // Lists the photos with their index from 1.
            vm.photos.forEachIndexed { i, f ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Снимок ${i + 1}: ${f.name}", Modifier.weight(1f))
                    // Removing a photo also deletes its file from disk, not only from the list.
                    TextButton(onClick = { vm.photos.remove(f); f.delete() }, content = AppLabels.removePhotoLabel)
                }
            }
            // The title may stay empty; vm.upload receives it unchanged.
            OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(),
                label = AppLabels.titleLabel, singleLine = true)
            // Disabled while uploading or with no photos. The label follows vm.offline, since
            // upload then recognises on the phone instead of sending.
            Button(onClick = { vm.upload(title) }, enabled = !vm.uploading && vm.photos.isNotEmpty()) {
                Text(if (vm.offline) "Распознать на телефоне" else "Отправить")
            }
            if (vm.uploading) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }
    // Offers another camera shot, a gallery pick or stopping at one photo. Each choice closes the
    // dialog first.
    if (askSecond) AlertDialog(
        onDismissRequest = { askSecond = false },
        confirmButton = {
            TextButton(onClick = { askSecond = false; takePhoto() }, content = AppLabels.takeSecondLabel)
        },
        dismissButton = {
            TextButton(onClick = { askSecond = false; gallery.launch("image/*") },
                content = AppLabels.fromGalleryLabel)
            TextButton(onClick = { askSecond = false }, content = AppLabels.oneIsEnoughLabel)
        },
        title = AppLabels.secondPhotoTitle,
        text = AppLabels.secondPhotoText,
    )
}

/**
 * Тест скорости: снимки последней карты, распознанной на телефоне, каждой доступной сетью.
 * Прогоны идут по одному: Offline держит одну сессию сети, а id задачи берётся из времени.
 */
private suspend fun benchAll(vm: Vm, models: List<Offline.Model>) {
    // Takes the first "off_" job in vm.jobs order, which the list shows newest first.
    val job = vm.jobs.firstOrNull { it.id.startsWith("off_") }
    // Only files named like photo_0.jpg count, ordered by FileNameComparator. A missing directory
    // gives null from listFiles, which becomes an empty list.
    val photos = job?.let { j ->
        vm.store.dir(j.id).listFiles().orEmpty()
            .filter { it.name.matches(Regex("photo_\\d+\\.jpg")) }.sortedWith(FileNameComparator)
    }.orEmpty()
    // With no photos or no available networks, a message is shown and nothing runs.
    if (photos.isEmpty() || models.isEmpty()) {
        vm.message = "Для теста нужна карта, распознанная на телефоне: распознайте её и повторите."
        return
    }
    // Every run uses the same photos and the current paper. The loop suspends until offlineRunning
    // is back at 0 before starting the next network.
    for (m in models) {
        vm.benchOffline(photos, m, vm.paper)
        snapshotFlow { vm.offlineRunning }.first { it == 0 }
    }
}

/** Числовое поле; onValue получает только разобранное неотрицательное число. */
@Composable
private fun NumField(label: String, value: Number, onValue: (Float) -> Unit) {
    // The text is set once from value, and ".0" is dropped so a float 2.0 shows as "2". Later
    // changes to value don't update the field.
    var text by remember { mutableStateOf(value.toString().removeSuffix(".0")) }
    OutlinedTextField(text, { t ->
            text = t
            // A comma works as the decimal point, so "1,5" gives 1.5. Text that is negative or
            // doesn't parse stays in the field but is not passed on.
            t.replace(',', '.').toFloatOrNull()?.takeIf { it >= 0f }?.let(onValue)
        }, Modifier.width(130.dp).padding(end = 6.dp), label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
}

@Composable
private fun SettingsScreen(vm: Vm) {
    // Те же настройки, что читает Api (через приложение Vm).
    val ctx = vm.getApplication<Application>()
    // The same "app" preferences that Api reads.
    val prefs = remember { ctx.getSharedPreferences("app", Context.MODE_PRIVATE) }
    // The server and key fields are edited locally and reach the preferences only on Save.
    var server by rememberSaveable { mutableStateOf(prefs.getString("server", "").orEmpty()) }
    var key by rememberSaveable { mutableStateOf(prefs.getString("key", "").orEmpty()) }
    // Only networks that Offline reports as available, computed once per entry to the screen.
    val models = remember { Offline.Model.entries.filter { Offline.available(ctx, it) } }
    // Applies change to the current settings and hands the copy to the Vm. Each field edit alters
    // one value and keeps the rest.
    fun rs(change: (RogaineSettings) -> RogaineSettings) =
        vm.changeRogaineSettings(change(vm.rogaineSettings))
    Column(Modifier.fillMaxSize()) {
        Header("Настройки", onBack = { vm.go(Screen.Jobs) })
        Column(Modifier.padding(horizontal = 12.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(),
                label = AppLabels.serverLabel, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
            OutlinedTextField(key, { key = it }, Modifier.fillMaxWidth(),
                label = AppLabels.keyLabel, singleLine = true)
            // Saves trimmed values, then checks for updates. That check is the connection test, so
            // a wrong key shows up as an HTTP error message.
            Button(onClick = {
                prefs.edit().putString("server", server.trim()).putString("key", key.trim()).apply()
                vm.checkUpdate(true)
            }, content = AppLabels.saveAndCheckLabel)
            // Checks with the stored settings and ignores unsaved field edits.
            TextButton(onClick = { vm.checkUpdate(true) }, content = AppLabels.checkUpdatesLabel)

            HorizontalDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Распознавать на телефоне (без сервера)", Modifier.weight(1f))
                // setOfflineOptions takes named arguments, so each control changes one option and
                // leaves the others.
                Switch(checked = vm.offline, onCheckedChange = { vm.setOfflineOptions(on = it) })
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Лист:", Modifier.align(Alignment.CenterVertically))
                // One chip per paper size, and the one equal to vm.paper is marked.
                for (p in Offline.Paper.entries) FilterChip(selected = vm.paper == p,
                    onClick = { vm.setOfflineOptions(p = p) }, label = { Text(p.title) })
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Сеть:", Modifier.align(Alignment.CenterVertically))
                for (m in models) FilterChip(selected = vm.offlineModel == m,
                    onClick = { vm.setOfflineOptions(m = m) }, label = { Text(m.title) })
            }
            // Launched in viewModelScope, so the bench is tied to the Vm rather than to this
            // screen.
            TextButton(onClick = { vm.viewModelScope.launch { benchAll(vm, models) } }) { Text("Тест скорости распознавания") }

            HorizontalDivider()
            Text("Рогейн: план маршрута", style = MaterialTheme.typography.titleSmall)
            val r = vm.rogaineSettings
            FlowRow {
                // Whole numbers only, at least 1. "0" becomes 1 and "2.7" becomes 2.
                NumField("Соседей", r.neighbours) { v -> rs { it.copy(neighbours = v.toInt().coerceAtLeast(1)) } }
                // The remaining fields take any non-negative float as entered.
                NumField("Усталость, %/ч", r.fatiguePctPerHour) { v -> rs { it.copy(fatiguePctPerHour = v) } }
                NumField("Запас, %", r.marginPct) { v -> rs { it.copy(marginPct = v) } }
                NumField("Разброс, %", r.spreadPct) { v -> rs { it.copy(spreadPct = v) } }
            }
        }
    }
}
