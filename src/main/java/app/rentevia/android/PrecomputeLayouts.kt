/*
 * Encodes the tree as a JSON object and merges a mode key into it. The native layout's decoded
 * result then fills the cache, keyed by tree and format.
 */
package app.rentevia.android

import android.util.Log

import app.rentevia.android.core.LayoutResult
import app.rentevia.android.core.Tree
import app.rentevia.android.core.defaultJson
import app.rentevia.android.whiteboard.LayoutCache
import app.rentevia.android.whiteboard.LayoutNative

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Предпосчёт кеша раскладки для radial/classic: раскладываем нативно и кладём
 * positions+bands в LayoutCache под ключом (tree, fmt). Уже посчитанные форматы
 * пропускаются; ошибки проглатываются.
 */
internal fun precomputeLayouts(tree: Tree) {
    for (fmt in listOf("radial", "classic")) {
        if (LayoutCache.get(tree, fmt) != null) continue
        val t0 = System.nanoTime()
        // Any exception from encoding, the native layout or decoding ends only this format's
        // attempt, with no timing log, and the loop continues.
        runCatching {
            val treeObj = defaultJson.encodeToJsonElement(Tree.serializer(), tree).jsonObject
            val req = defaultJson.encodeToString<JsonObject>(
                JsonObject(treeObj + ("mode" to JsonPrimitive(fmt))),
            )
            val layout = defaultJson.decodeFromString<LayoutResult>(LayoutNative.layout(req))
            // A result without positions caches nothing, so that format is computed again on the
            // next call.
            layout.positions?.let {
                LayoutCache.put(tree, fmt, LayoutCache.Entry(it, layout.bands.orEmpty()))
            }
            val ms = (System.nanoTime() - t0) / 1_000_000
            Log.i("TLLayout", "предпосчёт[$fmt]: ${ms}мс (карт: ${tree.persons.size})")
        }
    }
}
