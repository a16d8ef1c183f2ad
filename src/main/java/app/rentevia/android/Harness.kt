package app.rentevia.android

import app.rentevia.android.core.GenBand
import app.rentevia.android.core.Tree

/** Load state of a harness fixture: Loading, then Ready with the laid-out
 *  tree and its generation bands, or Failed when it can't be loaded. */
internal sealed interface Harness {
    /**
     * Loading and Failed carry no data, so each is a single data object.
     */
    data object Loading : Harness
    data class Ready(val tree: Tree, val bands: List<GenBand>) : Harness
    data object Failed : Harness
}
