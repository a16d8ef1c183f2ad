package app.rentevia.android

import android.app.Application

/** Корневой Application: при старте создаёт [AppContainer]. */
class RenteviaApp : Application() {
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }

}
