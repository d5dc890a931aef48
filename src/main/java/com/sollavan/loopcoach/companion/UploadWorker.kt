/*
 * Runs one upload attempt as a WorkManager coroutine job and maps the outcome to a WorkManager
 * Result. It checks setup, folder selection and folder read access before calling
 * UploadRepository.uploadNewest, and records success or error text through CompanionConfig.
 */
package com.sollavan.loopcoach.companion

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class UploadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Work queued without a RUN_MODE value runs as "background".
        val runMode = inputData.getString(WorkScheduler.RUN_MODE) ?: "background"
        val config = CompanionConfig.load(applicationContext)
        if (!config.canPing) {
            CompanionConfig.markError(
                applicationContext,
                "Background upload skipped: setup incomplete. Apply the setup link from LoopCoach Settings."
            )
            // Config problems return success, so WorkManager does not reschedule a run that would
            // hit the same check; the stored error waits for the user.
            return Result.success()
        }

        if (config.folderUri.isNullOrBlank()) {
            // runCatching discards any failure of the status report so the local error is still
            // recorded.
            runCatching { UploadRepository(applicationContext).reportStatus(config, runMode, "failed") }
            CompanionConfig.markError(
                applicationContext,
                "Background upload skipped: AAPS folder is not selected. Choose the AAPS folder."
            )
            return Result.success()
        }

        if (!CompanionConfig.hasFolderReadAccess(applicationContext, config.folderUri)) {
            runCatching { UploadRepository(applicationContext).reportStatus(config, runMode, "failed") }
            CompanionConfig.markError(
                applicationContext,
                "AAPS folder permission missing. Choose the AAPS folder again."
            )
            return Result.success()
        }

        return try {
            val message = UploadRepository(applicationContext).uploadNewest(config, runMode = runMode)
            CompanionConfig.markSuccess(applicationContext, message)
            Result.success()
        } catch (e: CompanionHttpException) {
            CompanionConfig.markError(applicationContext, e.message ?: "Upload failed")
            // Non-retryable HTTP failures end as success so WorkManager stops; any other exception
            // is retried.
            if (e.retryable) Result.retry() else Result.success()
        } catch (e: Exception) {
            CompanionConfig.markError(applicationContext, e.message ?: "Upload failed")
            Result.retry()
        }
    }
}
