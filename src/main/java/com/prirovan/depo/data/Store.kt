/*
 * Persists AppState as JSON in app storage, keeping a .bak copy of the previous file and daily
 * copies in a backup folder; load must run before save or backups, since it sets both lateinit
 * paths.
 */
package com.prirovan.depo.data

import android.content.Context
import java.io.File

object Store {
    private lateinit var file: File
    private lateinit var dir: File

    fun load(c: Context): AppState {
        file = File(c.filesDir, "depo.json")
        dir = File(c.filesDir, "yedek").apply { mkdirs() }
        // Falls back to the .bak file, then to an empty AppState, when reading or decoding fails.
        return runCatching { JSON.decodeFromString<AppState>(file.readText()) }.getOrNull()
            ?: runCatching { JSON.decodeFromString<AppState>(File(file.path + ".bak").readText()) }.getOrNull()
            ?: AppState()
    }

    fun save(s: AppState) {
        val txt = JSON.encodeToString(AppState.serializer(), s)
        // atomık yaz
        val tmp = File(file.path + ".tmp")
        tmp.writeText(txt)
        if (file.exists()) file.copyTo(File(file.path + ".bak"), overwrite = true)
        tmp.renameTo(file)
        // günlük yedek (son 30 dosyayı tutar)
        File(dir, "depo-${today()}.json").also { runCatching { it.writeText(txt) } }
        // Deletes every backup after the first 30 in descending name order.
        dir.listFiles()?.sortedByDescending { it.name }?.drop(30)?.forEach { it.delete() }
    }

    fun backups(): List<File> = dir.listFiles()?.sortedByDescending { it.name } ?: emptyList()
}
