/*
 * Sends photos with device details as one job, saves the returned task id as queued, then discards
 * the photos.
 */
package com.telnenix.app

import android.os.Build
import org.json.JSONObject

// Отправляет снимки, регистрирует задачу и удаляет съёмку.
suspend fun Vm.upload(title: String) {
    try {
        val job = JSONObject()
            .put("app", "0.7.1")
            .put("device", Build.MODEL)
            .put("android", Build.VERSION.RELEASE)
            .put("title", title)
            .put("photos", photos.size)
        val taskId = api.createJob(photos.toList(), job)
        store.putJob(taskId) {
            // A blank title falls back to the task id.
            put("title", title.ifBlank { taskId })
            put("created", System.currentTimeMillis())
            put("status", "queued")
        }
        photos.forEach { it.delete() }
        photos.clear()
        go(Screen.Jobs)
    } catch (e: Exception) {
        message = "Не удалось отправить: ${e.message}"
    } finally {
        // Runs on success and failure alike, so uploading always resets.
        uploading = false
    }
}
