package pl.calmeto.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Shapes
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

// ----------------------------------------------------------------------
// Cinema design tokens
// ----------------------------------------------------------------------
val FrogAccent = Color(0xFFB4EC68)

val CinemaVoid = Color(0xFF101419)
val CinemaChrome = Color(0xFF0A0E13)
val CinemaCard = Color(0xFF1C2025)
val CinemaText = Color(0xFFE0E2EA)
val CinemaMuted = Color(0xFFC3C9B3)
/**
 * FrogBackground is an alias for CinemaVoid, so both always hold the same colour.
 */
val FrogBackground = CinemaVoid
val FrogPanel = Color(0xFF181C21)

/**
 * Reads false wherever no provider sets it.
 */
val LocalTvMode = staticCompositionLocalOf { false }

// Prostokąt to domyślna forma wszystkich kształtów.
val CinemaOutlineVariant = Color(0xFF434938)
val CinemaOutline = Color(0xFF8D937F)
val CinemaHairline = Color(0xA6434938)   // cienki obrys kart i chipów
val CinemaTrack = Color(0xFF31353B)   // tor postępu / obrys przycisku wtórnego
val CinemaIconFill = Color(0x12FFFFFF)   // płaskie wypełnienie przycisków ikon
val CinemaGlass = Color(0xB2000000)
val CinemaRaised = Color(0xFF262A30)
val CinemaHighest = Color(0xFF31353B)
val CinemaDisabled = Color(0xFF8D937F)
val CinemaAlert = Color(0xFF93000A)
val CinemaFocusSurface = Color(0xFF31353B)
val CinemaFocusSoft = Color(0xFF262A30)

// Rzędy ustawień: tło, treść i ikona.
class SpatialColors(val itemColor: Color, val itemContent: Color, val icon: Color)
val SpatialTheme = staticCompositionLocalOf { SpatialColors(CinemaCard, CinemaText, FrogAccent) }

// Pasy ekranu TV w pikselach, poza którymi przewijanie trzyma element z fokusem.
object TvDimens {
    const val TopOffset = 48f
    const val TopReserve = 64f
    const val FocusMargin = 24f
    const val BottomOffset = 24f
    const val BottomReserve = 48f
}

val CinemaSquare: Shape = RectangleShape
val CinemaCardShape: Shape = CinemaSquare
val CinemaBadgeShape: Shape = CinemaSquare
val CinemaButtonShape: Shape = CinemaSquare

/**
 * All corner sizes are zero, so Material components that take their shape from the theme are
 * square by default.
 */
val CinemaShapes = Shapes(
    extraSmall = RoundedCornerShape(0.dp), small = RoundedCornerShape(0.dp),
    medium = RoundedCornerShape(0.dp), large = RoundedCornerShape(0.dp), extraLarge = RoundedCornerShape(0.dp),
)

// Typografia aplikacji; `large` powiększa nagłówki dla dużych ekranów.
fun cinemaTypography(large: Boolean): Typography {
    // Size and line height are in sp, and tracking is in em of the font size. For example, -0.02em
    // at 48sp is about -0.96sp.
    fun style(size: Int, weight: Int, line: Int, tracking: Double = 0.0) =
        TextStyle(fontWeight = FontWeight(weight), fontSize = size.sp, lineHeight = line.sp, letterSpacing = tracking.em)

    return Typography(
        displayLarge = style(48, 800, 56, -0.02),
        displayMedium = style(40, 800, 48, -0.02),
        displaySmall = style(32, 800, 40, -0.02),
        headlineLarge = if (large) style(36, 700, 44, -0.015) else style(26, 700, 32, -0.01),
        headlineMedium = style(if (large) 24 else 20, 600, if (large) 32 else 26),
        headlineSmall = style(20, 600, 26),
        titleLarge = style(20, 700, 26, -0.01),
        titleMedium = style(16, 600, 22),
        titleSmall = style(14, 600, 20),
        bodyLarge = style(16, 400, 24),
        bodyMedium = style(14, 400, 20),
        bodySmall = style(12, 400, 16),
        labelLarge = style(14, 600, 18, 0.01),
        labelMedium = style(13, 600, 16, 0.02),
        labelSmall = style(11, 700, 14, 0.06),
    )
}

