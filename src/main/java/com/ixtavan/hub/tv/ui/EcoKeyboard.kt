/*
 * An on-screen keyboard driven by a TV remote's D-pad, plus a read-only field that opens it. Plain
 * helpers choose the character rows and control keys for a mode and apply one key press to a
 * string under a length cap. EcoKeyboard turns those rows into a grid of buttons, gives each key
 * its own FocusRequester and wires its D-pad neighbours through keyboardFocusTarget. The caller
 * owns the text: each edit comes back as a new string through onTextChange, and confirm and close
 * have their own callbacks. The only state kept locally is the letters/symbols toggle.
 */
package com.ixtavan.hub.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import com.ixtavan.hub.tv.diagnostics.DebugLocalPerformance

/**
 * Each string is one keyboard row and each character is one key. The control row is added after
 * these rows as the last row of the grid.
 */
private val textRows = listOf("1234567890", "QWERTYUIOP", "ASDFGHJKLÇ", "ZXCVBNM")
private val symbolRows = listOf("1234567890", "ÁÀÂÃÉÊÍÓÔÕ", "ÚÜÇ.,-_&'\"", "()[]+/@#%!?")
private val numericRows = listOf("123", "456", "789", "0")

// Cancels system font scaling above 1x so key labels keep fitting their keys.
internal fun keyboardTextSizeSp(baseSizeSp: Float, fontScale: Float): Float {
    // For example, 24 sp at a fontScale of 1.5 becomes 16 sp and is drawn back at about 24 sp. At
    // 0.85 the max keeps the divisor at 1, so sizes still shrink with a smaller system scale.
    return baseSizeSp / kotlin.math.max(1f, fontScale)
}

/**
 * PASSWORD uses the same rows as TEXT. In NUMERIC mode the symbols flag is ignored.
 */
fun ecoKeyboardCharacterRows(mode: EcoKeyboardMode, symbols: Boolean = false): List<String> = when (mode) {
    EcoKeyboardMode.NUMERIC -> numericRows
    EcoKeyboardMode.TEXT, EcoKeyboardMode.PASSWORD -> if (symbols) symbolRows else textRows
}

/**
 * The list order sets each control key's column in the focus grid. NUMERIC gets 5 keys and the
 * other modes get 6. The switch key's label names the layout it switches to.
 */
fun ecoKeyboardControlKeys(
    mode: EcoKeyboardMode,
    symbols: Boolean = false,
    confirmLabel: String = "Confirmar",
): List<EcoKeyboardKey> = buildList {
    add(EcoKeyboardKey("Apagar", EcoKeyboardAction.BACKSPACE))
    add(EcoKeyboardKey("Espaço", EcoKeyboardAction.SPACE))
    add(EcoKeyboardKey("Limpar", EcoKeyboardAction.CLEAR))
    if (mode != EcoKeyboardMode.NUMERIC) {
        add(EcoKeyboardKey(if (symbols) "ABC" else "Á/#+", EcoKeyboardAction.SWITCH_LAYOUT))
    }
    add(EcoKeyboardKey(confirmLabel, EcoKeyboardAction.CONFIRM))
    add(EcoKeyboardKey("Fechar", EcoKeyboardAction.CLOSE))
}

/**
 * Only CHARACTER and SPACE can make the text longer, and only while it is shorter than maxLength.
 * A maxLength of 0 therefore blocks all input. BACKSPACE on an empty string returns an empty
 * string. Layout, confirm and close return the text unchanged because EcoKeyboard handles them
 * itself.
 */
fun applyEcoKeyboardKey(text: String, key: EcoKeyboardKey, maxLength: Int): String {
    require(maxLength >= 0) { "maxLength must not be negative" }
    return when (key.action) {
        // With text "ABC" and maxLength 3, the length is not below 3, so takeIf yields null and
        // "ABC" comes back. A CHARACTER key with a null character also leaves the text unchanged.
        EcoKeyboardAction.CHARACTER -> key.character?.takeIf { text.length < maxLength }?.let { "$text$it" } ?: text
        EcoKeyboardAction.SPACE -> if (text.length < maxLength) "$text " else text
        EcoKeyboardAction.BACKSPACE -> text.dropLast(1)
        EcoKeyboardAction.CLEAR -> ""
        EcoKeyboardAction.SWITCH_LAYOUT, EcoKeyboardAction.CONFIRM, EcoKeyboardAction.CLOSE -> text
    }
}

