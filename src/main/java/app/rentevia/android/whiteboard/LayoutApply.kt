package app.rentevia.android.whiteboard

import app.rentevia.android.core.LayoutXY
import app.rentevia.android.core.Person
import app.rentevia.android.core.Tree

// Applique des positions de layout à l'arbre : seules les positions changent.
// Pur (sans cache). [mode] = formule du jeu de positions appliqué.
fun applyLayout(tree: Tree, positions: Map<String, LayoutXY>, mode: String): Tree =
  tree.copy(
    persons = tree.persons.map { p ->
      positions[p.id]?.let { p.copy(posX = it.x, posY = it.y) } ?: p
    },
    layoutFormat = mode,
  )

// Doit-on relancer le layout ? Seulement si le jeu de positions appliquées ne
// correspond plus à la formule choisie.
fun layoutNeedsRecompute(applied: String?, picked: String): Boolean = applied != picked
