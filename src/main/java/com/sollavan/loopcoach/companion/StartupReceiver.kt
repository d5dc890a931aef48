/*
 * Re-arms background uploads after the phone boots or this app is updated. rearmBackgroundUploads
 * checks setup, then folder selection, then folder read access, and stops at the first failed
 * check with a stored error. Only when all three pass does it enable periodic upload and mark
 * background as enabled.
 */
package com.sollavan.loopcoach.companion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class StartupReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        try {
            // Other actions, and a null intent, match no branch and do nothing.
            when (intent?.action) {
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED -> rearmBackgroundUploads(context)
            }
        } catch (_: Throwable) {
            try {
                CompanionConfig.markError(context, "Background restart recovery failed. Open LoopCoach Companion once.")
            } catch (_: Throwable) {
                // Errors while recording the failure are ignored so the receiver never crashes.
            }
        }
    }

    private fun rearmBackgroundUploads(context: Context) {
        val config = CompanionConfig.load(context)
        if (!config.canPing) {
            CompanionConfig.markError(context, "Background restart recovery skipped: setup incomplete. Apply the setup link from LoopCoach Settings.")
            return
        }
        if (config.folderUri.isNullOrBlank()) {
            // A one-off "startup" upload is still queued before the error is stored, but periodic
            // upload stays off on this path and on the permission path below.
            WorkScheduler.enqueueUploadNow(context, "startup")
            CompanionConfig.markError(context, "Background restart recovery skipped: AAPS folder is not selected. Choose the AAPS folder.")
            return
        }
        if (!CompanionConfig.hasFolderReadAccess(context, config.folderUri)) {
            WorkScheduler.enqueueUploadNow(context, "startup")
            CompanionConfig.markError(context, "AAPS folder permission missing after restart. Choose the AAPS folder again.")
            return
        }

        WorkScheduler.enablePeriodicUpload(context)
        WorkScheduler.enqueueUploadNow(context, "startup")
        CompanionConfig.markBackgroundEnabled(context)
        CompanionConfig.markInfo(context, "Background uploads re-armed after phone/app restart.")
    }
}
