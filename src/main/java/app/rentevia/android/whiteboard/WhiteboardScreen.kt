/*
 * Renders a family tree as a pannable, zoomable board. Each person's card is laid out in dp at its
 * position minus the tree's bounding origin, and the whole layer is then scaled and translated by
 * one shared pair of scale and offset states. Geometry for links, ghost arrows and add-parent
 * buttons is computed off the UI thread and ignored if it belongs to another tree or format. A
 * one-shot default framing runs once the viewport size is known, latched by didFit, and both the
 * recenter tick and the search-submit animation depend on that latch. Generation bands, the left
 * axis and the add-parent buttons sit outside the transformed layer and are placed in screen
 * pixels from the same scale and offset, so they follow every pan and pinch.
 */
package app.rentevia.android.whiteboard

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.rentevia.android.core.GenBand
import app.rentevia.android.core.NameSearch
import app.rentevia.android.core.Person
import app.rentevia.android.core.SearchFrame
import app.rentevia.android.core.Tree
import app.rentevia.android.designkit.TreeStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlin.math.roundToInt

/** Emprise monde de l'arbre : min des positions + taille d'une carte (252 × 115). */
private fun computeBounds(tree: Tree): WbBounds {
    // An empty tree yields a 1×1 box at the origin, which applyDefault rejects, so an empty tree
    // is never framed.
    if (tree.persons.isEmpty()) return WbBounds(0.0, 0.0, 1.0, 1.0)
    // Persons without coordinates count as 0.0, so they pull the origin toward (0, 0).
    var minX = Double.MAX_VALUE; var minY = Double.MAX_VALUE
    // -Double.MAX_VALUE is used because Double.MIN_VALUE is the smallest positive double, not the
    // most negative one.
    var maxX = -Double.MAX_VALUE; var maxY = -Double.MAX_VALUE
    tree.persons.forEach {
        val x = it.posX ?: 0.0; val y = it.posY ?: 0.0
        if (x < minX) minX = x
        if (y < minY) minY = y
        if (x > maxX) maxX = x
        if (y > maxY) maxY = y
    }
    // The size is the span of the cards' top-left corners plus one card, e.g. cards at x = 100 and
    // x = 600 with a 252-wide card give ox = 100 and w = 752.
    return WbBounds(minX, minY, (maxX - minX) + TreeStyle.cardW, (maxY - minY) + TreeStyle.cardH)
}

/**
 * Tableau blanc : carte pannable/zoomable de l'arbre. Le contenu monde est posé
 * en dp puis transformé via `graphicsLayer` (zoom depuis le coin haut-gauche + pan).
 * Les liens sont dessinés en un seul `Canvas` ([EdgesCanvas]) ; les cartes dans des
 * `Box` positionnés.
 */
