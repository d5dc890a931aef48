/*
 * Loads the settings and refuses to go on unless they are ready and the folder is readable. Then
 * it sends the newest export, returning the repository's message, which includes the "already
 * uploaded" case.
 */
package com.sollavan.loopcoach.companion

/**
 * Any failed check or upload failure ends up in a failed Result instead of being thrown.
 */
internal suspend fun MainActivity.runUpload(): Result<String> = runCatching {
    val config = CompanionConfig.load(this)
    if (!config.isReady) error("Settings incomplete.")
    if (!CompanionConfig.hasFolderReadAccess(this, config.folderUri)) {
        error("AAPS folder permission missing. Choose the AAPS folder again.")
    }
    UploadRepository(this).uploadNewest(config)
}
