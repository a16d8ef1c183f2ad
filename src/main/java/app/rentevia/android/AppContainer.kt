package app.rentevia.android

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.rentevia.android.auth.BridgeResult
import app.rentevia.android.core.Api
import app.rentevia.android.core.HostManager
import app.rentevia.android.core.ThemeMode
import app.rentevia.android.core.ThemePrefs
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Application-scoped singletons, held once on the Application and built
 * eagerly when the container is created.
 */
class AppContainer(app: Context) {
    val api: Api = Api()
    /**
     * HostManager gets this same Api instance, so both share one client. Api must stay declared
     * first because property initializers run top to bottom.
     */
    val host: HostManager = HostManager(app, api)

    /** OAuth bridge results delivered by deep links. replay=1 so a collector
     *  that subscribes after the emit still receives the latest result. */
    val bridgeToken: MutableSharedFlow<BridgeResult> = MutableSharedFlow(replay = 1)

    /** App-wide light/dark/auto theme choice, read from ThemePrefs at
     *  construction. Held in Compose snapshot state so the Activity's theme
     *  follows changes live. */
    var themeMode: ThemeMode by mutableStateOf(ThemePrefs.get(app))
}
