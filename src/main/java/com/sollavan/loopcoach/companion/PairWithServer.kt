/*
 * Pairs through a new UploadRepository; any thrown exception becomes a failed Result.
 */
package com.sollavan.loopcoach.companion

internal suspend fun MainActivity.pairWithServer(serverUrl: String, pairingCode: String): Result<CompanionPairingResult> =
    runCatching { UploadRepository(this).pair(serverUrl, pairingCode) }
