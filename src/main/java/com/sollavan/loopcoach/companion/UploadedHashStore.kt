/*
 * Keeps one boolean per uploaded file in private SharedPreferences. contains and markUploaded both
 * build their key through scopedKey, so a lookup matches only a mark made with the same server,
 * patient, folder, file name and hash.
 */
package com.sollavan.loopcoach.companion

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

/**
 * Remembers locally which file hashes were already uploaded.
 */
class UploadedHashStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("loopcoach_uploaded_hashes", Context.MODE_PRIVATE)

    fun contains(config: LoopCoachConfig, fileName: String, fileHash: String): Boolean {
        return prefs.getBoolean(scopedKey(config, fileName, fileHash), false)
    }

    fun markUploaded(config: LoopCoachConfig, fileName: String, fileHash: String) {
        prefs.edit()
            .putBoolean(scopedKey(config, fileName, fileHash), true)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    private fun scopedKey(config: LoopCoachConfig, fileName: String, fileHash: String): String {
        // Keep the duplicate-upload memory scoped to the exact LoopCoach server, patient
        // and AAPS folder.
        val scope = listOf(
            config.serverUrl.trim().trimEnd('/').lowercase(),
            config.patientId.trim(),
            config.folderUri.orEmpty(),
            fileName,
            fileHash
        ).joinToString("|")
        return "v3:" + sha256(scope)
    }

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, so every key is "v3:" plus
        // 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
