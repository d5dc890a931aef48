/*
 * Keeps the companion's connection settings and last-run status in encrypted shared preferences
 * and turns them into user-facing text. Every accessor goes through prefs, which builds a new
 * EncryptedSharedPreferences instance with an AES-256-GCM master key on each call. save and load
 * move settings into and out of a LoopCoachConfig. The mark functions record messages and
 * timestamps that statusSummary later joins into a multi-line report. The folder helpers check the
 * persisted read grant for the chosen tree URI and shorten it into a readable label.
 */
package com.sollavan.loopcoach.companion

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import java.text.DateFormat
import java.util.Date

object CompanionConfig {
    private const val PREFS_NAME = "loopcoach_companion"
    private const val SERVER_URL = "server_url"
    private const val PATIENT_ID = "patient_id"
    private const val PATIENT_DISPLAY_NAME = "patient_display_name"
    private const val TOKEN = "token"
    private const val FOLDER_URI = "folder_uri"
    private const val LAST_STATUS = "last_status"
    private const val LAST_SCAN = "last_scan"
    private const val LAST_SCAN_AT = "last_scan_at"
    private const val LAST_SUCCESS_AT = "last_success_at"
    private const val LAST_ERROR = "last_error"
    private const val BACKGROUND_ENABLED_AT = "background_enabled_at"

    /**
     * Keys are encrypted deterministically with AES-256-SIV so they can still be looked up by
     * name, and values use AES-256-GCM.
     */
    fun prefs(context: Context): SharedPreferences =
        EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    fun load(context: Context): LoopCoachConfig {
        val p = prefs(context)
        return LoopCoachConfig(
            serverUrl = p.getString(SERVER_URL, "https://companion-server.example") ?: "",
            patientId = p.getString(PATIENT_ID, "") ?: "",
            patientDisplayName = p.getString(PATIENT_DISPLAY_NAME, "") ?: "",
            token = p.getString(TOKEN, "") ?: "",
            folderUri = p.getString(FOLDER_URI, null),
        )
    }

    fun save(context: Context, serverUrl: String, patientId: String, patientDisplayName: String = "", token: String, folderUri: String?) {
        prefs(context).edit()
            .putString(SERVER_URL, serverUrl.trim().trimEnd('/'))
            .putString(PATIENT_ID, patientId.trim())
            .putString(PATIENT_DISPLAY_NAME, patientDisplayName.trim())
            .putString(TOKEN, token.trim())
            .putString(FOLDER_URI, folderUri)
            .apply()
    }

    fun folderLabel(context: Context): String {
        val folderUri = prefs(context).getString(FOLDER_URI, null)
        return folderUri?.let { "Selected: ${friendlyFolderLabel(it)}" } ?: "Not selected"
    }

    fun selectedFolderLabel(folderUri: String?): String? =
        folderUri?.let { friendlyFolderLabel(it) }

    fun hasFolderReadAccess(context: Context, folderUri: String?): Boolean {
        if (folderUri.isNullOrBlank()) return false
        // runCatching turns a parse failure into false instead of an exception.
        val target = runCatching { Uri.parse(folderUri) }.getOrNull() ?: return false
        // Access counts only if a persisted read grant exists for exactly this URI; a grant on a
        // different tree does not match.
        return context.contentResolver.persistedUriPermissions.any { perm ->
            perm.isReadPermission && perm.uri == target
        }
    }

    fun folderAccessSummary(context: Context, folderUri: String?): String {
        if (folderUri.isNullOrBlank()) return "not selected"
        return if (hasFolderReadAccess(context, folderUri)) "granted" else "missing - choose the AAPS folder again"
    }

    fun lastStatus(context: Context): String =
        prefs(context).getString(LAST_STATUS, "No upload yet.") ?: ""

    fun statusSummary(context: Context, backgroundJob: String? = null): String {
        val p = prefs(context)
        val config = load(context)
        val parts = mutableListOf<String>()
        // The first true branch wins, so a ready config is never reported as needing a folder.
        parts += when {
            config.isReady -> "Setup: ready"
            config.canPing -> "Setup: needs AAPS folder"
            else -> "Setup: incomplete"
        }
        parts += "Folder access: ${folderAccessSummary(context, config.folderUri)}"
        val bgEnabled = p.getLong(BACKGROUND_ENABLED_AT, 0L)
        // A zero timestamp means background was never marked, and the 30-minute wording is fixed
        // text rather than read from a schedule.
        parts += if (bgEnabled > 0L) "Background: every 30 minutes since ${formatTime(bgEnabled)}" else "Background: not enabled yet"
        if (backgroundJob != null) parts += "Job: $backgroundJob"
        val lastSuccess = p.getLong(LAST_SUCCESS_AT, 0L)
        parts += if (lastSuccess > 0L) "Last success: ${formatTime(lastSuccess)}" else "Last success: none"
        val lastScan = p.getString(LAST_SCAN, null)
        val lastScanAt = p.getLong(LAST_SCAN_AT, 0L)
        // The scan line is shown only when both the message and its time are present, since
        // markScan writes them together.
        parts += if (!lastScan.isNullOrBlank() && lastScanAt > 0L) "Last scan: ${formatTime(lastScanAt)} - $lastScan" else "Last scan: none"
        // This line appears only while LAST_ERROR is set, and markSuccess and markInfo clear it.
        p.getString(LAST_ERROR, null)?.let { parts += "Last error: $it" }
        return parts.joinToString("\n")
    }

    fun markScan(context: Context, message: String) {
        prefs(context).edit()
            .putString(LAST_SCAN, message)
            .putLong(LAST_SCAN_AT, System.currentTimeMillis())
            .apply()
    }

    fun markBackgroundEnabled(context: Context) {
        prefs(context).edit()
            .putLong(BACKGROUND_ENABLED_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * One edit updates the status, stamps the success time and drops any stored error.
     */
    fun markSuccess(context: Context, message: String) {
        prefs(context).edit()
            .putString(LAST_STATUS, message)
            .putLong(LAST_SUCCESS_AT, System.currentTimeMillis())
            .remove(LAST_ERROR)
            .apply()
    }

    /**
     * This works like markSuccess but leaves the last success time unchanged.
     */
    fun markInfo(context: Context, message: String) {
        prefs(context).edit()
            .putString(LAST_STATUS, message)
            .remove(LAST_ERROR)
            .apply()
    }

    /**
     * The message goes into both fields, and LAST_ERROR stays until markSuccess or markInfo
     * removes it.
     */
    fun markError(context: Context, message: String) {
        prefs(context).edit()
            .putString(LAST_STATUS, message)
            .putString(LAST_ERROR, message)
            .apply()
    }

    /**
     * Uses short date and time styles in the device's default locale and time zone.
     */
    private fun formatTime(epochMs: Long): String =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            .format(Date(epochMs))

    private fun friendlyFolderLabel(folderUri: String): String {
        // If parsing fails, the label is the last 80 characters of the raw string.
        val uri = runCatching { Uri.parse(folderUri) }.getOrNull() ?: return folderUri.takeLast(80)
        val decoded = uri.pathSegments.joinToString("/")
        // For example, path segments "tree" and "primary:Download/AAPS" join to
        // "tree/primary:Download/AAPS", then become "primary:Download/AAPS" and finally "Internal
        // storage/Download/AAPS".
        val tail = decoded.replace("tree/", "")
            .ifBlank { uri.path ?: "" }
            .ifBlank { folderUri }
            .replace("primary:", "Internal storage/")
        // A long label keeps only its last 120 characters, which is the most specific end of the
        // path.
        return tail.takeLast(120)
    }
}
