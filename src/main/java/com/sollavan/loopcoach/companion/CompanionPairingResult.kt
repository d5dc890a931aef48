/*
 * Holds the server URL, patient id, display name and token, with no folder URI.
 */
package com.sollavan.loopcoach.companion

data class CompanionPairingResult(
    val serverUrl: String,
    val patientId: String,
    val patientDisplayName: String,
    val token: String,
)
