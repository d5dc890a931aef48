/*
 * Builds a plain-text report of the Health Connect data readable on the device for the previous 24
 * hours. run checks SDK status, reads the granted permissions and builds one time window, then
 * calls one audit function per record type. Each audit goes through auditLine, which checks the
 * matching read permission and turns any thrown error into a "check failed" line. Record reads go
 * through readAll, which follows page tokens, and sources appends the apps the records came from.
 * Skin temperature is requested and read only when the client reports that feature as available.
 */
package com.sollavan.loopcoach.companion

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlin.reflect.KClass

/**
 * Holds no mutable state, so each call queries Health Connect afresh and calls can run in any
 * order.
 */
object HealthConnectAudit {
    private const val WINDOW_HOURS = 24L

    /**
     * These types are requested whenever the SDK is available, and requestedPermissions may add
     * skin temperature to them.
     */
    private val baseRecordTypes: List<KClass<out Record>> = listOf(
        StepsRecord::class,
        ExerciseSessionRecord::class,
        SleepSessionRecord::class,
        HeartRateRecord::class,
        RestingHeartRateRecord::class,
    )

    /**
     * The other functions compare this status only against SDK_AVAILABLE before creating a client.
     */
    fun availability(context: Context): Int = HealthConnectClient.getSdkStatus(context)

    /**
     * Any status other than the two named ones, including unavailable, falls through to the
     * unsupported message.
     */
    fun availabilitySummary(context: Context): String = when (availability(context)) {
        HealthConnectClient.SDK_AVAILABLE -> "Health Connect is available. Grant read access, then check the previous 24 hours."
        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "Health Connect needs to be installed or updated before this check can run."
        else -> "Health Connect is not supported on this device. Android 9 or newer is required."
    }

    /**
     * Returns an empty set unless the SDK is available, so the caller has nothing to request.
     * Otherwise it returns five read permissions, or six when skin temperature is supported.
     */
    fun requestedPermissions(context: Context): Set<String> {
        if (availability(context) != HealthConnectClient.SDK_AVAILABLE) return emptySet()
        val client = HealthConnectClient.getOrCreate(context)
        val types = buildList<KClass<out Record>> {
            addAll(baseRecordTypes)
            if (skinTemperatureSupported(client)) add(SkinTemperatureRecord::class)
        }
        return types.map { HealthPermission.getReadPermission(it) }.toSet()
    }

    suspend fun run(context: Context): String {
        if (availability(context) != HealthConnectClient.SDK_AVAILABLE) {
            return availabilitySummary(context)
        }

        val client = HealthConnectClient.getOrCreate(context)
        // The granted set may hold permissions outside the requested set, so the ratio below
        // counts only their intersection.
        val granted = client.permissionController.getGrantedPermissions()
        val requested = requestedPermissions(context)
        val end = Instant.now()
        // The window ends at the current instant, so an end of 12:00 gives a start of 12:00 on the
        // previous day.
        val start = end.minus(Duration.ofHours(WINDOW_HOURS))
        val range = TimeRangeFilter.between(start, end)
        val lines = mutableListOf<String>()

        lines += "Health Connect capability check"
        lines += "Window: previous $WINDOW_HOURS hours"
        // For example, four of six requested permissions granted gives "4/6 granted".
        lines += "Read access: ${granted.intersect(requested).size}/${requested.size} granted"
        lines += ""

        // Each audit returns one line and contains its own failures, so a failing type does not
        // stop the later ones.
        lines += auditSteps(client, granted, range)
        lines += auditExercise(client, granted, range)
        lines += auditSleep(client, granted, range)
        lines += auditHeartRate(client, granted, range)
        lines += auditRestingHeartRate(client, granted, range)
        lines += auditSkinTemperature(client, granted, range)
        lines += ""
        lines += "This preview reads on-device data only. No Health Connect data is uploaded yet."
        lines += "Wrist skin temperature is a personal trend, not core body temperature or a diagnosis."

        return lines.joinToString("\n")
    }

