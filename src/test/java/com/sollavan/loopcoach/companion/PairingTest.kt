/*
 * Covers pairing and setup from the main screen and from deep links against the shared server. A
 * one-time code pairs, checks in and opens the folder picker. Empty or spent codes show why. Link
 * values are validated and need the user's consent before anything is saved or sent. The
 * connection test reports the server's answer or its refusal. Results are read from the screen
 * text, the saved CompanionConfig and the server's received log.
 */
package com.sollavan.loopcoach.companion

import android.content.Intent
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val goodServer = "https://companion-server.example"

    @Test
    fun connectWithOneTimeCodePairsChecksInAndAsksForTheFolder() {
        val code = server.issueCode("patient-7", "Sam")
        val activity = launch()
        activity.type(code)
        activity.click("Connect")
        // Waits because pairing and the check-in run in the background.
        waitUntil("the check-in") { "Pairing complete. LoopCoach reached for Sam." in activity.screen() }
        assertTrue("Connected to Sam" in activity.texts())
        // The server logs the pairing and then a ping tagged "setup" for the same patient.
        assertTrue(server.received.containsAll(listOf("pair patient-7", "ping setup patient-7")))
        val config = CompanionConfig.load(activity)
        // The saved address is the one the pairing answer returned, not the one used to reach the
        // server.
        assertEquals(listOf("https://loopcoach.example", "patient-7", "Sam"), listOf(config.serverUrl, config.patientId, config.patientDisplayName))
        // After pairing the app asks for the export folder through the document tree picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun emptyOrSpentCodeShowsWhy() {
        val code = server.issueCode("patient-9", "Kim")
        // The code is spent directly through the repository, so the app's later attempt with it is
        // refused.
        UploadRepository(RuntimeEnvironment.getApplication()).pair("https://loopcoach.example", code)
        val activity = launch()
        // Clicking with the field empty fails before any request.
        activity.click("Connect")
        assertTrue("Last error: Enter the one-time pairing code from LoopCoach." in activity.screen())
        activity.type(code)
        activity.click("Connect")
        waitUntil("the refusal") { "Last error: This pairing code is unknown or was already used. Create a new code in LoopCoach." in activity.screen() }
    }

    @Test
    fun pairLinkReachesTheRunningActivityOnceTheUserAgrees() {
        val code = server.issueCode("patient-3", "Ana")
        val activity = launch("loopcoach-companion://pair?code=$code&serverUrl=$goodServer")
        assertEquals("Pair this phone with the LoopCoach server at $goodServer?", answerLink(agree = false))
        // Declining leaves the app unpaired, and the server never sees a pair request.
        assertTrue("Connect" in activity.texts() && server.received.none { it.startsWith("pair") })

        activity.newLink("loopcoach-companion://pair?code=$code&serverUrl=ftp://x.example")
        // An ftp address is rejected with an error and no question is asked.
        assertTrue("Last error: LoopCoach URL must start with https:// or http://." in activity.screen())
        activity.newLink("loopcoach-companion://pair?code=$code&serverUrl=$goodServer")
        answerLink(agree = true)
        waitUntil("pairing") { "Pairing complete. LoopCoach reached for Ana." in activity.screen() }
        assertEquals(goodServer, CompanionConfig.load(activity).serverUrl)
    }

    @Test
    fun setupLinkSavesTheValuesAndChecksIn() {
        val token = server.issueToken("patient-4", "Lee")
        // An existing configuration is saved first so the test can show that declining keeps it.
        CompanionConfig.save(RuntimeEnvironment.getApplication(), "https://loopcoach.example", "patient-1", "", "a".repeat(32), null)
        val link = "loopcoach-companion://setup?serverUrl=$goodServer/&patientId=patient-4&token=$token"
        val activity = launch(link)
        assertEquals("Apply this setup link? AAPS uploads will go to $goodServer/.", answerLink(agree = false))
        assertEquals(LoopCoachConfig("https://loopcoach.example", "patient-1", "", "a".repeat(32), null), CompanionConfig.load(activity))

        activity.newLink(link)
        answerLink(agree = true)
        waitUntil("the check-in") { "Setup link applied. LoopCoach reached for Lee." in activity.screen() }
        assertTrue("Connected to Patient-4" in activity.texts())
        // The link's trailing slash is gone from the saved address, and the display value is saved
        // empty.
        assertEquals(LoopCoachConfig(goodServer, "patient-4", "", token, null), CompanionConfig.load(activity))
        assertTrue("ping setup patient-4" in server.received)
    }

    @Test
    fun setupLinkWithBadValuesShowsTheProblems() {
        // "patient%205" decodes to a patient ID with a space. All three problems are joined into
        // one error line.
        val activity = launch("loopcoach-companion://setup?serverUrl=ftp://x.example&patientId=patient%205&token=short")
        answerLink(agree = true)
        assertTrue("Last error: LoopCoach URL must start with https:// or http://. Patient ID cannot contain spaces. " +
            "Companion token looks too short. Generate and save a token in LoopCoach Settings." in activity.screen())
    }

    private fun MainActivity.newLink(link: String) {
        // Delivers the link to the running activity as a new intent, as a second tap would.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(this, linkIntent(link))
        idle()
    }

    @Test
    fun testConnectionShowsTheServersAnswerOrItsRefusal() {
        val token = server.issueToken("patient-5", "Max")
        val activity = launch("loopcoach-companion://setup?serverUrl=$goodServer&patientId=patient-5&token=$token")
        answerLink(agree = true)
        waitUntil("the check-in") { "LoopCoach reached for Max." in activity.screen() }
        activity.click("Test connection")
        waitUntil("the ping") { "ping test patient-5" in server.received && activity.screen().endsWith("\n\nLoopCoach reached for Max.") }
        assertTrue("Last error" !in activity.screen())

        // A 48-character token the server never issued makes the next ping fail with the server's
        // refusal text.
        CompanionConfig.save(activity, goodServer, "patient-5", "", "f".repeat(48), null)
        activity.click("Test connection")
        waitUntil("the refusal") { "Last error: Companion token is not valid for this patient. Pair the companion again." in activity.screen() }
    }
}
