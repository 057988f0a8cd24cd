/*
 * Keeps each job as a folder under filesDir/jobs holding job.json metadata, result files,
 * edits.json and log.json. Callers create or change jobs through putJob, read them back with jobs
 * or jobJson, and load results and edits once hasResult is true. Every per-job accessor goes
 * through dir, which creates the folder.
 */
package com.telnenix.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** On-device library: one folder per job under filesDir/jobs/<id>/. */
class Store(ctx: Context) {
    private val root = File(ctx.filesDir, "jobs").apply { mkdirs() }
    /** Folder for saved photos. */
    val photos = File(ctx.filesDir, "photos").apply { mkdirs() }
    /**
     * Creates the folder as a side effect, so reading an unknown id leaves an empty folder, which
     * jobs skips because it has no job.json.
     */
    fun dir(id: String) = File(root, id).apply { mkdirs() }

    data class Job(val id: String, val title: String, val created: Long, val status: String, val stage: String?, val error: String?)

    /**
     * A missing status reads as "queued", and an empty stage or error becomes null; newest created
     * first.
     */
    fun jobs(): List<Job> = (root.listFiles() ?: emptyArray()).mapNotNull { d ->
        val f = File(d, "job.json"); if (!f.exists()) return@mapNotNull null
        val j = JSONObject(f.readText())
        Job(d.name, j.optString("title", d.name), j.optLong("created"),
            j.optString("status", "queued"), j.optString("stage").ifEmpty { null }, j.optString("error").ifEmpty { null })
    }.sortedByDescending { it.created }

    fun putJob(id: String, update: JSONObject.() -> Unit) {
        val f = File(dir(id), "job.json")
        val j = if (f.exists()) JSONObject(f.readText()) else JSONObject()
        // Read-modify-write: the updated object goes to a .tmp sibling, which is renamed onto
        // job.json.
        update(j); File(f.path + ".tmp").apply { writeText(j.toString()) }.renameTo(f)
    }
    fun delete(id: String) = File(root, id).deleteRecursively()
    fun jobJson(id: String) = File(dir(id), "job.json").let { if (it.exists()) JSONObject(it.readText()) else JSONObject() }
    /**
     * True only when all three output files exist.
     */
    fun hasResult(id: String) = listOf("result.json", "base.jpg", "codes.png").all { File(dir(id), it).exists() }

    /** The parsed result.json of a job. */
    fun result(id: String) = MapResult(JSONObject(File(dir(id), "result.json").readText()))
    fun edits(id: String, r: MapResult): EditState? = File(dir(id), "edits.json").let {
        if (it.exists()) EditState.fromJson(JSONObject(it.readText()), r) else null
    }
    fun log(id: String): JSONArray = File(dir(id), "log.json").let { if (it.exists()) JSONArray(it.readText()) else JSONArray() }
    fun saveEdits(id: String, st: EditState, log: JSONArray) {
        File(dir(id), "edits.json").writeText(st.toJson().toString())
        File(dir(id), "log.json").writeText(log.toString())
    }
}
