/*
 * Exception carrying an HTTP status and response body, with message formatted like "HTTP 404: not
 * found".
 */
package app.rentevia.android.core

class ApiException(val status: Int, val bodyText: String) : Exception("HTTP $status: $bodyText")
