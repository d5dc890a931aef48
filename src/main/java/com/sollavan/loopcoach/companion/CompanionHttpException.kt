/*
 * Wraps an HTTP status code; 408, 429 and codes of 500 or more are marked retryable.
 */
package com.sollavan.loopcoach.companion

class CompanionHttpException(val code: Int, message: String) : Exception(message) {
    val retryable: Boolean = code == 408 || code == 429 || code >= 500
}
