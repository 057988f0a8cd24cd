package com.telnenix.app

import android.app.Application

import androidx.lifecycle.viewModelScope

import java.io.File

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Офлайн-распознавание через [Offline.run].
 *
 * При смене стадии пишет её в задание ("stage") и обновляет список jobs в UI.
 */
class RecognizeOfflineRun(
    private val ctx: Application,
    private val keep: List<File>,
    private val vm: Vm,
    private val id: String,
    private val p: Offline.Paper,
    private val m: Offline.Model,
) {
    private var last: String? = null

    suspend fun run(): JSONObject = Offline.run(ctx, keep, vm.store.dir(id), p, m) { stage ->
        onStage(stage)
    }

    private fun onStage(stage: String) {
        // A repeated stage is skipped. last keeps its value across callbacks, so each change is
        // written once.
        if (stage == last) return
        last = stage
        vm.store.putJob(id) { put("stage", stage) }
        // The refresh is launched and not awaited.
        vm.viewModelScope.launch { RecognizeOfflineJobsRefresh(vm).run() }
    }
}
