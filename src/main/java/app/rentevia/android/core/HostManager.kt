package app.rentevia.android.core

import android.content.Context
import android.content.SharedPreferences
import android.telephony.TelephonyManager
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Locale

/**
 * Host-failover клиента Rentevia.
 *
 * РФ-рантайм стартует с rentevia.ru, остальные — с rentevia.app. Host-aware запросы
 * идут через [withFallback]: на .app при сетевой ошибке падаем на .ru и сохраняем
 * выбор в prefs.
 *
 * [Api] получает host через baseUrl; срабатывание [Api.onNetworkError] на .app
 * переводит весь последующий трафик на .ru.
 */
class HostManager(
    app: Context,
    private val api: Api,
) {
    private companion object {
        const val PREFS = "rentevia"
        const val KEY_HOST = "host"
        const val RU = "https://rentevia.ru/api"
        const val APP = "https://rentevia.app/api"
        const val APP_HEALTH = "https://rentevia.app/healthz"
    }

    private val prefs: SharedPreferences =
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Bounded probe-клиент (request 4с, connect 3с, socket 4с).
    private val probe = HttpClient(OkHttp) {
        expectSuccess = false // 5xx не считается ошибкой
        install(HttpTimeout) {
            requestTimeoutMillis = 4000; connectTimeoutMillis = 3000; socketTimeoutMillis = 4000
        }
    }

    // A failover saved in prefs outlives the process; without one the location decides.
    @Volatile
    private var current: String =
        when (prefs.getString(KEY_HOST, null)) { "ru" -> RU; "app" -> APP; else -> if (inRussia(app)) RU else APP }

    init {
        // Api gets the detected host before any request is made.
        api.baseUrl = current
        // Авто-failover: на .app сетевой сбой посреди запроса → спуск на .ru.
        api.onNetworkError = { e ->
            if (current == APP && isNetworkError(e)) { setHost(RU); true } else false
        }
    }

    val onApp: Boolean
        get() = current == APP

    private fun setHost(base: String) {
        current = base
        api.baseUrl = base
        // Stored as the short tag "app" or "ru", not the full URL.
        prefs.edit().putString(KEY_HOST, if (base == APP) "app" else "ru").apply()
    }

    /** Выполнить host-aware [block]; на сетевом сбое .app — спуск на .ru + повтор. */
    suspend fun <T> withFallback(block: suspend () -> T): T =
        try {
            block()
        } catch (e: Exception) {
            // Failover happens only from .app; on .ru the exception is rethrown unchanged, so the
            // switch goes one way.
            if (current == APP && isNetworkError(e)) {
                // The block runs a second time after the switch, so it must tolerate being
                // repeated; a failure on the retry propagates.
                setHost(RU); block()
            } else throw e
        }

    /** РФ-локация по SIM / mobile-сети / locale. */
    private fun inRussia(context: Context): Boolean {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val net = tm?.networkCountryIso?.lowercase() ?: ""
        val sim = tm?.simCountryIso?.lowercase() ?: ""
        if (net == "ru" || sim == "ru") return true
        // A known non-Russian network or SIM wins over a Russian locale; the locale is consulted
        // only when both ISO codes are empty.
        if (net.isNotEmpty() || sim.isNotEmpty()) return false
        val loc = Locale.getDefault()
        return loc.country.equals("RU", ignoreCase = true) || loc.language == "ru"
    }

    /* Активного ping-а .app нет; вызов зарезервирован (no-op). */
    suspend fun probeAppIfOnRu() { }

    private fun isNetworkError(e: Throwable?): Boolean {
        if (e == null) return false
        when (e) {
            is HttpRequestTimeoutException, is ConnectTimeoutException,
            is SocketTimeoutException, is IOException -> return true
        }
        // Walks the cause chain, so an IOException wrapped in another exception still counts;
        // recursion stops at a null cause.
        return isNetworkError(e.cause)
    }
}
