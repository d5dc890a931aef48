/*
 * Schedules UploadWorker through WorkManager, either once on demand or every 30 minutes under one
 * unique name, and reports the periodic job's states; both paths require a connected network.
 */
package com.sollavan.loopcoach.companion

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

object WorkScheduler {
    const val PERIODIC_WORK = "loopcoach-aaps-upload"
    const val RUN_MODE = "run_mode"

    /**
     * These requests are not unique, so repeated calls each enqueue a separate upload; runMode
     * travels as input data under RUN_MODE.
     */
    fun enqueueUploadNow(context: Context, runMode: String = "background") {
        WorkManager.getInstance(context).enqueue(
            OneTimeWorkRequestBuilder<UploadWorker>()
                .setConstraints(networkConstraints())
                .setInputData(workDataOf(RUN_MODE to runMode))
                .build()
        )
    }

    fun enablePeriodicUpload(context: Context) {
        // UPDATE keeps an existing job under PERIODIC_WORK and applies this request's settings to
        // it, rather than starting a second schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<UploadWorker>(30, TimeUnit.MINUTES)
                .setConstraints(networkConstraints())
                .build()
        )
    }

    private fun networkConstraints() = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /**
     * Blocks for up to two seconds; a timeout or any other failure yields "unknown", and no
     * recorded work yields "not scheduled".
     */
    fun periodicWorkSummary(context: Context): String = runCatching {
        WorkManager.getInstance(context)
            .getWorkInfosForUniqueWork(PERIODIC_WORK)
            .get(2, TimeUnit.SECONDS)
            .map { it.state.name.lowercase() }
            .ifEmpty { listOf("not scheduled") }
            .joinToString(", ")
    }.getOrDefault("unknown")
}
