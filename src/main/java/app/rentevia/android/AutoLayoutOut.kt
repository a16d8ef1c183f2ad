package app.rentevia.android

import app.rentevia.android.whiteboard.LayoutNative

/**
 * Авто-раскладка прямо на телефоне через нативную раскладку (LayoutNative).
 * Возвращает JSON-ответ раскладки.
 */
internal fun autoLayoutOut(json: String): String = LayoutNative.layout(json)
