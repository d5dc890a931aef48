/*
 * Builds a companion screen entirely in code, showing either a pairing form or a connected control
 * panel depending on the saved configuration. Each button validates the stored setup first. It
 * then runs its work on the IO dispatcher and records the Result in CompanionConfig as success,
 * error or info. refreshStatus then reads that record back onto the screen. Deep links with host
 * "pair" or "setup" are cleared from the intent and only applied after the user confirms a dialog.
 * Configuration is shared through CompanionConfig and the selectedFolderUri field, and every save
 * passes that field so the chosen folder is kept. A separate Health Connect section checks
 * availability, requests read permissions and runs a read-only audit.
 */
package com.sollavan.loopcoach.companion

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Assigned only in the connected branch of renderContent, so refreshStatus checks
     * isInitialized before writing to it.
     */
    private lateinit var folderText: TextView
    private lateinit var statusText: TextView
    private lateinit var healthStatusText: TextView
    /**
     * Assigned only in the pairing branch, and read by pairCompanion's default code argument, so
     * calling pairCompanion with no code needs that form on screen.
     */
    private lateinit var pairingCodeInput: EditText
    /**
     * In-memory copy of the folder setting. onCreate loads it, the picker updates it, and every
     * CompanionConfig.save here passes it so saving other fields never clears the folder.
     */
    private var selectedFolderUri: String? = null
    /**
     * The URI is null when the user backs out of the picker, and the early return leaves the
     * stored folder unchanged.
     */
    private val folderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null) {
            return@registerForActivityResult
        }
        // A failure to persist the grant is swallowed and the URI is still stored; setupProblems
        // later reports the missing access through hasFolderReadAccess.
        runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        selectedFolderUri = uri.toString()
        saveConfig()
        // Runs the full setup validation, so with an incomplete setup this records an error
        // message instead of scheduling uploads.
        enableBackgroundUploadsIfReady("AAPS folder selected. Background uploads enabled.")
        refreshStatus()
    }
    /**
     * The grant result is ignored, and the audit reruns to report whatever access was actually
     * given.
     */
    private val healthPermissionLauncher = registerForActivityResult(PermissionController.createRequestPermissionResultContract()) {
        runHealthConnectAudit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = CompanionConfig.load(this)
        // Set before renderContent so the folder label and validation see the saved folder on
        // first display.
        selectedFolderUri = config.folderUri
        renderContent()
        // Handles a pairing or setup link that launched the activity.
        applySetupIntent(intent)
    }

    /**
     * Rebuilds the whole view tree and replaces the previous content. It runs again after pairing
     * or applying a setup link so the branch matches the new config, and it reassigns the view
     * fields to the new views.
     */
    private fun renderContent() {
        val config = CompanionConfig.load(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(36, 32, 36, 32)
        }

        root.addView(title("LoopCoach Companion"))

        if (config.canPing) {
            // Fall back to the patient ID with its first letter capitalised
            val patientName = config.patientDisplayName.ifBlank {
                config.patientId.replaceFirstChar { it.uppercase() }
            }
            root.addView(label("Connected to $patientName"))
            root.addView(smallText("LoopCoach handles the connection details securely."))
            root.addView(button("Choose AAPS folder") { folderPicker.launch(null) })
            folderText = smallText("")
            root.addView(folderText)
            root.addView(button("Upload now") { uploadNow() })
            root.addView(button("Scan folder") { scanFolder() })
            root.addView(button("Reset uploaded history") { resetUploadedHistory() })
            root.addView(button("Test connection") { testConnection() })
            // Unlike enableBackgroundUploadsIfReady, this checks only setupProblems before
            // scheduling, and refreshes status on both success and failure.
            root.addView(button("Re-enable background uploads") {
                if (validateSetup(requireLocalFolder = true)) {
                    WorkScheduler.enablePeriodicUpload(this)
                    WorkScheduler.enqueueUploadNow(this)
                    CompanionConfig.markBackgroundEnabled(this)
                    CompanionConfig.markSuccess(this, "Background uploads enabled every 30 minutes.")
                }
                refreshStatus()
            })
            root.addView(smallText("For reliable background uploads, set battery usage to unrestricted in Android settings."))
            root.addView(button("Open app battery/settings") { openAppSettings() })
            root.addView(button("Copy diagnostics") { copyDiagnostics() })
        } else {
            root.addView(smallText("Enter the one-time code shown on LoopCoach's Connect page."))
            // The hint shows the expected code shape, and the caps flag makes the keyboard type
            // upper case.
            pairingCodeInput = input("", password = false, hint = "ABCD-EFGH-JK").apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            }
            root.addView(pairingCodeInput)
            root.addView(button("Connect") { pairCompanion() })
        }

        root.addView(label("Health Connect preview"))
        root.addView(smallText("Read-only capability check for the previous 24 hours. This APK does not upload Health Connect data."))
        root.addView(button("Grant health read access") { requestHealthConnectAccess() })
        root.addView(button("Check health data") { runHealthConnectAudit() })
        root.addView(button("Manage Health Connect access") { openHealthConnectAccess() })
        healthStatusText = smallText(HealthConnectAudit.availabilitySummary(this))
        root.addView(healthStatusText)

        statusText = smallText("")
        root.addView(statusText)

        // The ScrollView lets the long column scroll on small screens.
        setContentView(ScrollView(this).apply {
            addView(root)
        }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Fills the status views that were just created.
        refreshStatus()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent returns the new link while it is handled.
        setIntent(intent)
        applySetupIntent(intent)
    }

    /**
     * Re-saves the stored values unchanged, except the folder, which is taken from
     * selectedFolderUri.
     */
    private fun saveConfig() {
        val config = CompanionConfig.load(this)
        CompanionConfig.save(this, config.serverUrl, config.patientId, config.patientDisplayName, config.token, selectedFolderUri)
    }

    /**
     * Collects every problem instead of stopping at the first one. For example, a blank URL
     * together with a 20-character token yields two messages.
     */
    private fun setupProblems(requireLocalFolder: Boolean = false): List<String> {
        val config = CompanionConfig.load(this)
        val serverUrl = config.serverUrl
        val patientId = config.patientId
        val token = config.token
        val problems = mutableListOf<String>()
        val serverUri = runCatching { Uri.parse(serverUrl) }.getOrNull()
        if (serverUrl.isBlank()) {
            problems.add("LoopCoach URL is required.")
        } else if (serverUri == null || serverUri.host.isNullOrBlank() || serverUri.scheme !in setOf("http", "https")) {
            problems.add("LoopCoach URL must start with https:// or http://.")
        }
        if (patientId.isBlank()) {
            problems.add("Patient ID is required.")
        } else if (patientId.any { it.isWhitespace() }) {
            problems.add("Patient ID cannot contain spaces.")
        }
        if (token.isBlank()) {
            problems.add("Companion token is required.")
        } else if (token.length < 32) {
            problems.add("Companion token looks too short. Generate and save a token in LoopCoach Settings.")
        }
        // The folder is checked only on request, because testing the connection needs no local
        // folder.
        if (requireLocalFolder) {
            if (selectedFolderUri.isNullOrBlank()) {
                problems.add("AAPS folder is not selected.")
            } else if (!CompanionConfig.hasFolderReadAccess(this, selectedFolderUri)) {
                problems.add("AAPS folder permission missing. Choose the AAPS folder again.")
            }
        }
        return problems
    }

    private fun validateSetup(requireLocalFolder: Boolean = false): Boolean {
        val problems = setupProblems(requireLocalFolder)
        if (problems.isEmpty()) {
            return true
        }
        // Problems are joined with single spaces into one error, and the status view shows that
        // error at once.
        CompanionConfig.markError(this, problems.joinToString(" "))
        refreshStatus()
        return false
    }

    /**
     * The checks run in order: setup validation, then config.isReady, then folder access.
     * Scheduling happens only when all three pass. With a null message the current status text is
     * kept, which lets uploadNow keep its own upload result.
     */
    private fun enableBackgroundUploadsIfReady(successMessage: String? = null): Boolean {
        if (!validateSetup(requireLocalFolder = true)) {
            return false
        }
        val config = CompanionConfig.load(this)
        if (!config.isReady) {
            return false
        }
        if (!CompanionConfig.hasFolderReadAccess(this, config.folderUri)) {
            CompanionConfig.markError(this, "AAPS folder permission missing. Choose the AAPS folder again.")
            return false
        }
        WorkScheduler.enablePeriodicUpload(this)
        WorkScheduler.enqueueUploadNow(this)
        CompanionConfig.markBackgroundEnabled(this)
        if (successMessage != null) {
            CompanionConfig.markSuccess(this, successMessage)
        }
        return true
    }

    private fun applySetupIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        // Consume the deep link so it is not applied again
        intent.data = null
        setIntent(intent)
        // Only the "pair" and "setup" hosts do anything, and any other host is ignored after the
        // data is cleared.
        when (uri.host) {
            "pair" -> {
                val code = uri.getQueryParameter("code").orEmpty()
                val url = uri.getQueryParameter("serverUrl") ?: "https://loopcoach.example"
                // A pair link with a blank or missing code is ignored without any message.
                if (code.isNotBlank()) {
                    if (Uri.parse(url).scheme !in setOf("http", "https")) {
                        CompanionConfig.markError(this, "LoopCoach URL must start with https:// or http://.")
                        refreshStatus()
                    } else {
                        confirmLink("Pair this phone with the LoopCoach server at $url?") { pairCompanion(code, url) }
                    }
                }
            }
            "setup" -> {
                // The dialog names the URL that applyLegacySetupUri will save, including the
                // fallback to the stored URL when the link has none.
                val server = uri.getQueryParameter("serverUrl") ?: uri.getQueryParameter("url") ?: CompanionConfig.load(this).serverUrl
                confirmLink("Apply this setup link? AAPS uploads will go to $server.") { applyLegacySetupUri(uri) }
            }
        }
    }

    // A link from any page or app changes where health data goes only once the user agrees
    private fun confirmLink(question: String, apply: () -> Unit) {
        // Cancel only dismisses the dialog, so nothing from the link is applied or stored.
        AlertDialog.Builder(this)
            .setMessage(question)
            .setPositiveButton("Continue") { _, _ -> apply() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun pairCompanion(code: String = pairingCodeInput.text.toString(), serverUrl: String = "https://loopcoach.example") {
        val cleanCode = code.trim()
        if (cleanCode.isBlank()) {
            CompanionConfig.markError(this, "Enter the one-time pairing code from LoopCoach.")
            refreshStatus()
            return
        }
        // Placeholder text that stays until the coroutine below records its result.
        statusText.text = "Connecting to LoopCoach..."
        // lifecycleScope resumes on the main thread, so the views can be touched after withContext
        // returns, and the work stops if the activity is destroyed.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                pairWithServer(serverUrl, cleanCode)
            }
            // Saves the values returned by the server, not the URL or code from the link, and
            // keeps the current folder.
            result.onSuccess { payload ->
                CompanionConfig.save(
                    this@MainActivity,
                    serverUrl = payload.serverUrl,
                    patientId = payload.patientId,
                    patientDisplayName = payload.patientDisplayName,
                    token = payload.token,
                    folderUri = selectedFolderUri,
                )
                CompanionConfig.markSuccess(this@MainActivity, "Connected to LoopCoach.")
                // Must run before reportSetupCheckIn, because rendering replaces statusText and
                // the check-in text has to land on the new view.
                renderContent()
                reportSetupCheckIn("Pairing complete")
                // Opens the folder picker right after pairing when no readable folder is set.
                promptForAapsFolderIfNeeded()
            }
            result.onFailure {
                CompanionConfig.markError(this@MainActivity, it.message ?: "Pairing failed")
                refreshStatus()
            }
        }
    }

    private fun applyLegacySetupUri(uri: Uri) {
        // The check is repeated here because the host was checked by applySetupIntent but the
        // scheme was not.
        if (uri.scheme != "loopcoach-companion" || uri.host != "setup") {
            return
        }
        val current = CompanionConfig.load(this)
        // Each field accepts two parameter names, and a missing parameter keeps the stored value.
        // A parameter that is present but empty replaces it with a blank, which setupProblems then
        // reports.
        val serverUrl = uri.getQueryParameter("serverUrl") ?: uri.getQueryParameter("url")
        val patientId = uri.getQueryParameter("patientId") ?: uri.getQueryParameter("patient")
        val token = uri.getQueryParameter("token")
        // A link with none of the three fields changes nothing and gives no feedback.
        if (serverUrl.isNullOrBlank() && patientId.isNullOrBlank() && token.isNullOrBlank()) {
            return
        }
        CompanionConfig.save(
            this,
            serverUrl = serverUrl ?: current.serverUrl,
            patientId = patientId ?: current.patientId,
            patientDisplayName = current.patientDisplayName,
            token = token ?: current.token,
            folderUri = selectedFolderUri,
        )
        renderContent()
        // When scheduling fails, the success text replaces the error recorded by validation.
        // validateSetup without the folder check then decides whether to run the server check-in
        // or to record the remaining problems as an error.
        if (!enableBackgroundUploadsIfReady("Setup link applied. Background uploads enabled.")) {
            CompanionConfig.markSuccess(this, "Setup link applied. Choose the AAPS folder next.")
            if (validateSetup()) {
                reportSetupCheckIn("Setup link applied")
                promptForAapsFolderIfNeeded()
            }
        }
        refreshStatus()
    }

    private fun promptForAapsFolderIfNeeded() {
        // The picker opens when no folder is chosen or when access to the saved one has been lost.
        if (selectedFolderUri.isNullOrBlank() || !CompanionConfig.hasFolderReadAccess(this, selectedFolderUri)) {
            folderPicker.launch(null)
        }
    }

    /**
     * The prefix begins the final message, so "Pairing complete" and a check message "X" become
     * "Pairing complete. X".
     */
    private fun reportSetupCheckIn(prefix: String) {
        statusText.text = "Checking LoopCoach setup..."
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                loadSetupCheckMessage()
            }
            result.onSuccess { message ->
                CompanionConfig.markSuccess(this@MainActivity, "$prefix. $message")
            }
            result.onFailure {
                CompanionConfig.markError(this@MainActivity, "$prefix, but LoopCoach setup check failed: ${it.message ?: "Connection failed"}")
            }
            refreshStatus()
        }
    }

    private fun testConnection() {
        // Saving first makes the stored config carry the current folder before it is validated.
        saveConfig()
        if (!validateSetup()) {
            return
        }
        statusText.text = "Testing connection..."
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runConnectionTest()
            }
            result.onSuccess { message ->
                CompanionConfig.markSuccess(this@MainActivity, message)
            }
            result.onFailure {
                CompanionConfig.markError(this@MainActivity, it.message ?: "Connection test failed")
            }
            refreshStatus()
        }
    }

    /**
     * Requires a readable folder, unlike testConnection.
     */
    private fun uploadNow() {
        saveConfig()
        if (!validateSetup(requireLocalFolder = true)) {
            return
        }
        statusText.text = "Uploading..."
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runUpload()
            }
            result.onSuccess { message ->
                CompanionConfig.markSuccess(this@MainActivity, message)
                // After a successful manual upload this also tries to turn on background uploads.
                // It passes no message so the upload result stays visible, but a failed check
                // still records its error.
                enableBackgroundUploadsIfReady()
            }
            result.onFailure {
                CompanionConfig.markError(this@MainActivity, it.message ?: "Upload failed")
            }
            refreshStatus()
        }
    }

    private fun scanFolder() {
        saveConfig()
        if (!validateSetup(requireLocalFolder = true)) {
            return
        }
        statusText.text = "Scanning folder..."
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runFolderScan()
            }
            result.onSuccess { message ->
                CompanionConfig.markScan(this@MainActivity, message)
                CompanionConfig.markInfo(this@MainActivity, message)
            }
            result.onFailure {
                CompanionConfig.markError(this@MainActivity, it.message ?: "Folder scan failed")
            }
            refreshStatus()
        }
    }

    private fun resetUploadedHistory() {
        // Clears the store immediately on the main thread without asking for confirmation.
        UploadedHashStore(this).clear()
        CompanionConfig.markInfo(this, "Uploaded file history reset. The next upload can resend files that were skipped before.")
        refreshStatus()
    }

    private fun openAppSettings() {
        // The package: URI makes the settings screen open on this app's own details page.
        val uri = Uri.parse("package:$packageName")
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
        runCatching { startActivity(intent) }
            .onFailure {
                CompanionConfig.markError(this, "Could not open Android app settings.")
                refreshStatus()
            }
    }

    private fun requestHealthConnectAccess() {
        // An outdated provider sends the user to update it, an available SDK requests permissions,
        // and every other state just shows the availability summary.
        when (HealthConnectAudit.availability(this)) {
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> openHealthConnectAccess()
            HealthConnectClient.SDK_AVAILABLE -> runCatching { HealthConnectAudit.requestedPermissions(this) }
                .onSuccess { permissions ->
                    if (permissions.isEmpty()) {
                        healthStatusText.text = "No supported Health Connect permissions were found."
                    } else {
                        // The result is delivered to healthPermissionLauncher, which then reruns
                        // the audit.
                        healthPermissionLauncher.launch(permissions)
                    }
                }
                .onFailure {
                    healthStatusText.text = "Could not prepare Health Connect permissions: ${it.message ?: "unknown error"}"
                }
            else -> {
                healthStatusText.text = HealthConnectAudit.availabilitySummary(this)
            }
        }
    }

    private fun runHealthConnectAudit() {
        healthStatusText.text = "Checking Health Connect..."
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runHealthAudit()
            }
            // A successful audit string is shown as is, and a failure is turned into a message.
            healthStatusText.text = result.getOrElse {
                "Health Connect check failed: ${it.message ?: "unknown error"}"
            }
        }
    }

    private fun openHealthConnectAccess() {
        // The target depends on availability: an update link to the Health Connect store listing,
        // the manage-data screen, or null for any other state.
        val intent = when (HealthConnectAudit.availability(this)) {
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ->
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding"),
                )
            HealthConnectClient.SDK_AVAILABLE ->
                runCatching { HealthConnectClient.getHealthConnectManageDataIntent(this) }.getOrNull()
            else -> null
        }
        // A missing intent and a failed launch both show the same install-or-update message.
        if (intent == null || runCatching { startActivity(intent) }.isFailure) {
            healthStatusText.text = "Could not open Health Connect. Install or update it from Google Play."
        }
    }

    /**
     * Updates the status in two steps: right away with "checking..." in place of the job state,
     * then again once loadJobState returns from the IO thread. If calls overlap, the last
     * coroutine to finish sets the final text.
     */
    private fun refreshStatus() {
        if (::folderText.isInitialized) {
            folderText.text = "Folder: ${CompanionConfig.folderLabel(this)}"
        }
        statusText.text = CompanionConfig.statusSummary(this, "checking...") + "\n\n" + CompanionConfig.lastStatus(this)
        lifecycleScope.launch {
            val jobState = withContext(Dispatchers.IO) {
                loadJobState()
            }
            statusText.text = CompanionConfig.statusSummary(this@MainActivity, jobState) + "\n\n" + CompanionConfig.lastStatus(this@MainActivity)
        }
    }

    private fun copyDiagnostics() {
        saveConfig()
        val config = CompanionConfig.load(this)
        // The config and the health text are read on the main thread before switching to IO,
        // because views must not be read from a background thread.
        val healthStatus = healthStatusText.text.toString()
        statusText.text = CompanionConfig.statusSummary(this, "checking...") + "\n\n" + CompanionConfig.lastStatus(this)
        lifecycleScope.launch {
            val diagnostics = withContext(Dispatchers.IO) {
                buildDiagnostics(config, healthStatus)
            }
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // The diagnostics go to the clipboard as plain text, replacing what was there.
            clipboard.setPrimaryClip(ClipData.newPlainText("LoopCoach diagnostics", diagnostics))
            Toast.makeText(this@MainActivity, "Diagnostics copied", Toast.LENGTH_SHORT).show()
            CompanionConfig.markInfo(this@MainActivity, "Diagnostics copied to clipboard.")
            refreshStatus()
        }
    }

    /**
     * The view helpers below pass their padding to setPadding, which takes raw pixels.
     */
    private fun title(text: String) = TextView(this).apply {
        this.text = text
        textSize = 28f
        typeface = Typeface.DEFAULT_BOLD
        setPadding(0, 0, 0, 24)
    }

    private fun label(text: String) = TextView(this).apply {
        this.text = text
        textSize = 14f
        typeface = Typeface.DEFAULT_BOLD
        setPadding(0, 18, 0, 6)
    }

    private fun smallText(text: String) = TextView(this).apply {
        this.text = text
        textSize = 14f
        setPadding(0, 10, 0, 8)
    }

    private fun input(value: String, password: Boolean = false, hint: String? = null) = EditText(this).apply {
        setText(value)
        hint?.let { this.hint = it }
        setSingleLine(true)
        // With password set, the text-class flag is combined with the password variation so the
        // input is masked.
        inputType = if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT
    }

    private fun button(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        // Wraps the lambda so callers pass a plain action without a View parameter.
        setOnClickListener { onClick() }
    }
}
