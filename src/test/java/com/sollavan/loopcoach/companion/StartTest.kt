package com.sollavan.loopcoach.companion

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensThePairingScreen() {
        val activity = launch()
        waitUntil("the job state") { "Job: not scheduled" in activity.screen() }
        val texts = activity.texts()
        assertEquals("LoopCoach Companion", texts[0])
        assertEquals(listOf("Enter the one-time code shown on LoopCoach's Connect page.", "ABCD-EFGH-JK", "Connect", "Health Connect preview"), texts.subList(1, 5))
        assertEquals("Setup: incomplete\nFolder access: not selected\nBackground: not enabled yet\nJob: not scheduled\n" +
            "Last success: none\nLast scan: none\n\nNo upload yet.", texts.last())
    }
}
