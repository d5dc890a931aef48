/*
 * Pairs an HTTP status code with its body; ok holds for 200–299.
 */
package com.sollavan.loopcoach.companion

data class UploadResult(val code: Int, val body: String) {
    val ok: Boolean = code in 200..299
}
