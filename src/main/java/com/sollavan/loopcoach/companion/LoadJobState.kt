/*
 * Returns WorkScheduler's periodic work summary text, computed for this activity.
 */
package com.sollavan.loopcoach.companion

internal suspend fun MainActivity.loadJobState(): String = WorkScheduler.periodicWorkSummary(this)
