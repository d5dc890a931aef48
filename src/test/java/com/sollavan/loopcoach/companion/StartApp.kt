package com.sollavan.loopcoach.companion

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (see README): runs the app under Robolectric, with the LoopCoach server stand-in unless
 * one already runs, opens it from the launcher, with -Dlink=... as its deep link (agreeing to
 * it when the app asks), and prints the screen. Left out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        runCatching { server }.onSuccess {
            println("LoopCoach server stand-in started. One-time pairing code for Alex (patient-1): ${it.issueCode("patient-1", "Alex")}")
        }
        val link = System.getProperty("link")
        val activity = launch(link)
        if (link != null) runCatching { answerLink(agree = true) }.onSuccess { println("The app asks: $it The start answers Continue.") }
        waitUntil("the screen to settle") { "..." !in activity.screen() }
        println("---- LoopCoach Companion screen ----")
        println(activity.screen())
    }
}
