/*
 * Drives MainActivity's diagnostics and status buttons through the harness and checks what the
 * user sees. The report must list every setting, the job state, the scan, setup and status lines
 * without the token's value. The settings button must open this package's details screen. A
 * connection test must clear the last error while the job still shows as not scheduled.
 */
package com.sollavan.loopcoach.companion

import android.content.ClipboardManager
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    @Test
    fun copyDiagnosticsPutsTheReportOnTheClipboard() {
        val activity = connect("patient-21", aapsFolder())
        activity.click("Copy diagnostics")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        waitUntil("the report") { clipboard.hasPrimaryClip() }
        val report = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The scan count is 3 because aapsFolder's text file and its export four folders deep are
        // left out.
        listOf("App: 0.2.1 (29)", "Server: https://companion-server.example", "Patient: patient-21", "Token: configured",
            "Folder: Selected: Internal storage/AAPS", "Folder access: granted", "Background job: not scheduled",
            "Scan: 3 AAPS file(s); newest newest.csv", "Setup: ready", "Last status: No upload yet.", "Health Connect")
            .forEach { assertTrue(it, it in report) }
        // The token issued by the server must not appear anywhere in the copied text.
        assertFalse(CompanionConfig.load(activity).token in report)
        assertEquals("Diagnostics copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openAppSettingsShowsThisAppsDetails() {
        val activity = connect("patient-23")
        activity.click("Open app battery/settings")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        // The details screen is addressed by a "package:" URI with the application ID.
        assertEquals(Uri.parse("package:com.sollavan.loopcoach.companion"), started.data)
    }

    @Test
    fun statusListsTheLastErrorUntilASuccess() {
        val activity = connect("patient-22")
        activity.click("Upload now")
        assertTrue("Last error: AAPS folder is not selected." in activity.screen())
        activity.click("Test connection")
        // Waiting for both conditions means the ping's answer has replaced the earlier upload
        // error.
        waitUntil("the ping") { "Last error" !in activity.screen() && "Job: not scheduled" in activity.screen() }
        // The regex fixes the order of the status lines. ".+" accepts any success time.
        assertTrue(Regex("Setup: needs AAPS folder\nFolder access: not selected\nBackground: not enabled yet\nJob: not scheduled\n" +
            "Last success: .+\nLast scan: none\n\nLoopCoach reached for patient-22.").containsMatchIn(activity.screen()))
    }
}