val CinemaTitleSm = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 18.sp, lineHeight = 24.sp)
val CinemaBadgeText = TextStyle(fontWeight = FontWeight.Bold, fontSize = 11.sp, lineHeight = 14.sp, letterSpacing = 0.06.em)

@Composable
fun CinemaBadge(text: String, modifier: Modifier = Modifier, kind: BadgeKind = BadgeKind.SPEC, size: Int = 11) {
    val (bg, fg) = when (kind) {
        BadgeKind.LIVE   -> FrogAccent to CinemaVoid
        BadgeKind.ALERT  -> CinemaAlert to Color.White
        BadgeKind.SPEC   -> CinemaGlass to CinemaMuted
        BadgeKind.LOCALE -> CinemaChrome to CinemaText
        BadgeKind.ACCENT -> CinemaGlass to FrogAccent
    }
    Text(
        text = text.uppercase(),
        modifier = modifier
            .background(bg, CinemaBadgeShape)
            .then(if (kind == BadgeKind.SPEC || kind == BadgeKind.ACCENT || kind == BadgeKind.LOCALE) Modifier.border(1.dp, CinemaHairline, CinemaBadgeShape) else Modifier)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = fg,
        maxLines = 1,
        style = CinemaBadgeText.copy(fontSize = size.sp, lineHeight = (size + 3).sp)
    )
}

@Composable
fun LiveBadge(modifier: Modifier = Modifier, alert: Boolean = false) {
    // The alert variant swaps the accent fill for CinemaAlert with white text. The label stays the
    // same.
    CinemaBadge("Na żywo", modifier, if (alert) BadgeKind.ALERT else BadgeKind.LIVE)
}

@Composable
fun CinemaProgress(fraction: Float, modifier: Modifier = Modifier, height: androidx.compose.ui.unit.Dp = 4.dp) {
    Box(
        modifier
            .fillMaxWidth()
            .height(height)
            .clip(CinemaSquare)
            .background(CinemaTrack)
            .semantics { progressBarRangeInfo = ProgressBarRangeInfo(fraction.coerceIn(0f, 1f), 0f..1f) }
    ) {
        Box(
            Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .fillMaxHeight()
                .background(FrogAccent)
        )
    }
}

// Tonalna karta: wypełnienie + cienka obwódka hairline.
fun Modifier.cinemaCard(shape: Shape = CinemaCardShape, fill: Color = CinemaCard) =
    this.background(fill, shape).border(1.dp, CinemaHairline, shape)

/** Requests initial D-pad focus only after the node is laid out and the window owns focus. */
@Composable fun Modifier.initialTvFocus(requester: FocusRequester): Modifier {
    // Becomes true after a successful focus request or whenever the node gains focus by any route,
    // which stops later requests from pulling focus back.
    var requested by remember(requester) { mutableStateOf(false) }
    // Set by onGloballyPositioned, so the effect waits until the node has been placed in layout.
    var placed by remember(requester) { mutableStateOf(false) }
    val tv = LocalTvMode.current
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // The effect restarts when any key changes. Because requested is not a key, a failed request
    // is retried only when tv, placed, window focus or the requester changes.
    LaunchedEffect(requester, tv, placed, windowFocused) {
        if (!tv || !placed || !windowFocused || requested) return@LaunchedEffect
        // Waits for one frame so the request runs after the layout pass that set placed.
        withFrameNanos { }
        // requested is checked again because focus may have arrived during the frame wait. If the
        // request throws, runCatching leaves requested false.
        if (!requested) requested = runCatching { requester.requestFocus() }.isSuccess
    }
    return focusRequester(requester)
        .onFocusChanged { if (it.hasFocus) requested = true }
        .onGloballyPositioned { placed = true }
}

