package app.rentevia.android.core

/**
 * User-selectable app UI language.
 *
 * [tag] is the language tag; it is empty for [AUTO].
 */
enum class AppLanguage(val tag: String) {
    /**
     * Only AUTO has an empty tag; the others hold language codes.
     */
    AUTO(""),
    RU("ru"),
    EN("en")
}
