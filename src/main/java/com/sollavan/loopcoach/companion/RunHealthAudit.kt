/*
 * Runs HealthConnectAudit for this activity; thrown exceptions become a failed Result.
 */
package com.sollavan.loopcoach.companion

internal suspend fun MainActivity.runHealthAudit(): Result<String> =
    runCatching { HealthConnectAudit.run(this) }
