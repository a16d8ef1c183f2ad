/*
 * Shows a person's photos as a horizontal row of thumbnails, with a system photo picker for adding
 * one and a per-thumbnail menu for making a photo main or deleting it. A picked image is decoded
 * and re-encoded to JPEG on the IO dispatcher, uploaded, and then `reloadAndNotify` refetches the
 * list and reports the main photo's url to the board. Setting main and deleting finish with the
 * same reload. The composable owns one `MutableState` list that the top-level helpers write
 * directly, and each write recomposes the row.
 */
package app.rentevia.android.whiteboard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.rentevia.android.core.Api
import app.rentevia.android.core.Photo
import app.rentevia.android.designkit.stableImage
import coil3.compose.AsyncImage
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Галерея фото на борду персоны: горизонтальный ленивый ряд с превью (Coil),
// главное фото подсвечивается primary-рамкой; тап — меню (Сделать главным / Удалить).
// Максимум 4 штуки.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PhotoGallerySection(personId: String, api: Api, onMainChanged: (String?) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The list is kept as a `MutableState` object rather than only a delegate so `loadPhotos` can
    // assign to it; `photos` below reads the same state.
    val photosState = remember { mutableStateOf<List<Photo>>(emptyList()) }
    var photos by photosState
    var uploading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    suspend fun load() = loadPhotos(api, personId, photosState)

    suspend fun reloadAndNotify() = reloadAndNotify(onMainChanged, api, personId, photosState)

    // Keyed on `personId`, so switching person cancels any fetch still running and loads the new
    // list; until it returns, the row shows only the add tile.
    LaunchedEffect(personId) { load() }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            // Only the upload path resets the error; failures from set-main or delete stay visible
            // until the next upload attempt.
            error = null
            uploading = true
            try {
                // Decoding and encoding run on the IO dispatcher, off the main thread.
                val jpeg = withContext(Dispatchers.IO) { toJpeg(ctx, uri) }
                if (jpeg != null) {
                    api.uploadPhoto(personId, jpeg)
                    reloadAndNotify()
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that leaving the composition is not shown as an
                // upload error.
                if (e is CancellationException) throw e
                // Falls back to a fixed message when the exception carries none.
                error = e.message ?: "Не удалось загрузить фото"
            } finally { uploading = false }
        }
    }

    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
        // Keying by id keeps each `Thumb`'s remembered menu state with its photo across reloads
        // that reorder or shrink the list.
        items(photos, key = { it.id }) { photo ->
            Thumb(
                photo,
                onSetMain = { scope.launch { try { api.setMainPhoto(personId, photo.id); reloadAndNotify() } catch (e: Exception) { if (e is CancellationException) throw e; error = e.message } } },
                onDelete = { scope.launch { try { api.deletePhoto(personId, photo.id); reloadAndNotify() } catch (e: Exception) { error = e.message } } },
            )
        }
        // With 4 photos neither tile appears; with 3 photos during an upload, the spinner tile
        // takes the add tile's place.
        if (photos.size < 4 && !uploading) {
            item {
                Box(
                    Modifier
                        .size(84.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .border(1.dp, MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                        .combinedClickable(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Add, null, tint = MaterialTheme.colorScheme.primary) }
            }
        }
        if (uploading) {
            item {
                Box(Modifier.size(84.dp).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                }
            }
        }
    }
    // Drawn below the row, not inside it.
    error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
}

// Загрузить список фото. Ошибка глушится, список остаётся прежним.
internal suspend fun loadPhotos(api: Api, personId: String, photos: MutableState<List<Photo>>) {
    try {
        // A successful fetch replaces the whole list; on any failure the previous list stays.
        photos.value = api.exec(HttpMethod.Get, "/v1/persons/$personId/photos").body<List<Photo>>()
    } catch (_: Exception) {}
}

// Перезагрузить галерею и пробросить url главного фото в борд.
// Шлём url только у реального главного фото; если главных нет — null, а не фото[0].
internal suspend fun reloadAndNotify(
    onMainChanged: (String?) -> Unit,
    api: Api,
    personId: String,
    photos: MutableState<List<Photo>>,
) {
    loadPhotos(api, personId, photos)
    // If the reload failed, this reads the old list. Example: [a(isMain=false), b(isMain=true)]
    // sends b's url, and a list with no main photo sends null.
    onMainChanged(photos.value.firstOrNull { it.isMain }?.url)
}

// Превью фото с Coil. Главное фото — primary-рамка; тап/долгий тап открывает меню.
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun Thumb(photo: Photo, onSetMain: () -> Unit, onDelete: () -> Unit) {
    // Each thumbnail has its own menu flag, and its menu opens on both tap and long tap.
    var menu by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // The outer box gives the dropdown an anchor at the thumbnail's top-left corner.
    Box(contentAlignment = Alignment.TopStart) {
        // Иконка-заглушка под картинкой, картинка поверх пробует загрузиться.
        Box(
            Modifier
                .size(84.dp)
                .clip(shape)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .border(3.dp, if (photo.isMain) MaterialTheme.colorScheme.primary else Color.Transparent, shape)
                .combinedClickable(onClick = { menu = true }, onLongClick = { menu = true }),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Image, null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                modifier = Modifier.size(28.dp),
            )
            // `matchParentSize` fills the 84 dp box, and `Crop` scales the image to cover the
            // square and trims the overflow.
            AsyncImage(
                model = stableImage(photo.url),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize().clip(shape),
            )
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // The current main photo offers only deletion.
            if (!photo.isMain) {
                // The menu closes before the callback, which launches its request without waiting.
                DropdownMenuItem(text = { Text("Сделать главным") }, onClick = { menu = false; onSetMain() })
            }
            DropdownMenuItem(text = { Text("Удалить") }, onClick = { menu = false; onDelete() })
        }
    }
}

// Кодирует пикнутое фото в JPEG, соблюдая лимит размера: если байтов больше лимита —
// понижаем качество с 90 шагом 15 до нижней границы 30.
internal fun toJpeg(ctx: Context, uri: Uri): ByteArray? {
    // Returns null when the stream cannot be opened or the bytes do not decode to a bitmap; the
    // caller then skips the upload without showing an error. The size is read first, and the
    // decode halves the image until its longer side is at most 4096 px, so a high-megapixel photo
    // does not exhaust memory.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true; inSampleSize = 1 }
    // In bounds-only mode the decode returns no bitmap but fills `outWidth` and `outHeight`.
    ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    opts.inJustDecodeBounds = false
    // Only powers of two are tried. Example: 12000×9000 gives 12000/1 > 4096, then 6000/2 > 4096,
    // then 3000/4 ≤ 4096, so the bitmap decodes at about 3000×2250.
    while (maxOf(opts.outWidth, opts.outHeight) / opts.inSampleSize > 4096) opts.inSampleSize *= 2
    // The stream is opened again because the bounds pass consumed the first one.
    val src = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null

    val minQuality = 30
    var quality = 90
    // Quality steps 90, 75, 60, 45, 30, so there are at most five encodes of the same bitmap.
    while (true) {
        val out = ByteArrayOutputStream()
        src.compress(Bitmap.CompressFormat.JPEG, quality, out)
        val bytes = out.toByteArray()
        // The result at quality 30 is returned even if it still exceeds 7,500,000 bytes.
        if (bytes.size <= 7_500_000 || quality <= minQuality) {
            return bytes
        }
        quality -= 15
    }
}
