// Stand-in for androidx.tv:tv-material, which no registry here serves: only the members this app
// calls, with the parameters it passes, handing on to androidx.compose.material3.
package androidx.tv.material3

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/**
 * Forwards each call to androidx.compose.material3, so ColorScheme here is the phone Material
 * type, not the TV library's own class, which also has border colors.
 */
typealias ColorScheme = androidx.compose.material3.ColorScheme

fun darkColorScheme(
    primary: Color,
    secondary: Color,
    background: Color,
    onBackground: Color,
    surface: Color,
): ColorScheme = androidx.compose.material3.darkColorScheme(
    primary = primary,
    secondary = secondary,
    background = background,
    onBackground = onBackground,
    surface = surface,
)

@Composable
fun MaterialTheme(colorScheme: ColorScheme, content: @Composable () -> Unit) =
    androidx.compose.material3.MaterialTheme(colorScheme = colorScheme, content = content)

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    softWrap: Boolean = true,
    overflow: TextOverflow = TextOverflow.Clip,
) = androidx.compose.material3.Text(
    text = text,
    modifier = modifier,
    color = color,
    fontSize = fontSize,
    lineHeight = lineHeight,
    textAlign = textAlign,
    maxLines = maxLines,
    softWrap = softWrap,
    overflow = overflow,
)

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) = androidx.compose.material3.Button(
    onClick = onClick,
    modifier = modifier,
    contentPadding = contentPadding,
    content = content,
)

/**
 * Unlike the TV Material Card, this one adds no scaling, glow or border on focus.
 */
@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) = androidx.compose.material3.Card(onClick = onClick, modifier = modifier, content = content)

@Composable
fun Surface(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) = androidx.compose.material3.Surface(modifier = modifier) { Box(propagateMinConstraints = true, content = content) }
