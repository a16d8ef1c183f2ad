/*
 * Serializable immutable value bundling email, password and code strings into one payload.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

@Serializable data class BackupVerifyReq(val email: String, val password: String, val code: String)
