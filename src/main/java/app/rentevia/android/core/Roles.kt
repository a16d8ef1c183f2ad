package app.rentevia.android.core

/** Shared role logic; decides which editing affordances the UI offers. */
object Roles {
    /** Editors and admins can edit; any other role is read-only. */
    fun canEdit(role: String?) = role == "admin" || role == "editor"
}