    private suspend fun auditSteps(
        client: HealthConnectClient,
        granted: Set<String>,
        range: TimeRangeFilter,
    ): String = auditLine("Steps", StepsRecord::class, granted) {
        val records = readAll(client, StepsRecord::class, range)
        // The total comes from this aggregate call, while the read records supply only the record
        // count and sources.
        val aggregate = client.aggregate(
            AggregateRequest(
                metrics = setOf(StepsRecord.COUNT_TOTAL),
                timeRangeFilter = range,
            ),
        )
        // A missing aggregate value is reported as 0 steps.
        val steps = aggregate[StepsRecord.COUNT_TOTAL] ?: 0L
        "${formatLong(steps)} steps across ${records.size} record(s)${sources(records)}"
    }

    private suspend fun auditExercise(
        client: HealthConnectClient,
        granted: Set<String>,
        range: TimeRangeFilter,
    ): String = auditLine("Exercise", ExerciseSessionRecord::class, granted) {
        val records = readAll(client, ExerciseSessionRecord::class, range)
        // Each session is clamped at zero and truncated to whole minutes, so a 90-second session
        // adds 1.
        val minutes = records.sumOf { Duration.between(it.startTime, it.endTime).toMinutes().coerceAtLeast(0) }
        "${records.size} session(s), $minutes minute(s)${sources(records)}"
    }

    private suspend fun auditSleep(
        client: HealthConnectClient,
        granted: Set<String>,
        range: TimeRangeFilter,
    ): String = auditLine("Sleep", SleepSessionRecord::class, granted) {
        val records = readAll(client, SleepSessionRecord::class, range)
        // The total is formatted by formatDuration, so 450 minutes prints as "7h 30m".
        val minutes = records.sumOf { Duration.between(it.startTime, it.endTime).toMinutes().coerceAtLeast(0) }
        "${records.size} session(s), ${formatDuration(minutes)}${sources(records)}"
    }

    private suspend fun auditHeartRate(
        client: HealthConnectClient,
        granted: Set<String>,
        range: TimeRangeFilter,
    ): String = auditLine("Heart rate", HeartRateRecord::class, granted) {
        val records = readAll(client, HeartRateRecord::class, range)
        // Samples from all records are pooled, so statistics span the whole window and not one
        // record.
        val samples = records.flatMap { it.samples }.map { it.beatsPerMinute }
        if (samples.isEmpty()) {
            return@auditLine "0 samples across ${records.size} record(s)${sources(records)}"
        }
        val sorted = samples.sorted()
        // Even-sized lists take the upper middle value, so [60, 62, 70, 80] gives index 2, which
        // is 70.
        val median = sorted[sorted.size / 2]
        "${formatLong(samples.size.toLong())} samples, median $median bpm, range ${sorted.first()}-${sorted.last()} bpm${sources(records)}"
    }

    private suspend fun auditRestingHeartRate(
        client: HealthConnectClient,
        granted: Set<String>,
        range: TimeRangeFilter,
    ): String = auditLine("Resting heart rate", RestingHeartRateRecord::class, granted) {
        val records = readAll(client, RestingHeartRateRecord::class, range)
        // Takes the record with the latest time. An empty list returns early with no source
        // suffix.
        val latest = records.maxByOrNull { it.time }
            ?: return@auditLine "0 record(s)"
        "${records.size} record(s), latest ${latest.beatsPerMinute} bpm${sources(records)}"
    }