// Kolory fokusu: wypełnienie akcentem motywu, treść w kolorze onPrimary.
@Composable
fun focusFill(): Color = MaterialTheme.colorScheme.primary

@Composable
fun focusInk(): Color = MaterialTheme.colorScheme.onPrimary

// Kolor treści karty z fokusem (CinemaRowCard); poza nią null.
val LocalFocusInk = compositionLocalOf<Color?> { null }

@Composable
fun inkOr(fallback: Color): Color = LocalFocusInk.current ?: fallback

// Fokus pilota: obrys w kolorze akcentu wokół elementu, który ma fokus.
fun Modifier.focusOutline(shape: Shape = CinemaSquare, width: Float = 2f): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    onFocusChanged { focused = it.hasFocus }.border(width.dp, if (focused) focusFill() else Color.Transparent, shape)
}

// Powiększenie elementu z fokusem na TV; warstwa graficzna, więc sąsiedzi zostają na miejscach.
fun Modifier.tvFocusScale(scale: Float, shape: Shape): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    val tv = LocalTvMode.current
    onFocusChanged { focused = it.hasFocus }.graphicsLayer {
        scaleX = if (focused && tv) scale else 1f
        scaleY = scaleX
        this.shape = shape
    }
}

// Poświata elementu z fokusem na TV: cień o promieniu radius w kolorze color (domyślnie akcent).
fun Modifier.tvFocusGlow(shape: Shape, color: Color?, radius: Dp): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    val glow = color ?: focusFill()
    val tv = LocalTvMode.current
    onFocusChanged { focused = it.hasFocus }
        .shadow(if (focused && tv) radius else 0.dp, shape, clip = false, ambientColor = glow, spotColor = glow)
}

// Pola tekstowe: obrys hairline, przy fokusie obrys, etykieta i kursor w kolorze akcentu.
@Composable
fun cinemaFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = CinemaText, unfocusedTextColor = CinemaText,
    focusedContainerColor = CinemaCard, unfocusedContainerColor = CinemaCard,
    focusedBorderColor = focusFill(), unfocusedBorderColor = CinemaHairline,
    focusedLabelColor = focusFill(), unfocusedLabelColor = CinemaMuted, cursorColor = focusFill(),
)

// Wspólny stan fokusu railu dla jego kafli.
val LocalRailFocus = staticCompositionLocalOf<RailFocus?> { null }

@Composable
fun rememberRailFocus(): RailFocus = remember { RailFocus() }

/**
 * hasFocus is true when the rail or any tile inside it is focused. Moving between tiles therefore
 * keeps the rail active.
 */
fun Modifier.railFocus(rail: RailFocus): Modifier = onFocusChanged { rail.active = it.hasFocus }

// Wyciszenie kafla, gdy fokus jest na innym kaflu tego samego railu.
fun Modifier.railDim(rail: RailFocus?, focused: () -> Boolean): Modifier =
    if (rail == null) this else graphicsLayer { alpha = if (rail.active && !focused()) 0.65f else 1f }

// Cinema scrim: gradient czytelności pod tekst na plakatach.
@Composable
fun CinemaScrim(modifier: Modifier = Modifier, side: Boolean = true) {
    // Later backgrounds draw on top. The vertical gradient darkens the bottom over the optional
    // side fade, which is fully transparent beyond 80% of the width.
    Box(
        modifier
            .fillMaxSize()
            .then(
                if (side) Modifier.background(
                    Brush.horizontalGradient(
                        0f to CinemaVoid, 0.35f to CinemaVoid.copy(alpha = 0.85f), 0.8f to Color.Transparent
                    )
                ) else Modifier
            )
            .background(
                Brush.verticalGradient(
                    0f to Color.Transparent, 0.45f to CinemaVoid.copy(alpha = 0.35f), 1f to CinemaVoid
                )
            )
    )
}

