/*
 * Assembles the plain-text diagnostics report that the copy action puts on the clipboard, one
 * labelled line per setting, then the status sections. Settings come from the passed config.
 * Folder label, folder access, status summary and last status come from CompanionConfig, and the
 * job summary comes from WorkScheduler. The health section is whatever text the caller passes in,
 * so this function never queries health data itself.
 */
package com.sollavan.loopcoach.companion

/**
 * The background job summary is read once and reused for both the job line and the status summary.
 */
internal suspend fun MainActivity.buildDiagnostics(config: LoopCoachConfig, healthSummary: String): String {
    val workState = WorkScheduler.periodicWorkSummary(this)
    return buildString {
        appendLine("LoopCoach Companion diagnostics")
        appendLine("App: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        // A blank server URL or patient ID prints "missing", so an empty setting shows up in the
        // report instead of as an empty value.
        appendLine("Server: ${config.serverUrl.ifBlank { "missing" }}")
        appendLine("Patient: ${config.patientId.ifBlank { "missing" }}")
        // Only whether a token is set is written, never its value.
        appendLine("Token: ${if (config.token.isBlank()) "missing" else "configured"}")
        appendLine("Folder: ${CompanionConfig.folderLabel(this@buildDiagnostics)}")
        appendLine("Folder access: ${CompanionConfig.folderAccessSummary(this@buildDiagnostics, config.folderUri)}")
        appendLine("Background job: $workState")
        // Scans only when a folder is saved; a thrown error or blank summary drops this line
        // instead of failing the report.
        runCatching { config.folderUri?.let { UploadRepository(this@buildDiagnostics).localScanSummary(config.copy(folderUri = it)) } }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { appendLine("Scan: $it") }
        appendLine()
        appendLine(CompanionConfig.statusSummary(this@buildDiagnostics, workState))
        appendLine()
        appendLine("Last status: ${CompanionConfig.lastStatus(this@buildDiagnostics)}")
        appendLine()
        // The health text goes in last and unchanged, after a blank separator line.
        appendLine(healthSummary)
    }
}
