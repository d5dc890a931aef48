/*
 * Walks a user-granted document tree and returns the JSON, ZIP and CSV files in it, newest first.
 * scan opens the root from the tree URI and returns an empty list if that fails. collect then
 * recurses through subfolders and adds matches to one shared list, which scan sorts at the end.
 */
package com.sollavan.loopcoach.companion

import android.content.Context
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

object AapsFileScanner {
    fun scan(context: Context, treeUri: Uri): List<AapsCandidate> {
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: return emptyList()
        val out = mutableListOf<AapsCandidate>()
        collect(root, out, depth = 0)
        // Files with the same lastModified are ordered by name, so the result order is stable.
        return out.sortedWith(compareByDescending<AapsCandidate> { it.lastModified }.thenBy { it.name })
    }

    // Recurses at most three levels below the chosen folder.
    private fun collect(dir: DocumentFile, out: MutableList<AapsCandidate>, depth: Int) {
        if (depth > 3) return
        val children = try {
            dir.listFiles()
        } catch (_: Throwable) {
            // A listing failure at any depth aborts the whole scan with this message instead of
            // skipping that folder.
            throw IllegalStateException("AAPS folder permission missing. Choose the AAPS folder again.")
        }
        for (child in children) {
            if (child.isDirectory) {
                collect(child, out, depth + 1)
                continue
            }
            // Entries without a name are skipped.
            val name = child.name ?: continue
            val lower = name.lowercase()
            if (lower.endsWith(".json") || lower.endsWith(".zip") || lower.endsWith(".csv")) {
                out += AapsCandidate(child.uri, name, child.lastModified())
            }
        }
    }
}
