/*
 * Carries a file count, the newest file's name and time text, and a summary string.
 */
package com.sollavan.loopcoach.companion

data class AapsScanDiagnostics(
    val count: Int,
    val newestName: String?,
    val newestModified: String?,
    val summary: String,
)
