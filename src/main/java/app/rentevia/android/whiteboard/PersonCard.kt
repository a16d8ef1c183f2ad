package app.rentevia.android.whiteboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.rentevia.android.core.Person
import app.rentevia.android.designkit.TreeStyle
import app.rentevia.android.designkit.sexColor
import app.rentevia.android.designkit.stableImage

import coil3.compose.AsyncImage

// Карточка: аватар + имя + годы. Whiteboard-стиль: крупное имя, лёгкие рамки,
// акцент по полу (sexColor). Выбранная — полоса акцентного цвета сверху.

@Composable
fun PersonCard(person: Person, selected: Boolean, flat: Boolean = false) {
    val accent = sexColor(person.sex)
    // Диагональная лента в правом верхнем углу для умерших.
    // Показываем, только когда умер(ла): есть death.display ИЛИ явно isAlive=false.
    val isDead = person.isAlive == false || person.death?.display != null
    // The shadow, clip and border share this one shape, so their corners line up.
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = Modifier.size(TreeStyle.cardWDp, TreeStyle.cardHDp),
    ) {
        // `flat`: без elevation-тени
        Box(
            modifier = Modifier
                .fillMaxSize()
                .shadow(if (flat) 0.dp else 5.dp, shape)
                .clip(shape)
                .background(MaterialTheme.colorScheme.surface)
                .border(1.5.dp, accent.copy(alpha = 0.55f), shape),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp)
                    .padding(top = if (selected) 13.dp else 10.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(person, accent)
                Spacer(Modifier.width(11.dp))
                CardText(person, Modifier.weight(1f))
            }
            if (selected) {
                // The strip is drawn after the Row, so it lies over the content. Being inside the
                // clip, it follows the rounded top corners.
                Box(Modifier.align(Alignment.TopStart).fillMaxWidth().height(5.dp).background(accent))
            }
            // Лента ВНУТРИ карточки в правом верхнем углу.
            if (isDead) {
                // The ribbon is drawn inside the clipped Box, so the rounded corner cuts its ends.
                // Offset is applied before rotate, so the 66×9dp strip turns about its own centre
                // after being shifted.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 16.dp, y = 5.dp)
                        .rotate(45f)
                        .size(width = 66.dp, height = 9.dp)
                        .background(Color(0xFF111111))
                        .border(0.5.dp, Color.White.copy(alpha = 0.9f)),
                )
            }
        }
        // Кружок приглашения — ПОВЕРХ границы карточки в верхнем-правом углу, вынесен
        // наполовину за край.
        InviteDot(person, Modifier.align(Alignment.TopEnd).offset(x = (-7).dp, y = 7.dp))
        // This sits outside the clipped inner Box, so it is not cut off. Shifting by x=13dp moves
        // half of the 26dp badge past the right edge.
        CrBadge(person, Modifier.align(Alignment.CenterEnd).offset(x = 13.dp, y = 0.dp))
    }
}

