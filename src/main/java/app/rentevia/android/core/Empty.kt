/*
 * Defines a serializable class without properties, which kotlinx JSON encodes as an empty object.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

@Serializable
class Empty
