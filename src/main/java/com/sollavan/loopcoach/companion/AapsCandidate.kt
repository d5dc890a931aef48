/*
 * Describes one export file found in the chosen folder and picks the content type used to upload
 * it.
 */
package com.sollavan.loopcoach.companion

import android.net.Uri

data class AapsCandidate(
    val uri: Uri,
    val name: String,
    val lastModified: Long,
) {
    /**
     * The suffix check ignores case, and any other name falls back to JSON.
     */
    val uploadContentType: String
        get() = when {
            name.lowercase().endsWith(".csv") -> "text/csv"
            name.lowercase().endsWith(".zip") -> "application/zip"
            else -> "application/json"
        }
}