// Karta wiersza: obwódka hairline; przy fokusie wypełnienie focusFill i pionowa belka po lewej.
@Composable
fun CinemaRowCard(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // Fokus wewnątrz zawartości karty wyłącza wyróżnienie samej karty.
    var childFocused by remember { mutableStateOf(false) }
    // focused uses hasFocus, so it is also true while a child inside the card holds focus.
    // Subtracting childFocused keeps the highlight and the bar only for focus on the card itself.
    val hit = focused && !childFocused
    // The colours are read during composition so the draw lambda below works with plain captured
    // values.
    val ui = focusFill()
    val uiInk = focusInk()
    OutlinedCard(
        modifier = Modifier
            .onFocusChanged { focused = it.hasFocus }
            .then(modifier)
            .then(
                // pionowa belka fokusu przy lewej krawędzi
                if (hit) Modifier.drawWithContent {
                    drawContent()
                    // The bar is drawn after drawContent, so it sits above the card content. It is
                    // 4dp wide and inset 6dp at top and bottom. For example, a 72dp-tall card gets
                    // a 60dp bar.
                    drawRoundRect(uiInk, topLeft = Offset(0f, 6.dp.toPx()), size = Size(4.dp.toPx(), size.height - 12.dp.toPx()), cornerRadius = CornerRadius(2.dp.toPx()))
                } else Modifier
            ),
        shape = CinemaSquare,
        colors = CardDefaults.outlinedCardColors(containerColor = if (hit) ui else if (selected) CinemaRaised else CinemaCard, contentColor = if (hit) uiInk else CinemaText),
        border = BorderStroke(1.dp, if (hit) Color.Transparent else if (selected) FrogAccent.copy(alpha = 0.45f) else CinemaHairline),
    ) {
        // This Column only reports focus held inside the content. That is what separates child
        // focus from card focus in hit.
        Column(modifier = Modifier.onFocusChanged { childFocused = it.hasFocus }) {
            CompositionLocalProvider(LocalFocusInk provides if (hit) uiInk else null) { content() }
        }
    }
}

// Przełącznik: kolory fokusu, gdy LocalFocusInk jest ustawiony; w przeciwnym razie domyślne.
@Composable
fun cinemaSwitchColors(): SwitchColors = LocalFocusInk.current?.let { ink ->
    SwitchDefaults.colors(
        checkedThumbColor = focusFill(),
        checkedTrackColor = ink,
        uncheckedThumbColor = ink,
        uncheckedTrackColor = Color.Transparent,
        uncheckedBorderColor = ink,
    )
} ?: SwitchDefaults.colors()

// Kolory przycisku głównego: wypełnienie akcentu.
// Patrz CinemaSecondaryButton dla akcji drugoplanowych.
@Composable
fun cinemaPrimaryColors() = ButtonDefaults.buttonColors(
    containerColor = FrogAccent,
    contentColor = CinemaChrome,
    disabledContainerColor = CinemaCard,
    disabledContentColor = CinemaDisabled,
)

@Composable
fun CinemaButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = CinemaButtonShape,
        colors = cinemaPrimaryColors(),
        contentPadding = contentPadding,
    ) {
        // The 20dp icon and the 8dp gap appear only when an icon is given. Otherwise the label
        // starts at the padding edge.
        if (icon != null) { Icon(icon, null, Modifier.size(20.dp)); Spacer(Modifier.width(8.dp)) }
        ProvideTextStyle(MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)) { content() }
    }
}

// akcja drugoplanowa: obrys CinemaTrack na tle cinemaCard.
@Composable
fun CinemaSecondaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = CinemaButtonShape,
        border = BorderStroke(1.dp, CinemaTrack),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = CinemaCard,
            contentColor = CinemaText,
            disabledContainerColor = CinemaCard,
            disabledContentColor = CinemaDisabled,
        ),
        contentPadding = contentPadding,
    ) {
        if (icon != null) { Icon(icon, null, Modifier.size(20.dp)); Spacer(Modifier.width(8.dp)) }
        ProvideTextStyle(MaterialTheme.typography.labelLarge) { content() }
    }
}

