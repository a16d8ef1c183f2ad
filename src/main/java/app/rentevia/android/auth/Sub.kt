package app.rentevia.android.auth

/**
 * Local routing enum describing which sub-screen of the
 * login screen is shown.
 */
internal enum class Sub { MAIN, RESET, BACKUP }
