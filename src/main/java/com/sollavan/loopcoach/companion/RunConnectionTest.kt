/*
 * Loads the saved settings and pings in the default "test" mode, returning the server's message or
 * a failed Result.
 */
package com.sollavan.loopcoach.companion

internal suspend fun MainActivity.runConnectionTest(): Result<String> = runCatching {
    val config = CompanionConfig.load(this)
    // Missing settings fail here with this message before any request is sent.
    require(config.canPing) { "URL, patient ID and token are required." }
    UploadRepository(this).ping(config)
}