    private suspend fun auditSkinTemperature(
        client: HealthConnectClient,
        granted: Set<String>,
        range: TimeRangeFilter,
    ): String {
        // This is checked before the permission, so an unsupported version reports that message
        // whatever the granted set holds.
        if (!skinTemperatureSupported(client)) {
            return "Wrist skin temperature: unsupported by this Health Connect version"
        }
        return auditLine("Wrist skin temperature", SkinTemperatureRecord::class, granted) {
            val records = readAll(client, SkinTemperatureRecord::class, range)
            // Only wrist records feed the average. Records from other locations count only in the
            // total shown below.
            val wristRecords = records.filter { it.measurementLocation == SkinTemperatureRecord.MEASUREMENT_LOCATION_WRIST }
            val deltas = wristRecords.flatMap { it.deltas }.map { it.delta.inCelsius }
            // The empty-wrist case is tested first, and the no-delta case follows, so each message
            // matches its condition.
            if (wristRecords.isEmpty()) {
                return@auditLine "0 wrist record(s); ${records.size} skin-temperature record(s) total${sources(records)}"
            }
            if (deltas.isEmpty()) {
                return@auditLine "${wristRecords.size} wrist record(s), 0 delta samples${sources(wristRecords)}"
            }
            // Averages all deltas in Celsius, so [0.1, -0.3] gives -0.1, shown as "-0.10 C".
            val average = deltas.average()
            "${wristRecords.size} wrist record(s), ${deltas.size} delta sample(s), average ${formatSignedCelsius(average)}${sources(wristRecords)}"
        }
    }

    /**
     * The type is used only to derive the read permission, and block runs only when that
     * permission is granted. Any Throwable from block becomes a line with its message, or its
     * class simple name when the message is null.
     */
    private suspend fun <T : Record> auditLine(
        label: String,
        type: KClass<T>,
        granted: Set<String>,
        block: suspend () -> String,
    ): String {
        val permission = HealthPermission.getReadPermission(type)
        if (permission !in granted) return "$label: read access not granted"
        return runCatching { "$label: ${block()}" }
            .getOrElse { error -> "$label: check failed (${error.message ?: error::class.java.simpleName})" }
    }

    internal suspend fun <T : Record> readAll(
        client: HealthConnectClient,
        type: KClass<T>,
        range: TimeRangeFilter,
    ): List<T> {
        val records = mutableListOf<T>()
        // A null token requests the first page. The loop repeats while each response returns a
        // non-null token.
        var pageToken: String? = null
        do {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = type,
                    timeRangeFilter = range,
                    pageSize = 1000,
                    pageToken = pageToken,
                ),
            )
            records += response.records
            pageToken = response.pageToken
        } while (pageToken != null)
        return records
    }

    /**
     * Both requestedPermissions and auditSkinTemperature call this check, so the permission list
     * and the audit agree on support.
     */
    private fun skinTemperatureSupported(client: HealthConnectClient): Boolean =
        client.features.getFeatureStatus(HealthConnectFeatures.FEATURE_SKIN_TEMPERATURE) ==
            HealthConnectFeatures.FEATURE_STATUS_AVAILABLE

    internal fun sources(records: List<Record>): String {
        // Blank names are dropped, duplicates are removed and the rest are sorted, so output is
        // stable and several records from one app list it once.
        val packages = records.map { it.metadata.dataOrigin.packageName }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
        // Returns an empty string when no sources remain, so the caller's line ends without a
        // dangling separator.
        return if (packages.isEmpty()) "" else " | source: ${packages.joinToString(", ")}"
    }

    /**
     * For example, 125 gives "2h 5m", 120 gives "2h", 45 gives "45m" and 0 gives "0m".
     */
    internal fun formatDuration(minutes: Long): String {
        val hours = minutes / 60
        val remainingMinutes = minutes % 60
        return when {
            hours > 0 && remainingMinutes > 0 -> "${hours}h ${remainingMinutes}m"
            hours > 0 -> "${hours}h"
            else -> "${remainingMinutes}m"
        }
    }

    /**
     * UK locale grouping uses commas, so 12345 prints as "12,345".
     */
    internal fun formatLong(value: Long): String = String.format(Locale.UK, "%,d", value)

    /**
     * The sign is always shown with two decimals, so 0.456 prints as "+0.46 C".
     */
    internal fun formatSignedCelsius(value: Double): String = String.format(Locale.UK, "%+.2f C", value)
}
