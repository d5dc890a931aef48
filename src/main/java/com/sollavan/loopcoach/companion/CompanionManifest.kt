/*
 * Carries a version name and version code; either may be null when unavailable.
 */
package com.sollavan.loopcoach.companion

data class CompanionManifest(val versionName: String?, val versionCode: Int?)
