package app.rentevia.android.whiteboard

import app.rentevia.android.core.GenBand
import app.rentevia.android.core.LayoutXY
import app.rentevia.android.core.Tree

import java.util.concurrent.ConcurrentHashMap

// Cache mémoire du layout : positions + bandes de génération, indexés par une
// empreinte (type FNV) de la structure du graphe (ids + liens) et la formule.
object LayoutCache {
  data class Entry(
    val positions: Map<String, LayoutXY>,
    val bands: List<GenBand>,
  )

  private val store = ConcurrentHashMap<String, Entry>()

  private fun keyMix(h: Long, s: String): Long {
    var x = h
    /**
     * FNV-1a step: xor one byte, then multiply; Long overflow wraps by design.
     */
    for (b in s.encodeToByteArray()) { x = x xor (b.toLong() and 0xFF); x *= 0x100000001b3 }
    return x
  }

  fun key(t: Tree, mode: String): String {
    var h = 1469598103934665603L
    for (p in t.persons) h = keyMix(h, p.id)
    for (u in t.unions) { h = keyMix(h, u.id); h = keyMix(h, u.partnerAId); h = keyMix(h, u.partnerBId) }
    for (f in t.filiations) { h = keyMix(h, f.childId); h = keyMix(h, f.unionId ?: "") }
    // Mode and person count sit outside the hash, so differing modes or counts never share a key.
    return "$mode|${t.persons.size}|${h.toULong().toString(16)}"
  }

  fun get(t: Tree, mode: String): Entry? = store[key(t, mode)]

  fun put(t: Tree, mode: String, e: Entry) {
    // Holds at most nine entries; the next put then drops them all.
    if (store.size > 8) store.clear() // borne simple : on vide tout au-delà de 8 entrées
    store[key(t, mode)] = e
  }
}