@Composable
fun WhiteboardScreen(
    tree: Tree,
    myPersonId: String?,
    recenterTick: Int,
    onSelect: (Person) -> Unit,
    focusPersonId: String? = null,
    bands: List<GenBand> = emptyList(),
    /** "radial" : fond brumeux ([FogCanvas]) + flèches fantômes ([GhostCanvas]). */
    format: String = "radial",
    /** Affiche les boutons « ajouter un parent » (à partir d'un zoom de 0,8). */
    editable: Boolean = true,
    onAddParent: (Person) -> Unit = {},
    /** Recherche par nom : les autres cartes sont ATTÉNUÉES (α 0.12). */
    searchQuery: String = "",
    /** ≠ 0 : cadre le(s) résultat(s) de la recherche, une fois le cadrage initial fait. */
    searchSubmitTick: Int = 0,
    modifier: Modifier = Modifier,
) {
    // Pixels per dp; needed wherever world dp must become screen px (tap test, bands, buttons,
    // framing).
    val density = LocalDensity.current.density
    val inDarkTheme = isSystemInDarkTheme()
    // Keyed on the tree instance, so bounds are recomputed only when a new Tree object arrives.
    val bounds = remember(tree) { computeBounds(tree) }
    // Personnes enfants d'au moins une filiation.
    val childIds = remember(tree) { tree.filiations.mapTo(HashSet()) { it.childId } }
    // Géométrie (fantômes, boutons +, liens) calculée hors thread UI.
    val canvas = remember { mutableStateOf<CanvasGeom?>(null) }
    // A new tree or format cancels any computation still running and starts another; ox and oy are
    // read before switching threads.
    LaunchedEffect(tree, format) {
        val ox = bounds.ox
        val oy = bounds.oy
        canvas.value = withContext(Dispatchers.Default) { canvasGeom(format, tree, ox, oy) }
    }
    // Une géométrie calculée pour un autre arbre/format est ignorée.
    val computed: CanvasGeom? = canvas.value?.takeIf { it.tree == tree && it.format == format }
    // The empty fallbacks let every layer render nothing until matching geometry arrives.
    val ghosts = computed?.ghosts ?: emptyList()
    val parentPluses = computed?.parentPluses ?: emptyList()
    val edges = computed?.edges ?: EdgesGeometry(emptyList(), emptyList(), emptyList())

    // Viewport in px; it starts at zero, which keeps applyDefault waiting until the first measure.
    val viewport = remember { mutableStateOf(IntSize.Zero) }
    // Together with offset this is the single transform: screen px = local dp × density × scale +
    // offset.
    val scale = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Latch : le cadrage par défaut n'est appliqué qu'une fois.
    val didFit = remember { mutableStateOf(false) }
    // Cadrage relancé dès que la taille du canvas est connue ; didFit le rend idempotent.
    LaunchedEffect(viewport.value, bounds) {
        // A maxZoom of 3 matches the upper pinch limit.
        applyDefault(bounds, focusPersonId, myPersonId, density, 3f, didFit, viewport, tree, scale, offset)
    }
    // Bouton recentrer : réarme le cadrage puis l'applique.
    LaunchedEffect(recenterTick) {
        // The tick starts at 0, so the effect's first launch does not refit; only later increments
        // do.
        if (recenterTick > 0) {
            didFit.value = false
            applyDefault(bounds, focusPersonId, myPersonId, density, 3f, didFit, viewport, tree, scale, offset)
        }
    }

    // Recherche par nom, avec un court délai pendant la saisie.
    val search = remember { mutableStateOf(NameSearch("")) }
    LaunchedEffect(searchQuery) {
        // Each keystroke restarts the effect and cancels the pending delay, so only text left
        // unchanged for 150 ms is applied; clearing the query applies at once.
        if (searchQuery.isNotEmpty()) delay(150)
        search.value = NameSearch(searchQuery)
    }
    // Every keystroke creates a new NameSearch instance, which is what invalidates this cache.
    val hits = remember(tree, search.value) { search.value.hits(tree.persons) }
    // This global dim covers bands, links, ghosts, fog and buttons; cards get their own per-hit
    // alpha instead.
    val matchDim = if (search.value.isActive) NameSearch.DIM_ALPHA else 1f

    // Entrée : cadre les résultats de la recherche (animation zoom + pan).
    LaunchedEffect(searchSubmitTick) {
        // Zero means nothing has been submitted yet.
        if (searchSubmitTick == 0) return@LaunchedEffect
        // Attend le cadrage initial.
        snapshotFlow { didFit.value }.first { it }
        // Built from the raw query rather than the debounced search, so the frame matches the
        // latest text even inside the 150 ms delay.
        val q = NameSearch(searchQuery)
        // Points are the cards' top-left corners in local dp, the same space as the world layer.
        val points = tree.persons.filter { q.matches(it) }
            .map { ((it.posX ?: 0.0) - bounds.ox) to ((it.posY ?: 0.0) - bounds.oy) }
        val vwDp = viewport.value.width.toDouble() / density
        val vhDp = viewport.value.height.toDouble() / density
        // A null frame leaves the view where it is.
        val frame = SearchFrame.of(points, vwDp, vhDp, 0.5) ?: return@LaunchedEffect
        val (dx, dy) = frame.offset(vwDp, vhDp)
        val fromScale = scale.value
        val fromOffset = offset.value
        val toScale = frame.zoom.toFloat()
        // The frame offset is in dp, while the offset state is in px.
        val toOffset = Offset((density * dx).toFloat(), (density * dy).toFloat())
        // Each frame interpolates linearly from the values captured above, so a pinch made during
        // these 400 ms is overwritten on the next frame.
        animate(0f, 1f, animationSpec = tween(400, easing = FastOutSlowInEasing)) { t, _ ->
            scale.value = fromScale + (toScale - fromScale) * t
            offset.value = Offset(
                fromOffset.x + (toOffset.x - fromOffset.x) * t,
                fromOffset.y + (toOffset.y - fromOffset.y) * t,
            )
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .onSizeChanged { viewport.value = it }
            // Pincer : zoom autour du point focal, borné à 0.5..3 (un cadrage hors bornes n'y est
            // pas ramené), plus le pan.
            .pointerInput(Unit) {
                // Zooms about the centroid: with scale 1, offset 0, centroid (100, 100) and zoom
                // 2, the offset becomes -100, and local point 100 still lands at 100 × 2 − 100 =
                // 100.
                detectTransformGestures { centroid, pan, zoom, _ ->
                    val newScale = (scale.value * zoom).coerceIn(minOf(0.5f, scale.value), maxOf(3f, scale.value))
                    // The ratio actually applied after clamping, so the offset stays consistent
                    // with the clamped scale.
                    val ns = newScale / scale.value
                    offset.value = centroid - (centroid - offset.value) * ns + pan
                    scale.value = newScale
                }
            }
            // Tap : retrouve la carte sous le doigt (inverse du transform).
            .pointerInput(tree) {
                // Restarted for each new tree, so the hit test sees the current persons.
                detectTapGestures { tap ->
                    val wx = (tap.x - offset.value.x) / scale.value / density
                    val wy = (tap.y - offset.value.y) / scale.value / density
                    // Where cards overlap, the first person in list order is selected.
                    tree.persons.firstOrNull { p ->
                        val lx = (p.posX ?: 0.0) - bounds.ox
                        val ly = (p.posY ?: 0.0) - bounds.oy
                        wx >= lx && wx <= lx + TreeStyle.cardW && wy >= ly && wy <= ly + TreeStyle.cardH
                    }?.let(onSelect)
                }
            }
    ) {
        // Bandes de génération alternées, en px écran.
        if (bands.isNotEmpty()) {
            // Bands are drawn in screen px outside the transformed layer, so they always span the
            // full width.
            bands.forEachIndexed { i, b ->
                val hDp = ((b.y1 - b.y0) * density * scale.value / density).dp
                Box(
                    modifier = Modifier
                        .offset {
                            // The offset lambda reads scale and offset during layout, so a pan
                            // moves the band without recomposing it.
                            IntOffset(0,
                                (offset.value.y + (b.y0 - bounds.oy) * density * scale.value).roundToInt())
                        }
                        .fillMaxWidth()
                        .height(hDp)
                        .alpha(matchDim)
                        .background(
                            when {
                                // bandes paires : surface atténuée ; impaires : transparentes
                                i % 2 == 0 -> MaterialTheme.colorScheme.surfaceVariant
                                    .copy(alpha = 0.4f)
                                else -> Color.Transparent
                            }
                        ),
                ) {
                    // liseré en haut de chaque bande
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(MaterialTheme.colorScheme.outlineVariant
                                .copy(alpha = 0.5f)),
                    )
                }
            }
        }

        // Ghost arrows and fog exist only in the radial format.
        if (format == "radial") {
            // Flèches fantômes, avec le même transform que les cartes.
            Box(
                modifier = Modifier
                    .size(bounds.w.dp, bounds.h.dp)
                    .graphicsLayer {
                        // The same transform as the world layer keeps the arrows aligned with the
                        // cards.
                        scaleX = scale.value
                        scaleY = scale.value
                        transformOrigin = TransformOrigin(0f, 0f)
                        translationX = offset.value.x
                        translationY = offset.value.y
                        alpha = matchDim
                    },
            ) { GhostCanvas(ghosts, scale.value, density, Modifier.fillMaxSize()) }

            // Scale and offset are passed as lambdas, so they are read when called rather than
            // captured in this composition.
            FogCanvas(
                tree, bounds.ox, bounds.oy, bounds.w, bounds.h,
                { scale.value }, { offset.value }, density, inDarkTheme,
                Modifier.alpha(matchDim),
            )
        }

        // Contenu monde : liens + cartes.
        Box(
            modifier = Modifier
                .size(bounds.w.dp, bounds.h.dp)
                .graphicsLayer {
                    // Declared after bands, ghosts and fog, so links and cards draw on top of
                    // them.
                    scaleX = scale.value
                    scaleY = scale.value
                    // Zoom depuis le coin haut-gauche (l'origine par défaut est le centre).
                    transformOrigin = TransformOrigin(0f, 0f)
                    translationX = offset.value.x
                    translationY = offset.value.y
                },
        ) {
            // Declared before the cards, so links are drawn underneath them.
            EdgesCanvas(edges, scale.value, Modifier.fillMaxSize().alpha(matchDim))

            // key(p.id) ties each card's composition to its person when the list order changes.
            tree.persons.forEach { p ->
                key(p.id) {
                    val dim = search.value.isActive && p.id !in hits  // atténué si recherche active
                    Box(
                        modifier = Modifier
                            .offset(((p.posX ?: 0.0) - bounds.ox).dp, ((p.posY ?: 0.0) - bounds.oy).dp)
                            .alpha(if (dim) NameSearch.DIM_ALPHA else 1f),
                    ) {
                        // The second argument is true when the person is the child in no
                        // filiation.
                        PersonCard(p, p.id !in childIds, dim)
                    }
                }
            }
        }

        // Axe des générations à gauche, largeur selon l'orientation.
        if (bands.isNotEmpty()) {
            // Landscape gets a wider axis with range labels; portrait shows only the start value.
            val wide = viewport.value.width > viewport.value.height
            val axisW = if (wide) 92 else 56
            // Declared after the world layer, so this opaque strip hides bands and cards behind
            // the axis.
            Box(
                modifier = Modifier.width(axisW.dp).fillMaxHeight()
                    .background(MaterialTheme.colorScheme.background),
            )
            // The band stripes are repeated at axis width over that backdrop, using the same px
            // positioning as above.
            bands.forEachIndexed { i, b ->
                val hDp = ((b.y1 - b.y0) * density * scale.value / density).dp
                Box(
                    modifier = Modifier
                        .offset {
                            IntOffset(0,
                                (offset.value.y + (b.y0 - bounds.oy) * density * scale.value).roundToInt())
                        }
                        .width(axisW.dp)
                        .height(hDp)
                        .background(
                            when {
                                i % 2 == 0 -> MaterialTheme.colorScheme.surfaceVariant
                                    .copy(alpha = 0.4f)
                                else -> Color.Transparent
                            }
                        ),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(MaterialTheme.colorScheme.outlineVariant
                                .copy(alpha = 0.5f)),
                    )
                }
            }
            // Bordure droite de l'axe.
            Box(
                modifier = Modifier
                    .offset { IntOffset((axisW * density).roundToInt(), 0) }
                    .fillMaxHeight()
                    .width(4.dp)
                    .background(MaterialTheme.colorScheme.outlineVariant),
            )
            // Étiquette de chaque bande, centrée sur sa hauteur : plage si l'axe est large.
            bands.forEach { b ->
                val label = if (wide) "${b.from}–${b.to}" else "${b.from}"
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .offset {
                            // The band's vertical middle in px, e.g. y0 = 100, y1 = 300, oy = 0,
                            // density 2, scale 1, offset 50 gives 450.
                            val midY = ((b.y0 + b.y1) / 2 - bounds.oy) * density * scale.value + offset.value.y
                            IntOffset((4 * density).roundToInt(), (midY - 11 * density).roundToInt())
                        }
                        .background(MaterialTheme.colorScheme.background, RoundedCornerShape(50))
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                )
            }
        }

        // Boutons « ajouter un parent », en px écran, à partir d'un zoom de 0,8.
        if (editable && scale.value >= 0.8f) {
            // demi-taille du bouton (28 dp) en px, pour le centrer sur son point
            val half = density * 14f
            // Button points are in local dp and are converted to screen px here.
            parentPluses.forEach { parentPlus ->
                val person = tree.persons.firstOrNull { it.id == parentPlus.personId } ?: return@forEach
                Box(
                    modifier = Modifier
                        .offset {
                            // Subtracting half centres the 28 dp button on its point.
                            IntOffset(
                                ((parentPlus.point.x * density * scale.value).toFloat() + offset.value.x - half)
                                    .roundToInt(),
                                ((parentPlus.point.y * density * scale.value).toFloat() + offset.value.y - half)
                                    .roundToInt(),
                            )
                        }
                        .size(28.dp)
                        .alpha(matchDim)
                        .background(Color(0xFF7D4B96), CircleShape)
                        .clickable { onAddParent(person) },
                    contentAlignment = Alignment.Center,
                ) {
                    // No content description is given for the icon.
                    Icon(Icons.Filled.Add, null, modifier = Modifier.size(18.dp), tint = Color.White)
                }
            }
        }
    }
}

