/*
 * Loads the saved settings, checks that a folder is chosen and still readable, then summarises it
 * locally without contacting the server. Each failed check becomes a failed Result carrying its
 * message.
 */
package com.sollavan.loopcoach.companion

internal suspend fun MainActivity.runFolderScan(): Result<String> = runCatching {
    val config = CompanionConfig.load(this)
    require(config.folderUri != null) { "AAPS folder is not selected." }
    // A saved folder can still lack read access, so the user is asked to choose it again.
    require(CompanionConfig.hasFolderReadAccess(this, config.folderUri)) { "AAPS folder permission missing. Choose the AAPS folder again." }
    UploadRepository(this).scanFolder(config)
}
