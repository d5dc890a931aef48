/*
 * Shared helpers for the Robolectric tests. startProcess fakes a fresh app process once per
 * application: it resets the WorkManager and startup singletons, installs the health shadow, marks
 * the network online and creates the manifest's providers. connect, aapsFolder and launch build a
 * paired install and open MainActivity. The view walkers read and click by visible text. idle,
 * waitUntil and settle drive the main looper while background work runs, since callbacks posted to
 * it only run when it is idled.
 */
package com.sollavan.loopcoach.companion

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.sollavan.loopcoach.companion.stubs.LocalDocumentsProvider
import com.sollavan.loopcoach.companion.stubs.LoopCoachServer
import com.sollavan.loopcoach.companion.stubs.ShadowHealthConnectManager
import java.io.File
import java.nio.file.Files
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** The server stand-in, started once on this machine for the whole run. */
val server: LoopCoachServer by lazy { LoopCoachServer.start(LoopCoachServer.KEYSTORE) }

/** The application whose process has started: Robolectric makes a new one for each test. */
private var started: Application? = null

/**
 * Creates the manifest's content providers, as Android does when the app's process starts (this is
 * how WorkManager initialises itself through androidx.startup); Robolectric creates them only on
 * first use.
 */
fun startProcess() {
    val app = RuntimeEnvironment.getApplication()
    // Robolectric makes a new Application per test, so the identity check makes repeated calls
    // within one test do nothing.
    if (app == started) return
    started = app
    // A new process starts without the last test's WorkManager and androidx.startup singletons.
    listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
        AppInitializer::class.java to "sInstance").forEach { (type, name) ->
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    // Installed before any provider is created, so startup code sees the shadow.
    ShadowHealthConnectManager.install()
    // The phone is online, so WorkManager's network constraint is met.
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    // Registering an active connected Wi-Fi network is needed before capabilities can be attached
    // to connectivity.activeNetwork.
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
    // Each provider is created with its manifest info. A missing class makes Class.forName throw
    // and fails the test.
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
    }
}

/** A paired install, with the AAPS folder chosen and its read access granted when one is given. */
fun connect(patientId: String, folder: Uri? = null): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    // The token is issued by the server for this patient, so authenticated calls are accepted. The
    // third value is saved empty.
    CompanionConfig.save(app, "https://companion-server.example", patientId, "", server.issueToken(patientId, patientId), folder?.toString())
    // Persisting the read grant lets the app's folder access check pass. Without a folder, none is
    // taken.
    folder?.let { app.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    return launch()
}

/**
 * An AAPS folder in the phone's storage: three exports (the newest, a CSV, two folders deep), a
 * text file, and an export four folders deep, which the scan leaves out.
 */
fun aapsFolder(): Uri {
    val storage = Files.createTempDirectory("storage").toFile()
    val now = System.currentTimeMillis()
    // Each file's age in minutes sets its modification time, e.g. 120 minutes becomes 7,200,000 ms
    // earlier. deep.json is the most recent but lies too deep, so newest.csv is the expected
    // newest.
    listOf("old.json" to 120, "a/b/c/three.json" to 60, "exports/2026/newest.csv" to 5, "notes.txt" to 1, "a/b/c/d/deep.json" to 0)
        .forEach { (path, minutesAgo) ->
            File(storage, "AAPS/$path").apply { parentFile!!.mkdirs() }.apply {
                // The CSV body is 14 bytes, which the upload message reports.
                writeText(if (path.endsWith(".csv")) "time,bg\n1,110\n" else "{}")
                setLastModified(now - minutesAgo * 60_000L)
            }
        }
    // Returns the tree URI the app stores as its folder.
    return LocalDocumentsProvider.serve(storage, "AAPS")
}

/** Opens the app as the launcher does, or as Android opens a deep link through the manifest. */
fun launch(link: String? = null): MainActivity {
    startProcess()
    val app = RuntimeEnvironment.getApplication()
    // With no link the launcher intent is used, otherwise the manifest's browsable filter decides
    // the target.
    val intent = if (link == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!! else linkIntent(link)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

fun linkIntent(link: String): Intent {
    val app = RuntimeEnvironment.getApplication()
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
    // Fails with a message when no activity's filter accepts the link.
    val target = app.packageManager.resolveActivity(intent, 0) ?: error("No activity takes $link")
    // An explicit class makes the built activity the one the manifest resolved.
    return intent.setClassName(app, target.activityInfo.name)
}

/** Every text the screen shows, in order; an input shows its hint while empty. */
fun Activity.texts(): List<String> = views().filterIsInstance<TextView>()
    .map { if (it is EditText && it.text.isEmpty()) it.hint.toString() else it.text.toString() }

/**
 * Joined with newlines, so tests can match several consecutive lines at once.
 */
fun Activity.screen(): String = texts().joinToString("\n")

fun Activity.click(label: String) {
    // Throws NoSuchElementException when no view shows exactly this text. Idling afterwards runs
    // what the click posted.
    views().filterIsInstance<TextView>().first { it.text.toString() == label }.performClick()
    idle()
}

/**
 * Only the first input on the screen is typed into.
 */
fun Activity.type(text: String) = views().filterIsInstance<EditText>().first().setText(text)

/**
 * Depth-first, parent before children, which gives the on-screen order texts relies on.
 */
private fun Activity.views(): List<View> {
    val out = mutableListOf<View>()
    fun walk(v: View) {
        out += v
        if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
    }
    walk(window.decorView.findViewById(android.R.id.content)!!)
    return out
}

/** Answers the question the app asks before it follows a link, as the user does; returns the question. */
fun answerLink(agree: Boolean): String {
    idle()
    // Only a dialog still showing counts, so an already dismissed one is not answered twice.
    val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } ?: error("No question shown")
    val question = shadowOf(dialog).message.toString()
    dialog.getButton(if (agree) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
    idle()
    return question
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun uploadWork(): List<WorkInfo> =
    WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(UploadWorker::class.java.name).get()

/** Waits until the upload that the app has asked WorkManager to run now has run. */
fun settle() = waitUntil("the background upload") {
    // periodicityInfo is null only for one-time work, which leaves out the periodic job that never
    // finishes.
    uploadWork().filter { it.periodicityInfo == null }.let { now -> now.isNotEmpty() && now.all { it.state.isFinished } }
}

/** Runs the main looper until the background work that the screen waits for has answered. */
fun waitUntil(what: String, condition: () -> Boolean) {
    // Gives up after 15 s. Each pass idles the main looper so results posted there arrive, then
    // sleeps 20 ms.
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("Timed out waiting for $what")
}
