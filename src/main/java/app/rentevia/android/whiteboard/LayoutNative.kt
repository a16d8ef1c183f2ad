package app.rentevia.android.whiteboard

// Moteur de layout natif (bibliothèque layout_core), appelé avec l'arbre
// sérialisé en JSON.
object LayoutNative {
  /**
   * Loaded once, on first use of LayoutNative; fails there if the library is absent.
   */
  init { System.loadLibrary("layout_core") }
  external fun layout(treeJson: String): String
}
