/*
 * Loads the saved settings, requires URL, patient ID and token, then pings with the "setup" mode.
 * Any failure becomes a failed Result.
 */
package com.sollavan.loopcoach.companion

internal suspend fun MainActivity.loadSetupCheckMessage(): Result<String> = runCatching {
    val config = CompanionConfig.load(this)
    require(config.canPing) { "URL, patient ID and token are required." }
    // Same ping as the connection test, tagged "setup" to mark a check-in.
    UploadRepository(this).ping(config, "setup")
}