/**
 * This composable only displays the value, or the placeholder when the value is blank, and reports
 * activation. Editing happens elsewhere, for example in an EcoKeyboard opened from onActivate.
 */
@Composable
fun EcoKeyboardField(
    value: String,
    placeholder: String,
    onActivate: () -> Unit,
    modifier: Modifier = Modifier,
    onFocusChanged: (Boolean) -> Unit = {},
) {
    var focused by remember { mutableStateOf(false) }
    // The lambda is rebuilt only when the callback changes. It updates the local flag that drives
    // the border and forwards the new focus state.
    val focusChanged = remember(onFocusChanged) {
        { state: FocusState ->
            focused = state.isFocused
            onFocusChanged(state.isFocused)
        }
    }
    // Only KeyDown for center or enter is consumed. The matching KeyUp and every other key return
    // false, so they keep propagating.
    val onKey = remember(onActivate) {
        { event: KeyEvent ->
            if (
                event.type == KeyEventType.KeyDown &&
                event.nativeKeyEvent.keyCode in setOf(
                    android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                    android.view.KeyEvent.KEYCODE_ENTER,
                )
            ) {
                onActivate()
                true
            } else {
                false
            }
        }
    }
    // onFocusChanged sits before focusable in the chain, so it observes the focus state of this
    // box's own focus target.
    Box(
        modifier
            .onFocusChanged(focusChanged)
            .onPreviewKeyEvent(onKey)
            .focusable()
            .border(
                width = if (focused) 3.dp else 1.dp,
                color = if (focused) Color(0xFF6EE7B7) else Color(0xFF334155),
                shape = RoundedCornerShape(TvTokens.cornerRadius),
            )
            .background(Color(0xCC0F172A), RoundedCornerShape(TvTokens.cornerRadius))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // A value made only of whitespace counts as blank, so the placeholder is shown in grey.
        Text(
            value.ifBlank { placeholder },
            color = if (value.isBlank()) Color(0xFF64748B) else Color.White,
            fontSize = TvTokens.bodyText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun EcoKeyboard(
    text: String,
    onTextChange: (String) -> Unit,
    onConfirm: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    mode: EcoKeyboardMode = EcoKeyboardMode.TEXT,
    maxLength: Int = 100,
    confirmLabel: String = "Confirmar",
) {
    // Keyed on mode, so a change of mode resets the keyboard to the letter layout.
    val symbols = remember(mode) { mutableStateOf(false) }
    val characterRows = ecoKeyboardCharacterRows(mode, symbols.value)
    val controlKeys = ecoKeyboardControlKeys(mode, symbols.value, confirmLabel)
    val fontScale = LocalDensity.current.fontScale
    val characterTextSize = keyboardTextSizeSp(TvTokens.keyboardKeyText.value, fontScale).sp
    val characterLineHeight = keyboardTextSizeSp(TvTokens.keyboardKeyLineHeight.value, fontScale).sp
    val controlTextSize = keyboardTextSizeSp(TvTokens.keyboardControlText.value, fontScale).sp
    val controlLineHeight = keyboardTextSizeSp(TvTokens.keyboardControlLineHeight.value, fontScale).sp
    // One entry per grid row, with the control row last. For example, TEXT letters give [10, 10,
    // 10, 7, 6] and NUMERIC gives [3, 3, 3, 1, 5].
    val rowSizes = remember(characterRows, controlKeys) {
        characterRows.map { it.length } + controlKeys.size
    }
    // Indexed as [row][column], with the control row at index characterRows.size. The list is
    // rebuilt together with rowSizes so their shapes always match.
    val focusRequesters = remember(characterRows, controlKeys) {
        rowSizes.map { size -> List(size) { FocusRequester() } }
    }
    // Moves focus to the first key when the keyboard appears and again whenever the rows change,
    // such as after a layout switch. Every layout's first row is non-empty, so first() succeeds.
    LaunchedEffect(characterRows) { focusRequesters.first().first().requestFocus() }

    // Routes D-pad moves between keys explicitly; moves with no target are cancelled.
    fun focusModifier(row: Int, column: Int): Modifier {
        // When no neighbour exists, Cancel makes the D-pad move do nothing, which keeps focus
        // inside the grid.
        fun target(direction: TvFocusDirection): FocusRequester {
            val targetPosition = keyboardFocusTarget(rowSizes, KeyboardFocusPosition(row, column), direction)
            return targetPosition?.let { focusRequesters[it.row][it.column] } ?: FocusRequester.Cancel
        }
        return Modifier.focusRequester(focusRequesters[row][column]).focusProperties {
            left = target(TvFocusDirection.LEFT)
            right = target(TvFocusDirection.RIGHT)
            up = target(TvFocusDirection.UP)
            down = target(TvFocusDirection.DOWN)
        }
    }
    // SWITCH_LAYOUT flips the local flag, which triggers a recomposition with new rows. Confirm
    // sends the current text. Every other key goes through applyEcoKeyboardKey, and the keyboard
    // shows the result only once the caller passes it back as text.
    fun activate(key: EcoKeyboardKey) {
        when (key.action) {
            EcoKeyboardAction.SWITCH_LAYOUT -> symbols.value = !symbols.value
            EcoKeyboardAction.CONFIRM -> onConfirm(text)
            EcoKeyboardAction.CLOSE -> onClose()
            else -> onTextChange(applyEcoKeyboardKey(text, key, maxLength))
        }
    }
    // Runs after each successful composition and reports it under the "eco_keyboard" tag.
    SideEffect { DebugLocalPerformance.composition("eco_keyboard") }

    // Back on KeyDown closes the keyboard and is consumed. The preview handler sees it while any
    // key inside the group has focus.
    Column(
        modifier
            .focusGroup()
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown &&
                    event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_BACK
                ) {
                    onClose()
                    true
                } else {
                    false
                }
            }
            .background(Color(0xF207111D), RoundedCornerShape(TvTokens.cornerRadius))
            .border(1.dp, Color(0xFF34D399), RoundedCornerShape(TvTokens.cornerRadius))
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        characterRows.forEachIndexed { rowIndex, characters ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                characters.forEachIndexed { columnIndex, character ->
                    val key = EcoKeyboardKey(character.toString(), EcoKeyboardAction.CHARACTER, character)
                    // Every key has weight 1, so a row with fewer keys gets wider keys. For
                    // example, each key in the 7-key row is wider than a key in the 10-key rows.
                    Button(
                        onClick = { activate(key) },
                        modifier = focusModifier(rowIndex, columnIndex)
                            .weight(1f)
                            .height(TvTokens.keyboardKeyHeight),
                        contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = character.toString(),
                                modifier = Modifier.fillMaxWidth(),
                                fontSize = characterTextSize,
                                lineHeight = characterLineHeight,
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                softWrap = false,
                                overflow = TextOverflow.Clip,
                            )
                        }
                    }
                }
            }
        }
        // The control row uses row index characterRows.size, which matches the last entry of
        // rowSizes and focusRequesters.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            controlKeys.forEachIndexed { columnIndex, key ->
                Button(
                    onClick = { activate(key) },
                    modifier = focusModifier(characterRows.size, columnIndex)
                        .weight(if (key.action == EcoKeyboardAction.SPACE) 1.25f else 1f)
                        .height(TvTokens.keyboardControlHeight),
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Labels are clipped to one line rather than ellipsized. Together with the
                        // font-scale compensation, this keeps long labels like the confirm text
                        // from wrapping.
                        Text(
                            text = key.label,
                            modifier = Modifier.fillMaxWidth(),
                            fontSize = controlTextSize,
                            lineHeight = controlLineHeight,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Clip,
                        )
                    }
                }
            }
        }
    }
}