@Composable
fun CinemaIconButton(
    onClick: () -> Unit,
    icon: ImageVector,
    description: String?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    size: androidx.compose.ui.unit.Dp = 48.dp,
    active: Boolean = false,
) {
    // Fokus ze źródła interakcji przełącza kolory na focusFill/focusInk.
    val interaction = remember { MutableInteractionSource() }
    // This state tracks the same interaction source passed to the button below. A separate source
    // would never report focus.
    val focused by interaction.collectIsFocusedAsState()
    FilledIconButton(
        onClick = onClick,
        modifier = modifier.size(size),
        enabled = enabled,
        shape = CinemaSquare,
        colors = IconButtonDefaults.filledIconButtonColors(
            // aktywny przycisk — subtelne wypełnienie akcentu
            containerColor = if (focused) focusFill() else if (active) FrogAccent.copy(alpha = 0.22f) else CinemaIconFill,
            contentColor = if (focused) focusInk() else if (active) FrogAccent else CinemaText,
            disabledContainerColor = CinemaIconFill,
            disabledContentColor = CinemaDisabled,
        ),
        interactionSource = interaction,
    ) { Icon(icon, description, Modifier.size(size * 0.5f)) }
}

@Composable
fun CinemaChip(text: String, modifier: Modifier = Modifier, selected: Boolean = false) {
    Box(
        modifier
            .clip(CinemaSquare)
            .background(if (selected) FrogAccent.copy(alpha = 0.16f) else CinemaCard)
            // Akcent tylko jako stan zaznaczony; nieaktywne chipy nie grają koloru.
            .border(1.dp, if (selected) FrogAccent else CinemaHairline, CinemaSquare)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) { Text(text, color = if (selected) FrogAccent else CinemaMuted, maxLines = 1, style = MaterialTheme.typography.labelMedium) }
}

// Etykieta sekcji: zawsze neutralny cinemaText, w trybie TV styl headlineSmall.
@Composable
fun CinemaSectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier,
        color = CinemaText,
        style = if (LocalTvMode.current) MaterialTheme.typography.headlineSmall else CinemaTitleSm,
        // Nagłówek ma jedną linię i obcina się z „…".
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

// Jednolite chipy meta: płaskie tło `cinemaCard` + obrys hairline, etykieta labelMedium.
// Puste pozycje są pomijane; przy accentFirst pierwszy chip dostaje wypełnienie akcentu.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CinemaMetaChips(items: List<String>, modifier: Modifier = Modifier, accentFirst: Boolean = false) {
    // Blank entries are dropped before indexing, so accentFirst marks the first non-blank item,
    // not items[0]. If everything is blank, nothing is emitted.
    val shown = items.filter { it.isNotBlank() }
    if (shown.isEmpty()) return
    androidx.compose.foundation.layout.FlowRow(
        modifier = modifier,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
    ) {
        shown.forEachIndexed { i, s ->
            val isAccent = accentFirst && i == 0
            Text(
                s,
                modifier = Modifier
                    .background(if (isAccent) FrogAccent else CinemaCard.copy(alpha = 0.85f), CinemaSquare)
                    .border(1.dp, if (isAccent) Color.Transparent else CinemaHairline, CinemaSquare)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = if (isAccent) CinemaVoid else CinemaText,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

// Przycisk narzędziowy: płaskie półprzezroczyste tło, ikona i etykieta.
@Composable
fun CinemaToolButton(
    onClick: () -> Unit,
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(40.dp),
        enabled = enabled,
        shape = CinemaButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0x2EFFFFFF), contentColor = CinemaText,
            disabledContainerColor = CinemaIconFill, disabledContentColor = CinemaDisabled,
        ),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
    ) {
        Icon(icon, null, Modifier.size(18.dp))
        Spacer(Modifier.width(7.dp))
        Text(label, maxLines = 1, style = MaterialTheme.typography.labelLarge)
    }
}
