package com.telnenix.app

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Клиент сервера распознавания. Адрес ("server") и ключ ("key") читаются из настроек "app" при
 * каждом вызове, так что изменённые настройки действуют сразу.
 */
class Api(private val app: Context) {
    private val prefs get() = app.getSharedPreferences("app", Context.MODE_PRIVATE)

    /** Базовый адрес без завершающего слеша. */
    private val server: String
        get() = prefs.getString("server", "").orEmpty().trim().trimEnd('/')
            .ifEmpty { throw IOException("Адрес сервера не задан") }

    /** Новое задание: описание и снимки по порядку; возвращает id задания. */
    suspend fun createJob(photos: List<File>, job: JSONObject): String = postJob(photos, job, null)

    /** Выгрузить задание, распознанное на телефоне: снимки, описание и его result.json. */
    suspend fun uploadOffline(dir: File, photos: List<File>, meta: JSONObject): String =
        postJob(photos, meta, File(dir, "result.json"))

    /** {"status", "stage", "error"} задания. */
    suspend fun status(id: String): JSONObject = withContext(Dispatchers.IO) {
        JSONObject(check(open("$server/jobs/$id")).bufferedReader().use { it.readText() })
    }

    /** Скачать файл результата; при неудаче file не появляется. */
    suspend fun download(id: String, name: String, file: File) = withContext(Dispatchers.IO) {
        save(open("$server/jobs/$id/files/$name"), file) {}
    }

    /** Отправить правки карты (последние заменяют прежние). */
    suspend fun sendEdits(id: String, body: JSONObject) = withContext(Dispatchers.IO) {
        val c = open("$server/jobs/$id/edits", "POST")
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        check(c).close()
    }

    /** Страница разметки ошибок на сервере (для компьютера). */
    fun reviewUrl(id: String): String = "$server/review/$id"

    /** Последний выпуск приложения; null, если сервер его не раздаёт (404). */
    suspend fun latestApp(): AppUpdate? = withContext(Dispatchers.IO) {
        val c = open("$server/app/latest")
        if (c.responseCode == 404) {
            c.disconnect()
            return@withContext null
        }
        val j = JSONObject(check(c).bufferedReader().use { it.readText() })
        AppUpdate(j.getInt("versionCode"), j.optString("versionName"), j.optString("notes"),
            j.getString("url"), j.optLong("size"))
    }

    /** Скачать по полному адресу с прогрессом 0..1 (по Content-Length). */
    suspend fun downloadUrl(url: String, file: File, progress: (Float) -> Unit) =
        withContext(Dispatchers.IO) { save(open(url), file, progress) }

    /** POST {server}/jobs multipart: "job", затем "photo" по порядку и, если есть, "result". */
    private suspend fun postJob(photos: List<File>, job: JSONObject, result: File?): String =
        withContext(Dispatchers.IO) {
            val b = "----telnenix" + System.nanoTime()
            val c = open("$server/jobs", "POST")
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$b")
            // Chunked, so the photos are streamed rather than buffered in memory.
            c.setChunkedStreamingMode(64 * 1024)
            c.outputStream.buffered().use { out ->
                fun part(name: String, type: String, fileName: String?, write: () -> Unit) {
                    val fn = if (fileName == null) "" else "; filename=\"$fileName\""
                    out.write(("--$b\r\nContent-Disposition: form-data; name=\"$name\"$fn\r\n" +
                        "Content-Type: $type\r\n\r\n").toByteArray())
                    write()
                    out.write("\r\n".toByteArray())
                }
                part("job", "application/json; charset=utf-8", null) { out.write(job.toString().toByteArray()) }
                for (f in photos) part("photo", "image/jpeg", f.name) { f.inputStream().use { it.copyTo(out) } }
                if (result != null) {
                    part("result", "application/json", result.name) { result.inputStream().use { it.copyTo(out) } }
                }
                out.write("--$b--\r\n".toByteArray())
            }
            JSONObject(check(c).bufferedReader().use { it.readText() }).getString("id")
        }

    /** Соединение с ключом и короткими тайм-аутами. */
    private fun open(url: String, method: String = "GET"): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 60_000
            doOutput = method == "POST"
            setRequestProperty("X-Key", prefs.getString("key", "").orEmpty())
        }

    /** Тело ответа 2xx; иначе IOException с кодом ответа. */
    private fun check(c: HttpURLConnection): InputStream {
        val code = c.responseCode
        if (code !in 200..299) {
            val msg = "HTTP $code ${c.responseMessage.orEmpty()}".trim()
            c.disconnect()
            throw IOException(msg)
        }
        return c.inputStream
    }

    /** Тело ответа во временный файл рядом с file, затем переименование. */
    private fun save(c: HttpURLConnection, file: File, progress: (Float) -> Unit) {
        val tmp = File(file.path + ".part")
        try {
            val input = check(c)
            val total = c.contentLengthLong
            var done = 0L
            var shown = -1
            input.use { inp ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Reported on whole percents only, so the caller's state isn't flooded.
                        val pct = if (total > 0) (done * 100 / total).toInt() else -1
                        if (pct > shown) { shown = pct; progress(pct / 100f) }
                    }
                }
            }
            if (total > 0 && done != total) throw IOException("Загрузка оборвалась: $done из $total байт")
            if (!tmp.renameTo(file)) throw IOException("Не удалось сохранить ${file.name}")
        } finally {
            tmp.delete()
        }
    }
}
