/*
 * Exercises the health features of MainActivity against ShadowHealthConnectManager: availability
 * text, the permission request followed by an audit, the 24-hour summary per record type, opening
 * the Health Connect settings, and the privacy rationale screen. Records and grants are put into
 * the shadow before launching, and results are read from the screen text.
 */
package com.sollavan.loopcoach.companion

import android.content.Intent
import android.content.pm.PackageManager
import android.health.connect.HealthConnectManager
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.ExerciseSessionType
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.RestingHeartRateRecord
import android.health.connect.datatypes.SkinTemperatureRecord
import android.health.connect.datatypes.SleepSessionRecord
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.units.TemperatureDelta
import com.sollavan.loopcoach.companion.stubs.ShadowHealthConnectManager
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthConnectTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Six read permissions; the grant and audit tests compare against this exact set.
     */
    private val read = listOf("STEPS", "EXERCISE", "SLEEP", "HEART_RATE", "RESTING_HEART_RATE", "SKIN_TEMPERATURE")
        .map { "android.permission.health.READ_$it" }

    private fun from(source: String) = Metadata.Builder().setDataOrigin(DataOrigin.Builder().setPackageName(source).build()).build()

    /**
     * Converts through minutes, e.g. 5 hours becomes 300 minutes before now.
     */
    private fun hoursAgo(hours: Long): Instant = Instant.now().minus(Duration.ofMinutes(hours * 60))

    @Test
    fun availableWhenTheServiceIsThere() {
        assertTrue("Health Connect is available. Grant read access, then check the previous 24 hours." in launch().texts())
    }

    @Test
    fun grantRequestsTheReadPermissionsThenRunsTheAudit() {
        val activity = launch()
        activity.click("Grant health read access")
        val request = shadowOf(activity).lastRequestedPermission
        // Compared as sets, so the order of the request does not matter.
        assertEquals(read.toSet(), request.requestedPermissions.toSet())
        // The grant is recorded in the shadow before the result callback, so the audit that
        // follows sees 6 of 6.
        ShadowHealthConnectManager.grant(app, *request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        waitUntil("the audit") { "Read access: 6/6 granted" in activity.screen() }
    }

    @Test
    fun checkHealthDataSummarisesThePrevious24Hours() {
        // Only records inside the last 24 hours count. The two recent steps records give 4000 +
        // 1432 = 5,432, and the 9999 steps from 30 hours ago are left out. Sleep of 450 minutes
        // prints as 7h 30m. Heart rate samples 60, 90, 70 and 80 give range 60-90, and the
        // expected median 80 is the upper of the two middle values 70 and 80. Skin temperature
        // deltas 0.2 and 0.4 average to +0.30.
        ShadowHealthConnectManager.put(
            StepsRecord.Builder(from("com.fitbit"), hoursAgo(5), hoursAgo(4), 4000).build(),
            StepsRecord.Builder(from("com.google.android.apps.fitness"), hoursAgo(3), hoursAgo(2), 1432).build(),
            StepsRecord.Builder(from("com.fitbit"), hoursAgo(30), hoursAgo(29), 9999).build(),
            ExerciseSessionRecord.Builder(from("com.fitbit"), hoursAgo(6), hoursAgo(6).plusSeconds(45 * 60),
                ExerciseSessionType.EXERCISE_SESSION_TYPE_RUNNING).build(),
            SleepSessionRecord.Builder(from("com.fitbit"), hoursAgo(12), hoursAgo(12).plusSeconds(450 * 60)).build(),
            HeartRateRecord.Builder(from("com.fitbit"), hoursAgo(2), hoursAgo(1),
                listOf(60L, 90L, 70L, 80L).mapIndexed { i, bpm -> HeartRateRecord.HeartRateSample(bpm, hoursAgo(2).plusSeconds(i * 60L)) }).build(),
            RestingHeartRateRecord.Builder(from("com.fitbit"), hoursAgo(20), 58).build(),
            SkinTemperatureRecord.Builder(from("com.fitbit"), hoursAgo(8), hoursAgo(7))
                .setMeasurementLocation(SkinTemperatureRecord.MEASUREMENT_LOCATION_WRIST)
                .setDeltas(listOf(0.2, 0.4).map { SkinTemperatureRecord.Delta(TemperatureDelta.fromCelsius(it), hoursAgo(8).plusSeconds(60)) })
                .build(),
        )
        // Every permission but resting heart rate is granted: 5 of 6, and that line reports
        // missing access instead of data.
        ShadowHealthConnectManager.grant(app, *read.filter { "RESTING" !in it }.toTypedArray())
        val activity = launch()
        activity.click("Check health data")
        waitUntil("the audit") { "Read access: 5/6 granted" in activity.screen() }
        // Sources are listed per type, comma-separated, for the records that were counted.
        listOf(
            "Steps: 5,432 steps across 2 record(s) | source: com.fitbit, com.google.android.apps.fitness",
            "Exercise: 1 session(s), 45 minute(s) | source: com.fitbit",
            "Sleep: 1 session(s), 7h 30m | source: com.fitbit",
            "Heart rate: 4 samples, median 80 bpm, range 60-90 bpm | source: com.fitbit",
            "Resting heart rate: read access not granted",
            "Wrist skin temperature: 1 wrist record(s), 2 delta sample(s), average +0.30 C | source: com.fitbit",
        ).forEach { assertTrue(it, it in activity.screen()) }
    }

    @Test
    fun manageAccessOpensHealthConnect() {
        val activity = launch()
        activity.click("Manage Health Connect access")
        // The button's started intent must carry the Health Connect home settings action.
        assertEquals(HealthConnectManager.ACTION_HEALTH_HOME_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun privacyRationaleOpensAsHealthConnectAsksAndCloses() {
        // Both intents must resolve to the rationale activity, the usage one through an activity
        // alias whose target it is.
        val rationale = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(app.packageName)
        val usage = Intent(Intent.ACTION_VIEW_PERMISSION_USAGE).addCategory(HealthConnectManager.CATEGORY_HEALTH_PERMISSIONS).setPackage(app.packageName)
        assertEquals(PermissionsRationaleActivity::class.java.name, app.packageManager.resolveActivity(rationale, 0)!!.activityInfo.name)
        assertEquals(PermissionsRationaleActivity::class.java.name, app.packageManager.resolveActivity(usage, 0)!!.activityInfo.targetActivity)
        val activity = Robolectric.buildActivity(PermissionsRationaleActivity::class.java, rationale).setup().get()
        assertEquals("LoopCoach Health Connect privacy", activity.texts().first())
        activity.click("Close")
        // Close finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
