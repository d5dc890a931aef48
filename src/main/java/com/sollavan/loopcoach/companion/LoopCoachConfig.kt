/*
 * Stores connection settings plus an optional folder URI, with two readiness checks.
 */
package com.sollavan.loopcoach.companion

data class LoopCoachConfig(
    val serverUrl: String,
    val patientId: String,
    val patientDisplayName: String,
    val token: String,
    val folderUri: String?,
) {
    /**
     * Needs non-blank URL, patient id and token and a non-null folder URI; a blank URI still
     * passes.
     */
    val isReady: Boolean get() = serverUrl.isNotBlank() && patientId.isNotBlank() &&
        token.isNotBlank() && folderUri != null
    /**
     * Ignores folderUri and patientDisplayName, so this can be true before a folder is chosen.
     */
    val canPing: Boolean get() = serverUrl.isNotBlank() && patientId.isNotBlank() && token.isNotBlank()
}
