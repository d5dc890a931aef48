package com.sollavan.loopcoach.companion

/**
 * Any failed check or upload failure ends up in a failed Result instead of being thrown.
 */
internal suspend fun uploadMessage(activity: MainActivity): Result<String> = runCatching {
    val config = CompanionConfig.load(activity)
    if (!config.isReady()) error("Settings incomplete.")
    if (!CompanionConfig.hasFolderReadAccess(activity, config.folderUri)) {
        error("AAPS folder permission missing. Choose the AAPS folder again.")
    }
    UploadRepository(activity).uploadNewest(config)
}
