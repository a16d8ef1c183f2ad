package app.rentevia.android.core

/**
 * Side-effect-free rule that picks which `Person` a force-filled card targets.
 */
object ForceFill {

    /**
     * Resolve which person a force-filled card should target.
     *
     * @param tree the loaded tree, or null if none.
     * @param myPersonId the chosen person id, or null if none is set.
     * @param confirmed whether force-fill is enabled.
     * @return the first `Person` with [myPersonId] whose given name is blank,
     *   or null if force-fill is off, the inputs are missing, or no such
     *   person exists in the tree.
     */
    fun target(tree: Tree?, myPersonId: String?, confirmed: Boolean): Person? {
        // Force-fill off or any missing input returns null without scanning the tree.
        if (!confirmed || tree == null || myPersonId == null) return null
        // A null given name is treated as empty, so null, empty and whitespace-only names all
        // qualify.
        return tree.persons.firstOrNull { it.id == myPersonId && (it.givenName ?: "").isBlank() }
    }
}
