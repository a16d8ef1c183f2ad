package app.rentevia.android.designkit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest

/**
 * The photo URL as a Coil model. The request is remembered per URL, so recompositions hand
 * AsyncImage the same model and the image is not requested again.
 */
@Composable
fun stableImage(url: String): ImageRequest {
    val context = LocalPlatformContext.current
    return remember(context, url) { ImageRequest.Builder(context).data(url).build() }
}
