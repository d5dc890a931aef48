// Stand-in for the phone's Health Connect service, which Robolectric lacks: install() publishes the
// "healthconnect" system service, and this shadow of the framework's HealthConnectManager, which
// the connect-client library calls on Android 14 and later, serves the records that a run or test
// puts in: reads in pages and the steps total. Read access is Android's runtime-permission grant.
// robolectric.properties registers the shadow.
package com.sollavan.loopcoach.companion.stubs

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.os.OutcomeReceiver
import java.time.Instant
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSystemProperties

@Implements(value = HealthConnectManager::class, minSdk = 34, isInAndroidSdk = false)
class ShadowHealthConnectManager {
    @Implementation
    fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
    ) {
        val filters = request as ReadRecordsRequestUsingFilters<T>
        val matching = inRange(filters.timeRangeFilter as TimeInstantRangeFilter).filterIsInstance(request.recordType)
            .sortedBy { start(it) }
        val from = filters.pageToken.coerceAtLeast(0L).toInt()
        val page = matching.drop(from).take(filters.pageSize)
        val next = if (from + page.size < matching.size) (from + page.size).toLong() else -1L
        executor.execute { callback.onResult(ReadRecordsResponse(page, next)) }
    }

    @Implementation
    fun <T> aggregate(
        request: AggregateRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>,
    ) {
        val results = request.aggregationTypes.associate { type ->
            require(type == StepsRecord.STEPS_COUNT_TOTAL) { "Only the steps total is served" }
            val steps = inRange(request.timeRangeFilter as TimeInstantRangeFilter).filterIsInstance<StepsRecord>()
            type.aggregationTypeIdentifier to AggregateResult(steps.sumOf { it.count })
                .setDataOrigins(steps.map { it.metadata.dataOrigin.packageName }.distinct())
        }
        executor.execute { callback.onResult(AggregateRecordsResponse<T>(results)) }
    }

    companion object {
        private val records = mutableListOf<Record>()

        /**
         * Publishes the service, as a phone with Health Connect has it, at the Android 14 extension
         * level 13 that serves skin temperature.
         */
        fun install() {
            ShadowSystemProperties.override("build.version.extensions.u", "13")
            ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, IHealthConnectService.Default())
        }

        /** Grants read access as Android grants a runtime permission, which Health Connect reads from the package's flags. */
        fun grant(context: Context, vararg permissions: String) {
            shadowOf(context.applicationContext as Application).grantPermissions(*permissions)
            val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            val flags = info.requestedPermissionsFlags!!
            info.requestedPermissions!!.forEachIndexed { i, name ->
                if (name in permissions) flags[i] = flags[i] or PackageInfo.REQUESTED_PERMISSION_GRANTED
            }
        }

        fun put(vararg record: Record) {
            records += record
        }

        @Resetter
        @JvmStatic
        fun reset() = records.clear()

        private fun start(record: Record): Instant = when (record) {
            is IntervalRecord -> record.startTime
            else -> (record as InstantRecord).time
        }

        private fun end(record: Record): Instant = if (record is IntervalRecord) record.endTime else start(record)

        private fun inRange(range: TimeInstantRangeFilter) =
            records.filter { end(it) >= range.startTime && start(it) < range.endTime }
    }
}
