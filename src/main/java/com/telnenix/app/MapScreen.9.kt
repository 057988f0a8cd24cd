package com.telnenix.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * Edits go to the map's own speeds when the session has them, otherwise to the global speeds. The
 * rename dialog below is drawn beside the speeds dialog, not inside it.
 */
@Composable
private fun SpeedsDialog(vm: Vm, close: () -> Unit) {
    val profileState = remember { mutableStateOf<SpeedProfile?>(null) }
    val session = vm.session
    val current = session?.state?.speeds
    val isMap = current != null
    val speeds = vm.speedsFor(session)

    fun put(s: Speeds) {
        if (isMap) vm.setMapSpeeds(s) else vm.updateSpeeds(s)
    }

    Dialog(onDismissRequest = close) {
        Surface(shape = MaterialTheme.shapes.large) {
            Column(Modifier.padding(20.dp)) {
                Text("Speeds: ${if (isMap) "map" else "global"}", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(10.dp))
                Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                    vm.profiles.list.forEach { profile ->
                        val name = profile.name
                        AssistChip(
                            modifier = Modifier.pointerInput(profile) {
                                // A tap applies the profile and a long press opens the rename
                                // dialog. The gesture detector is keyed on the profile, so it
                                // restarts when that profile changes.
                                detectTapGestures(
                                    onTap = { vm.applyProfile(profile) },
                                    onLongPress = { profileState.value = profile },
                                )
                            },
                            onClick = { vm.applyProfile(profile) },
                            label = { Text(name, maxLines = 1) },
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // A saved profile always has the timeline stepper turned off, whatever the
                    // current setting.
                    TextButton(onClick = {
                        vm.saveSpeedProfile(speeds.copy(filmstripEnabled = false), "Saved speeds")
                    }) { Text("Save") }
                    // If the clipboard is empty or importSpeeds returns null, the speeds stay as
                    // they are.
                    TextButton(onClick = {
                        val imported = importSpeeds(vm.clipboard.getText()?.text, speeds)
                        if (imported != null) put(imported)
                    }) { Text("Import") }
                    TextButton(onClick = {
                        vm.clipboard.setText(AnnotatedString(exportSpeeds(speeds)))
                    }) { Text("Export") }
                }
                Spacer(Modifier.height(12.dp))
                FieldGrid {
                    NumberField("Auto stops (s)", speeds.autoStops, 1.0) { put(speeds.copy(autoStops = it)) }
                    NumberField("Step (s)", speeds.autoStep, 1.0) { put(speeds.copy(autoStep = it)) }
                    // The value is truncated, so 2.7 is stored as 2.
                    NumberField("Points/stop", speeds.autoPtsPerStop, 1.0) { put(speeds.copy(autoPtsPerStop = it.toInt())) }
                    NumberField("Direction (s)", speeds.autoStopsDirection, 1.0) { put(speeds.copy(autoStopsDirection = it)) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(speeds.filmstripEnabled, onCheckedChange = { put(speeds.copy(filmstripEnabled = it)) })
                    Text("Timeline points/sec", modifier = Modifier.weight(1f))
                    // There are three states: a points-per-second rate, a fixed time in seconds
                    // when it is above 0, or "auto".
                    if (speeds.filmstripEnabled) {
                        NumberStepper(speeds.filmstripF, 1.0, 0.01) {
                            // A rate of exactly 0 stays 0. The stepper only changes a rate that is
                            // already non-zero.
                            put(speeds.copy(filmstripPtsPs = if (speeds.filmstripPtsPs != 0.0) it else 0.0))
                        }
                    } else if (speeds.filmstripTimeSec > 0) {
                        NumberStepper(speeds.filmstripTimeSec.toDouble(), 1.0, 0.5) {
                            // Stepping 1.0 down by 0.5 gives 0.5, which truncates to 0. The row
                            // then shows "auto".
                            put(speeds.copy(filmstripTimeSec = it.toInt().coerceAtLeast(0)))
                        }
                    } else {
                        Text("auto")
                    }
                }
                Text("Adjust the time coordinate to check the map at a point.")
                // The frame-lock option is shown only for canonical video, or when there is no
                // session.
                val canon = isCanonicalVideo(vm.entry, session?.catalog) || session == null
                if (canon) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            speeds.videostripEnabled,
                            onCheckedChange = { put(speeds.copy(videostripEnabled = it)) },
                        )
                        Text("One map point at a assigned frame", modifier = Modifier.weight(1f))
                        if (speeds.videostripEnabled) {
                            NumberStepper(speeds.videostripSample, 1.0, 1.0) {
                                // The sample is never below 1.
                                put(speeds.copy(videostripSample = it.toInt().coerceAtLeast(1)))
                            }
                        }
                    }
                    Text("One-to-one frame lock. Enforces full lock-step even while in motion or spin and maps Unity video frames to points.")
                }
                Row {
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = close) { Text("Close") }
                }
            }
        }
    }

    val editingProfile = profileState.value
    if (editingProfile != null) {
        val initialName = editingProfile.name
        // Keyed on the profile id, so long-pressing a different profile resets the field to that
        // profile's name.
        val nameState = remember(editingProfile.id) { mutableStateOf(initialName) }
        AlertDialog(
            onDismissRequest = { profileState.value = null },
            confirmButton = {
                TextButton(onClick = {
                    val profile = vm.profiles.list.find { it.id == editingProfile.id }
                    if (profile != null) {
                        // A blank name keeps the old name. If the profile is no longer in the
                        // list, nothing changes, but the dialog still closes.
                        vm.changeProfiles(vm.profiles.update(profile.copy(name = nameState.value.ifBlank { profile.name })))
                    }
                    profileState.value = null
                }) { Text("Done") }
            },
            title = { Text("Edit profile") },
            text = {
                OutlinedTextField(value = nameState.value, onValueChange = { nameState.value = it }, singleLine = true)
            },
        )
    }
}
