package app.rentevia.android.designkit

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Screen color roles for light and dark themes + per-sex color.
private val LightColors = lightColorScheme(
    primary = Color(0xFFB9843F),
    onPrimary = Color(0xFF1E1A12),
    background = Color(0xFFF5EEDD),
    onBackground = Color(0xFF141A17),
    surface = Color(0xFFFBF5E6),
    onSurface = Color(0xFF141A17),
    surfaceVariant = Color(0xFFEDE4CE),
    onSurfaceVariant = Color(0xFF6E6A5E),
    outline = Color(0xFFD8CDB2),
)

/**
 * Roles not listed here, such as secondary and error, keep the Material 3 defaults in both this
 * and the light scheme.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFD9A45B),
    onPrimary = Color(0xFF141A17),
    background = Color(0xFF0E1512),
    onBackground = Color(0xFFEFE7D6),
    surface = Color(0xFF18201C),
    onSurface = Color(0xFFEFE7D6),
    surfaceVariant = Color(0xFF1B2E26),
    onSurfaceVariant = Color(0xFF9C978A),
    outline = Color(0xFF22463A),
)

/**
 * Defaults to the system dark setting and follows it when it changes; pass useDark to force one
 * scheme, for example in previews.
 */
@Composable
fun RenteviaTheme(useDark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) =
    MaterialTheme(
        colorScheme = if (useDark) DarkColors else LightColors,
        content = content,
    )

/** Color for a sex string (anything not female, including null, renders as male). */
fun sexColor(sex: String?): Color =
    if (sex == "female") BrandPalette.female else BrandPalette.male
