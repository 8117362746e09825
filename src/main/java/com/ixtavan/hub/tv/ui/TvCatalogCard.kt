/*
 * Wraps a TV Card so that D-pad center and Enter presses are tracked by a per-item press
 * controller. The controller decides whether a native click activates the card and whether a held
 * key fires the optional long-press callback. Key-down starts a press and, when a long-press
 * callback is given, a coroutine that waits the system long-press timeout. Key-up, focus loss and
 * disposal cancel that coroutine.
 */
package com.ixtavan.hub.tv.ui

import android.view.KeyEvent
import android.view.ViewConfiguration
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.tv.material3.Card
import com.ixtavan.hub.tv.diagnostics.TvInteractionDiagnostics
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TvCatalogCard(
    itemId: String,
    action: CatalogPrimaryAction,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongPress: (() -> Unit)? = null,
    onFocusChanged: (Boolean) -> Unit = {},
    content: @Composable BoxScope.() -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on itemId, so a card reused for another item gets a fresh controller and job instead
    // of inheriting a press in progress.
    val controller = remember(itemId) { TvCatalogCardPressController(itemId) }
    // Updated-state holders let the delayed coroutine and the modifiers call the newest callbacks
    // without restarting a press when the caller recomposes with new lambdas.
    val currentOnClick = rememberUpdatedState(onClick)
    val currentOnLongPress = rememberUpdatedState(onLongPress)
    val currentOnFocusChanged = rememberUpdatedState(onFocusChanged)
    val longPressJob = remember(itemId) { mutableStateOf<Job?>(null) }
    DisposableEffect(itemId) {
        // Runs when the card leaves composition or itemId changes, so a pending long press cannot
        // fire for a card that is gone.
        onDispose { longPressJob.value?.cancel(); controller.cancel() }
    }
    Card(
        onClick = {
            when (controller.onNativeClick()) {
                NativeClickDecision.ACTIVATE -> { currentOnClick.value() }
                // The click that follows a handled long press is swallowed.
                NativeClickDecision.CONSUME_LONG_PRESS_RESIDUAL -> Unit
            }
        },
        modifier = modifier.onFocusChanged {
            currentOnFocusChanged.value(it.isFocused)
            TvInteractionDiagnostics.focus(if (it.isFocused) "GAINED" else "LOST", action.name, itemId)
            // Only a started press, or one whose long press was handled, is cancelled; any other
            // focus loss is just logged.
            if (!it.isFocused && controller.state in setOf(PressState.STARTED, PressState.LONG_PRESS_HANDLED))
                cancelPress(controller, itemId, longPressJob, "FOCUS_LOST")
        }.onPreviewKeyEvent { event ->
            val keyName = when (event.nativeKeyEvent.keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER -> "CENTER"
                KeyEvent.KEYCODE_ENTER -> "ENTER"
                else -> return@onPreviewKeyEvent false
            }
            when (event.type) {
                KeyEventType.KeyDown -> {
                    // Reuses the current press's sequence id, so repeated key-downs and the key-up
                    // log under one id; a new id is taken only when none is held.
                    val sid = controller.sequenceId ?: TvInteractionDiagnostics.nextSequence()
                    TvInteractionDiagnostics.dpad(sid, keyName, "DOWN", event.nativeKeyEvent.repeatCount, action.name, itemId)
                    if (controller.onKeyDown(sid)) {
                        TvInteractionDiagnostics.press(sid, "STARTED", itemId = itemId)
                        if (currentOnLongPress.value != null) longPressJob.value = scope.launch {
                            delay(ViewConfiguration.getLongPressTimeout().toLong())
                            val dispatch = controller.onLongPress()
                            // After the timeout the controller decides; the callback runs only for
                            // TOGGLE_FAVORITE, and any other result drops the long press.
                            if (dispatch == CatalogPrimaryAction.TOGGLE_FAVORITE) {
                                TvInteractionDiagnostics.press(sid, "LONG_PRESS", itemId = itemId)
                                currentOnLongPress.value?.invoke()
                            }
                        }
                    }
                }
                KeyEventType.KeyUp -> {
                    val sid = controller.sequenceId ?: TvInteractionDiagnostics.nextSequence()
                    TvInteractionDiagnostics.dpad(sid, keyName, "UP", event.nativeKeyEvent.repeatCount, action.name, itemId)
                    // The job is cancelled before onKeyUp so a long press cannot fire after the
                    // key is released.
                    longPressJob.value?.cancel(); longPressJob.value = null; controller.onKeyUp()
                    TvInteractionDiagnostics.press(sid, "RELEASED", itemId = itemId)
                }
                else -> Unit
            }
            // Returning false leaves the key to the Card, whose native click then goes through
            // onNativeClick.
            false
        },
        content = {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart, content = content)
        },
    )
}

private fun cancelPress(
    controller: TvCatalogCardPressController,
    itemId: String,
    longPressJob: MutableState<Job?>,
    reason: String,
) {
    // The id is read before cancel runs, so the log carries the id the press held.
    val sid = controller.sequenceId
    longPressJob.value?.cancel(); longPressJob.value = null; controller.cancel()
    TvInteractionDiagnostics.press(sid, "CANCELLED", itemId = itemId, reason = reason)
}
