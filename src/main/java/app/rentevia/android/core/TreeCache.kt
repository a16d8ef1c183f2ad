package app.rentevia.android.core

import android.content.Context
import kotlinx.serialization.encodeToString
import java.io.File

/**
 * Last-known-good offline tree cache. Stored as JSON under the app's private
 * [Context.filesDir]; every failure while reading, writing or deleting is swallowed.
 */
object TreeCache {
    private const val FILE = "tree_cache.json"

    fun load(ctx: Context): CachedTree? = runCatching {
        val f = File(ctx.filesDir, FILE)
        // A missing file and unreadable or mismatched JSON both come back as null, so callers
        // cannot tell them apart.
        if (!f.exists()) null else defaultJson.decodeFromString<CachedTree>(f.readText())
    }.getOrNull()

    /** Nothing is written when there is no space id. */
    fun save(ctx: Context, spaceId: String?, myPersonId: String?, role: String?, tree: Tree) {
        if (spaceId == null) return
        runCatching {
            // Overwrites the single cache file, so only the last saved space is kept.
            File(ctx.filesDir, FILE).writeText(defaultJson.encodeToString(CachedTree(spaceId, myPersonId, tree, role)))
        }
    }

    /** Deletes the cached tree. */
    fun clear(ctx: Context) {
        runCatching { File(ctx.filesDir, FILE).delete() }
    }
}