/** Cadrage par défaut, appliqué une fois dès que le canvas a sa taille : centre la
 * carte de [focusPersonId] (à défaut [myPersonId]) au zoom 1, sinon fait tenir
 * l'arbre entier à 90 % de l'écran, sans dépasser [maxZoom]. */
private fun applyDefault(
    bounds: WbBounds, focusPersonId: String?, myPersonId: String?, density: Float,
    maxZoom: Float,
    didFit: MutableState<Boolean>, viewport: MutableState<IntSize>, tree: Tree,
    scale: MutableState<Float>, offset: MutableState<Offset>,
) {
    // Fitting needs no prior fit, a viewport above 1 px each way and bounds above 1 dp each way
    // (which rules out the empty-tree box); if any check fails, didFit stays false so a later call
    // can retry.
    if (!didFit.value && viewport.value.width > 1 && viewport.value.height > 1 && !(bounds.w <= 1.0 || bounds.h <= 1.0)) {
        val w = viewport.value.width.toFloat()
        val h = viewport.value.height.toFloat()
        // focusPersonId wins over myPersonId; an id not found in the tree falls through to fitting
        // the whole tree.
        val focusId = focusPersonId ?: myPersonId
        val focusPerson = focusId?.let { id -> tree.persons.firstOrNull { it.id == id } }
        if (focusPerson != null) {
            scale.value = 1f
            // centre de la carte (252 × 115)
            val centerX = (focusPerson.posX ?: 0.0) - bounds.ox + 126.0
            val centerY = (focusPerson.posY ?: 0.0) - bounds.oy + 57.5
            val cx = w / 2f - (centerX * density).toFloat()
            val cy = h / 2f - (centerY * density).toFloat()
            offset.value = Offset(cx, cy)
        } else {
            val contentW = (bounds.w * density).toFloat()
            val contentH = (bounds.h * density).toFloat()
            // A 1080×1920 viewport with 1000×2000 dp bounds at density 2 gives ratios 0.54 and
            // 0.48, so scale = 0.48 × 0.9 = 0.432.
            scale.value = minOf(minOf(w / contentW, h / contentH) * 0.9f, maxZoom)
            // Centres the scaled content: in that example x = (1080 − 864) / 2 = 108 and y = (1920
            // − 1728) / 2 = 96.
            offset.value = Offset((w - contentW * scale.value) / 2f, (h - contentH * scale.value) / 2f)
        }
        // Only the recenter effect resets this latch.
        didFit.value = true
    }
}
