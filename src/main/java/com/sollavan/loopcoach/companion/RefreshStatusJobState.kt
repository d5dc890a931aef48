package com.sollavan.loopcoach.companion

/**
 * Same job summary the diagnostics report shows as its background job line.
 */
internal suspend fun MainActivity.refreshStatusJobState(): String = WorkScheduler.periodicWorkSummary(this)
