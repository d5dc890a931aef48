/*
 * Carries out the companion's server calls: pairing, pings, status reports and the upload of the
 * newest export file, plus a local summary of the chosen folder. Every request goes through send
 * as a single POST. post wraps JSON bodies for it, and url builds endpoints from the saved server
 * address. uploadNewest scans, hashes the newest file and asks UploadedHashStore whether that name
 * and content were already sent. Response bodies are parsed by json, which turns an empty body
 * into an empty object.
 */
package com.sollavan.loopcoach.companion

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.DateFormat
import java.util.Date

/**
 * Speaks HTTP to the LoopCoach server. Every call after pairing carries the companion token; any
 * non-2xx answer becomes a CompanionHttpException with the server's own message.
 */
class UploadRepository(private val context: Context) {

    fun pair(serverUrl: String, pairingCode: String): CompanionPairingResult {
        // Surrounding spaces and every trailing slash are removed, so the same base serves both
        // the request and the fallback serverUrl.
        val base = serverUrl.trim().trimEnd('/')
        // A null config means no Authorization or X-Patient-Id headers, since no token exists yet.
        // getString below throws when patientId or token is absent, which fails the pairing.
        val answer = json(post("$base/api/companion/pair", null, JSONObject().put("code", pairingCode)).body)
        return CompanionPairingResult(
            serverUrl = answer.optString("serverUrl").ifBlank { base },
            patientId = answer.getString("patientId"),
            patientDisplayName = answer.optString("patientDisplayName"),
            token = answer.getString("token"),
        )
    }

    fun ping(config: LoopCoachConfig, mode: String = "test"): String {
        val result = post(url(config, "ping"), config, JSONObject().put("mode", mode).put("appVersion", BuildConfig.VERSION_NAME))
        // An empty body or blank message gives the fixed success text. A non-JSON body makes json
        // throw.
        return json(result.body).optString("message").ifBlank { "LoopCoach connection OK." }
    }

    fun reportStatus(config: LoopCoachConfig, runMode: String, status: String) {
        post(url(config, "status"), config, JSONObject().put("runMode", runMode).put("status", status))
    }

    fun uploadNewest(config: LoopCoachConfig, runMode: String = "manual"): String {
        // The first scanned candidate is taken as the newest. With none, a message is returned and
        // nothing is sent.
        val newest = scan(config).firstOrNull() ?: return "No AAPS export files found in the selected folder."
        val bytes = context.contentResolver.openInputStream(newest.uri)?.use { it.readBytes() }
            ?: error("Could not read ${newest.name}.")
        // Each digest byte becomes two lowercase hex digits, e.g. byte 10 gives "0a", so the
        // 32-byte SHA-256 digest yields 64 characters.
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val hashes = UploadedHashStore(context)
        if (hashes.contains(config, newest.name, hash)) {
            return "Newest AAPS file ${newest.name} was already uploaded. Nothing new to send."
        }
        // Both values are form-encoded, so a space becomes "+" and "&" becomes "%26" and cannot
        // split the query.
        val query = "fileName=${URLEncoder.encode(newest.name, "UTF-8")}&runMode=${URLEncoder.encode(runMode, "UTF-8")}"
        val result = send(url(config, "uploads") + "?" + query, config, newest.uploadContentType, bytes, mapOf("X-File-Sha256" to hash))
        // Marking happens only after send returns. A refused or failed upload throws first and
        // leaves the file to be sent on the next run.
        hashes.markUploaded(config, newest.name, hash)
        val message = json(result.body).optString("message")
        return "Uploaded ${newest.name} (${bytes.size} bytes). $message".trim()
    }

    fun scanFolder(config: LoopCoachConfig): String = scanDiagnostics(config).summary

    fun localScanSummary(config: LoopCoachConfig): String = scanFolder(config)

    private fun scanDiagnostics(config: LoopCoachConfig): AapsScanDiagnostics {
        val files = scan(config)
        val newest = files.firstOrNull()
        val modified = newest?.let { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it.lastModified)) }
        val summary = if (newest == null) {
            "No AAPS files (.json, .csv, .zip) found."
        } else {
            "${files.size} AAPS file(s); newest ${newest.name} ($modified)"
        }
        return AapsScanDiagnostics(files.size, newest?.name, modified, summary)
    }

    private fun scan(config: LoopCoachConfig): List<AapsCandidate> {
        val folderUri = config.folderUri ?: error("AAPS folder is not selected.")
        return AapsFileScanner.scan(context, Uri.parse(folderUri))
    }

    /**
     * All trailing slashes are trimmed first, so exactly one slash joins the address and "/api".
     */
    private fun url(config: LoopCoachConfig, path: String) = "${config.serverUrl.trimEnd('/')}/api/companion/$path"

    private fun post(url: String, config: LoopCoachConfig?, body: JSONObject): UploadResult =
        send(url, config, "application/json", body.toString().toByteArray(Charsets.UTF_8))

    private fun send(url: String, config: LoopCoachConfig?, contentType: String, body: ByteArray, headers: Map<String, String> = emptyMap()): UploadResult {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            // Connecting waits at most 15 s and each read 60 s, so a silent server fails the call
            // instead of blocking the worker.
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            if (config != null) {
                connection.setRequestProperty("Authorization", "Bearer ${config.token}")
                connection.setRequestProperty("X-Patient-Id", config.patientId)
            }
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            // errorStream can be null, in which case the body becomes empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val result = UploadResult(code, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
            if (!result.ok) {
                // runCatching keeps a non-JSON error body from hiding the HTTP failure. A blank or
                // missing error field falls back to the generic text, e.g. a 503 with an empty
                // body gives "answered HTTP 503.".
                val message = runCatching { json(result.body).optString("error") }.getOrNull()
                throw CompanionHttpException(code, message?.ifBlank { null } ?: "LoopCoach answered HTTP $code.")
            }
            return result
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A body that is not valid JSON throws JSONException here.
     */
    private fun json(body: String) = if (body.isBlank()) JSONObject() else JSONObject(body)
}
