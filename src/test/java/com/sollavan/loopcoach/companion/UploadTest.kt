package com.sollavan.loopcoach.companion

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private fun uploadsOf(patientId: String) = server.uploads.filter { it.patientId() == patientId }

    @Test
    fun chooseFolderPersistsAccessAndEnablesBackgroundUploads() {
        val tree = aapsFolder()
        val activity = connect("patient-11")
        activity.click("Choose AAPS folder")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        idle()
        val screen = activity.screen()
        assertTrue(listOf("Folder: Selected: Internal storage/AAPS", "Setup: ready", "Folder access: granted",
            "Background: every 30 minutes since").all { it in screen })
        assertEquals(tree.toString(), CompanionConfig.load(activity).folderUri)
    }

    @Test
    fun uploadNowSendsTheNewestExportOnce() {
        val noFolder = connect("patient-12")
        noFolder.click("Upload now")
        assertTrue("Last error: AAPS folder is not selected." in noFolder.screen())

        val activity = connect("patient-12", aapsFolder())
        activity.click("Upload now")
        waitUntil("the upload") { uploadsOf("patient-12").isNotEmpty() }
        settle()
        val upload = uploadsOf("patient-12").single()
        assertEquals(listOf("newest.csv", "text/csv", "time,bg\n1,110\n"), listOf(upload.fileName(), upload.contentType(), String(upload.body())))
        activity.click("Upload now")
        waitUntil("the second press") { "Newest AAPS file newest.csv was already uploaded. Nothing new to send." in activity.screen() }
        assertEquals(1, uploadsOf("patient-12").size)
    }

    @Test
    fun scanCountsTheExportsAndResetLetsTheNextUploadResend() {
        val activity = connect("patient-13", aapsFolder())
        activity.click("Scan folder")
        waitUntil("the scan") { Regex("Last scan: .+ - 3 AAPS file\\(s\\); newest newest.csv \\(.+\\)").containsMatchIn(activity.screen()) }
        activity.click("Upload now")
        waitUntil("the upload") { uploadsOf("patient-13").size == 1 }
        settle()
        activity.click("Reset uploaded history")
        assertTrue("Uploaded file history reset. The next upload can resend files that were skipped before." in activity.screen())
        activity.click("Upload now")
        waitUntil("the resend") { uploadsOf("patient-13").size == 2 }
    }

    @Test
    fun reEnableSchedulesPeriodicWork() {
        val activity = connect("patient-14", aapsFolder())
        activity.click("Re-enable background uploads")
        waitUntil("the upload now") { uploadsOf("patient-14").isNotEmpty() }
        waitUntil("the periodic job") { "Job: enqueued" in activity.screen() || "Job: running" in activity.screen() }
        assertTrue("Background: every 30 minutes since" in activity.screen())
    }
}
