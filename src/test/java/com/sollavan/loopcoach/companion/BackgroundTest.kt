/*
 * Runs the real WorkManager under Robolectric against the shared server and checks what the upload
 * worker does. It covers a successful background upload, each setup problem that stops the worker
 * and is reported to the server, retry on a 503 versus a final stop on a 401, and re-arming after
 * boot or package replacement. Outcomes are read from CompanionConfig's status text and the
 * server's received log.
 */
package com.sollavan.loopcoach.companion

import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Polls until the status summary's "Last error:" line carries the message.
     */
    private fun waitForError(message: String) = waitUntil(message) { "Last error: $message" in CompanionConfig.statusSummary(app) }

    @Test
    fun workManagerRunsTheUploadWorker() {
        connect("patient-15", aapsFolder())
        WorkScheduler.enqueueUploadNow(app)
        waitUntil("the background upload") { uploadWork().single().state == WorkInfo.State.SUCCEEDED }
        val upload = server.uploads.single { it.patientId() == "patient-15" }
        // Worker-driven uploads send runMode "background". The newest file comes from aapsFolder.
        assertEquals(listOf("newest.csv", "background"), listOf(upload.fileName(), upload.runMode()))
        // 14 bytes is the CSV text "time,bg\n1,110\n": 8 characters on the first line and 6 on the
        // second.
        assertTrue(CompanionConfig.lastStatus(app).startsWith("Uploaded newest.csv (14 bytes)."))
    }

    @Test
    fun workerRecordsWhatStopsItAndReportsFailure() {
        startProcess()
        WorkScheduler.enqueueUploadNow(app)
        // No settings are saved yet, so the worker stops at the setup check.
        waitForError("Background upload skipped: setup incomplete. Apply the setup link from LoopCoach Settings.")

        connect("patient-16")
        WorkScheduler.enqueueUploadNow(app)
        // A paired patient without a folder fails the next check and reports "background failed"
        // to the server.
        waitForError("Background upload skipped: AAPS folder is not selected. Choose the AAPS folder.")
        waitUntil("the failure report") { "status background failed patient-16" in server.received }

        val config = CompanionConfig.load(app)
        // The folder is saved but no read permission is persisted, so the permission check fails.
        // The "startup" tag shows up in the failure report.
        CompanionConfig.save(app, config.serverUrl, config.patientId, "", config.token, aapsFolder().toString())
        WorkScheduler.enqueueUploadNow(app, "startup")
        waitForError("AAPS folder permission missing. Choose the AAPS folder again.")
        waitUntil("the failure report") { "status startup failed patient-16" in server.received }
    }

    @Test
    fun serverErrorsRetryButARefusedTokenStops() {
        var answer = 503
        val loopCoach = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Every request gets the current answer code and no body; -1 means no response body,
            // so the error text falls back to the generic HTTP message.
            createContext("/") { it.sendResponseHeaders(answer, -1); it.close() }
            start()
        }
        val folder = aapsFolder()
        startProcess()
        CompanionConfig.save(app, "http://localhost:${loopCoach.address.port}", "patient-18", "", "t".repeat(40), folder.toString())
        app.contentResolver.takePersistableUriPermission(folder, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        WorkScheduler.enqueueUploadNow(app)
        // A 503 leaves the work ENQUEUED after one attempt, which is how a retry shows.
        waitUntil("a retry") { uploadWork().single().let { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 } }
        waitForError("LoopCoach answered HTTP 503.")

        // Cancelling clears the retrying work so the next enqueue starts fresh.
        WorkManager.getInstance(app).cancelAllWork()
        answer = 401
        WorkScheduler.enqueueUploadNow(app)
        // A 401 ends the work as SUCCEEDED instead of retrying.
        waitUntil("the refusal") { uploadWork().any { it.state == WorkInfo.State.SUCCEEDED } }
        waitForError("LoopCoach answered HTTP 401.")
        loopCoach.stop(0)
    }

    @Test
    fun restartReArmsUploadsOrRecordsWhyNot() {
        startProcess()
        // Package replacement without setup records why recovery was skipped.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        waitForError("Background restart recovery skipped: setup incomplete. Apply the setup link from LoopCoach Settings.")

        connect("patient-17", aapsFolder())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil("the upload after restart") { server.uploads.any { it.patientId() == "patient-17" } }
        // Boot both uploads and leaves the unique periodic job scheduled.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(WorkScheduler.PERIODIC_WORK).get().isNotEmpty())
        assertTrue("Background: every 30 minutes since" in CompanionConfig.statusSummary(app))
    }
}