// Кружок статуса каталожной правки на карточке: «?» на цветном диске, если человек
// участвует в правке (другой цвет для delete_pending), иначе серые часики.
// Не показываем, когда статус none.
@Composable
private fun CrBadge(person: Person, modifier: Modifier) {
    // A null status is treated as "none", and no badge is drawn.
    val status = person.crStatus ?: "none"
    if (status == "none") return
    val involved = person.crInvolved == true
    val bg = when {
        // When the person is not involved the badge is grey, whatever the status, including
        // delete_pending.
        !involved -> Color(0xFF9AA0A6)
        status == "delete_pending" -> Color(0xFFE8590C)
        else -> Color(0xFFF5B301)
    }
    Box(
        modifier = modifier
            .size(26.dp)
            .shadow(2.dp, CircleShape)
            .clip(CircleShape)
            .background(bg)
            .border(2.dp, MaterialTheme.colorScheme.background, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The "?" only appears for involved people. Everyone else gets the clock icon, matching
        // the grey background.
        if (involved) {
            Text(
                "?",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
            )
        } else {
            Icon(
                Icons.Filled.Schedule,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = Color.White,
            )
        }
    }
}

// Маленький кружок статуса приглашения в правом верхнем углу карточки.
// Показываем только когда человек claimed или есть приглашение.
// Зелёный — claimed или принял приглашение, жёлтый — просто приглашён.
@Composable
private fun InviteDot(person: Person, modifier: Modifier) {
    val claimed = person.claimed == true
    val status = person.inviteStatus ?: "none"
    // Being claimed is enough to show the dot, and it is always green then, whatever the invite
    // status.
    if (!claimed && status == "none") return
    val bg = Color(
        if (!claimed && status != "accepted") 0xFFF5B301 else 0xFF1FBF55,
    )
    Box(
        modifier = modifier
            .size(11.dp)
            .clip(CircleShape)
            .background(bg)
            .border(2.dp, Color.White, CircleShape),
    )
}

@Composable
private fun Avatar(person: Person, color: Color) {
    Box(
        modifier = Modifier
            .size(46.dp)
            .clip(CircleShape)
            .border(1.5.dp, color.copy(alpha = 0.5f), CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.Person,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = color.copy(alpha = 0.70f),
        )
        // The photo is drawn after the icon and fills the circle. The icon stays underneath and
        // shows until the image paints over it.
        person.mainPhotoUrl?.let { url ->
            AsyncImage(
                model = stableImage(url),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

// Имя + годы с автоподгонкой: `BoxWithConstraints` даёт реальный бюджет карточки (ширина ×
// высота), и имя уменьшается ступенью, пока имя+годы в него не влезут. Длинное имя
// переносится. Подбор ступени гоняется через `TextMeasurer` и кэшируется по
// (имя, годы, ширина, высота, базовый стиль).

// Ступени уменьшения имени: (sp, множитель межстрочья).
private val NAME_STEPS = listOf(
    15f to 1.25f, 14f to 1.25f, 13f to 1.25f, 12f to 1.25f, 12f to 1.10f,
)

// Стиль имени для ступени: размер, SemiBold и межстрочье = размер × множитель.
private fun nameStyle(base: TextStyle, step: Pair<Float, Float>): TextStyle = base.merge(
    TextStyle(
        fontSize = step.first.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = (step.first * step.second).sp,
    ),
)

// Годы: 12sp, межстрочье 16.2sp.
private fun yearsStyle(base: TextStyle): TextStyle = base.merge(TextStyle(fontSize = 12.sp, lineHeight = 16.2f.sp))

@Composable
private fun CardText(person: Person, modifier: Modifier) {
    val years = years(person)
    val baseStyle = LocalTextStyle.current
    val measurer = rememberTextMeasurer()
    // Convert to px once so this matches the px units that the TextMeasurer and the constraints
    // use.
    val spacingPx = with(LocalDensity.current) { 3.dp.roundToPx() }
    BoxWithConstraints(modifier = modifier) {
        val widthPx = constraints.maxWidth
        val heightPx = constraints.maxHeight
        val name = person.displayName
        // Подбираем самую крупную ступень, при которой имя (+годы) влезают в реальный бюджет.
        val step = remember(name, years, widthPx, heightPx, baseStyle) {
            val yearsH = if (years != null) {
                // Add the 3dp spacing here so the result matches Arrangement.spacedBy(3.dp) in the
                // Column below. If one changes without the other, the fit test stops matching what
                // is drawn.
                measurer.measure(years, yearsStyle(baseStyle), constraints = Constraints(maxWidth = widthPx)).size.height + spacingPx
            } else {
                0
            }
            // NAME_STEPS runs from largest to smallest, so the first index that fits is the
            // largest font that fits. Heights compare in px against maxHeight, and width is capped
            // so long names wrap.
            NAME_STEPS.indices.firstOrNull { i ->
                measurer.measure(name, nameStyle(baseStyle, NAME_STEPS[i]), constraints = Constraints(maxWidth = widthPx)).size.height + yearsH <= heightPx
            } ?: NAME_STEPS.lastIndex // совсем не влезло даже в минимум — берём минимальную
        }
        Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
            Text(
                text = name,
                color = MaterialTheme.colorScheme.onBackground,
                style = nameStyle(baseStyle, NAME_STEPS[step]),
            )
            if (years != null) {
                Text(
                    text = years,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = yearsStyle(baseStyle),
                )
            }
        }
    }
}

// "рождение – смерть", либо одна из дат, либо null.
private fun years(person: Person): String? {
    val birth = person.birth?.display
    val death = person.death?.display
    // Uses an en dash with spaces, e.g. "1900 – 1980". If only one date is present it is shown
    // alone, and with neither there is no years line.
    return when {
        birth != null && death != null -> "$birth – $death"
        birth != null -> birth
        death != null -> death
        else -> null
    }
}
