package app.rentevia.android

import android.content.Context
import android.util.Log
import app.rentevia.android.core.GenBand
import app.rentevia.android.core.LayoutResult
import app.rentevia.android.core.Tree
import app.rentevia.android.core.defaultJson
import app.rentevia.android.whiteboard.LayoutNative
import app.rentevia.android.whiteboard.applyLayout
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Lays out the harness tree through the native layout engine.
 *
 * Only the "classic" format is laid out; any other format, a missing position
 * map or a failure returns the tree unchanged with no bands.
 */
internal fun harnessLayout(tree: Tree, format: String): Pair<Tree, List<GenBand>> {
    if (format != "classic") return tree to emptyList()
    return try {
        val input = defaultJson.encodeToJsonElement(Tree.serializer(), tree).jsonObject
        // Map plus lets the right side win, so this sets "mode" to "classic" even if the encoded
        // tree already has a "mode" key.
        val mutated = JsonObject(input + ("mode" to JsonPrimitive("classic")))
        val json = defaultJson.encodeToString(JsonObject.serializer(), mutated)
        val result = defaultJson.decodeFromString(LayoutResult.serializer(), LayoutNative.layout(json))
        // Without positions there is nothing to apply, so no bands are returned either.
        val positions = result.positions ?: return tree to emptyList()
        applyLayout(tree, positions, "classic") to (result.bands ?: emptyList<GenBand>())
    } catch (e: Exception) {
        Log.e("TLHarness", "Раскладка стенда не удалась", e)
        tree to emptyList()
    }
}

/** Harness fixture file, or null when none exists. */
private fun harnessFile(context: android.content.Context): File? {
    val candidates = listOf(
        context.getExternalFilesDir(null)?.let { java.io.File(it, "harness-data.json") },
        File(context.filesDir, "harness-data.json"),
    )
    // The external-storage copy wins when both exist; getExternalFilesDir returns null when that
    // storage is unavailable, leaving only the internal file.
    return candidates.filterNotNull().firstOrNull { it.exists() }
}

/**
 * Any read or parse failure is logged and yields null.
 */
internal fun loadHarnessTree(file: File): Tree? = try {
    defaultJson.decodeFromString(Tree.serializer(), file.readText())
} catch (e: Exception) {
    android.util.Log.e("TLHarness", "Не удалось разобрать фикстуру ${file.absolutePath}", e)
    null
}
